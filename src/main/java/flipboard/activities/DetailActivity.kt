package flipboard.activities

/**
 * The base of the screens that show an article (the reader), so links can tell they are in one.
 */
abstract class DetailActivity : FlipboardActivity()
