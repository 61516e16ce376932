/*
 * Writes to android.util.Log under one tag; info formats its arguments with String.format, error
 * logs its message as given.
 */
package unified.vpn.sdk

import android.util.Log

internal class Logger private constructor(private val tag: String) {
    fun info(format: String, vararg args: Any?) {
        Log.i(tag, String.format(format, *args))
    }

    fun error(message: String) {
        Log.e(tag, message)
    }

    companion object {
        fun create(tag: String) = Logger(tag)
    }
}
