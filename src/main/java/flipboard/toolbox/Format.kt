package flipboard.toolbox

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter
import java.util.IllegalFormatException
import java.util.Locale

/**
 * String formatting for UI text and logs. Besides the java.util.Formatter conversions it takes
 * "%-e" (a throwable's toString) and "%-E" (a throwable with its stack trace).
 */
object Format {
    private val specifier = Regex("%(\\d+\\$)?([-#+ 0,(<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])")

    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        if (args.isEmpty()) {
            return format
        }
        val newArgs = arrayOf(*args)
        var nextIndex = 0
        val rewritten = specifier.replace(format) { m ->
            val conversion = m.groupValues[6]
            if (conversion == "%" || conversion == "n") {
                return@replace m.value
            }
            val explicit = m.groupValues[1]
            val index = if (explicit.isNotEmpty()) explicit.dropLast(1).toInt() - 1 else nextIndex++
            val flags = m.groupValues[2]
            val arg = newArgs.getOrNull(index)
            if ((conversion == "e" || conversion == "E") && flags.contains('-') && (arg is Throwable || arg == null)) {
                newArgs[index] = when {
                    arg == null -> "null"
                    conversion == "e" -> arg.toString()
                    else -> stackTrace(arg as Throwable)
                }
                "%" + explicit + "s"
            } else {
                m.value
            }
        }
        return try {
            String.format(Locale.getDefault(), rewritten, *newArgs)
        } catch (e: IllegalFormatException) {
            // a bad format still gives its text and arguments rather than failing the caller
            format + " " + newArgs.joinToString(", ", "[", "]")
        }
    }

    private fun stackTrace(t: Throwable): String {
        val writer = StringWriter()
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    /**
     * The store this copy was installed from (the installer's package name), or the given
     * default when the installer is unknown.
     */
    @JvmStatic
    fun storeValue(context: Context, defaultValue: String): String {
        val installer = try {
            context.packageManager.getInstallerPackageName(context.packageName)
        } catch (e: IllegalArgumentException) {
            null
        }
        return installer?.takeIf { it.isNotEmpty() } ?: defaultValue
    }
}
