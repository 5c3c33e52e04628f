package io.fenteno.ext

import android.util.Log

enum class LogLevel { INFO, WARN, ERROR }

object PLYLogger {
    private const val TAG = "Fenteno"

    fun log(message: String, level: LogLevel = LogLevel.INFO, throwable: Throwable? = null) {
        when (level) {
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }

    fun e(message: String, throwable: Throwable? = null) = log(message, LogLevel.ERROR, throwable)

    fun w(message: String) = log(message, LogLevel.WARN)
}
