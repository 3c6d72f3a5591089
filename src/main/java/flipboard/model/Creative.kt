package flipboard.model

import flipboard.collect.ModelObject

/**
 * Model object holding a single optional Linear value.
 */
class Creative(val Linear: Linear?) : ModelObject()
