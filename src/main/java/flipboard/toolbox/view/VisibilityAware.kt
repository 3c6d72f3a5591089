package flipboard.toolbox.view

/**
 * A view that handles its page becoming current or leaving on its own, instead of having its
 * children activated one by one. Returns whether the view acted on it.
 */
interface VisibilityAware {
    fun notifyVisibilityChanged(visible: Boolean): Boolean
}
