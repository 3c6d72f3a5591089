package flipboard.collect

/**
 * Base of the models read from and written to JSON. toString gives the object's JSON, so a model
 * stored as a string can be parsed back with JsonParser.
 */
open class ModelObject {
    override fun toString(): String = JsonParser.toJson(this)
}
