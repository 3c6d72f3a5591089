package flipboard.gui.section

/**
 * An action the user can take on a section, shown in the section's menus; [weight] orders the
 * actions, heavier ones first.
 */
abstract class SectionOperation(val weight: Int)
