package flipboard.model

/** A section listed in a remote config file, e.g. to suggest it for following. */
class ConfigSection : ContentDrawerListItemSection()
