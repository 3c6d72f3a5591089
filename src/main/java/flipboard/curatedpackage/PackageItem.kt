/*
 * Base for package-feed row models, each fixed to an integer view type when built.
 */
package flipboard.curatedpackage

abstract class PackageItem(val viewType: Int)
