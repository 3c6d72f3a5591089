package flipboard.model

import flipboard.collect.ModelObject

/** The first-run config file: the sections to pick from and those followed by default. */
class ConfigFirstLaunch : ModelObject() {
    @JvmField var SectionsToChooseFrom: List<FirstRunSection> = emptyList()
    @JvmField var TopicPickerDefaultSections: List<FirstRunSection>? = null
}
