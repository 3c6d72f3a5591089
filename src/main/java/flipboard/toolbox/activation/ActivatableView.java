package flipboard.toolbox.activation;

/**
 * The same contract as {@link flipboard.toolbox.view.ActivatableView}, under the package some
 * views import.
 */
public interface ActivatableView extends flipboard.toolbox.view.ActivatableView {
}
