package flipboard.activities

/**
 * The screen that hosts a page view (implemented by [FlipboardActivity]).
 */
interface ActivityHost
