/*
 * Static logging helpers that write under one tag and prefix each message with the calling class
 * and method, plus the thread name when enabled. Every level method routes through formatMessage,
 * and only d is gated, by debugLogEnabled.
 */
package biz.fenmeren.added.sdk.common

import android.util.Log

internal class Logger {
    companion object {

        const val TAG = "AddedSDK"

        private var debugLogEnabled = false
        private var threadNameEnabled = false

        private fun formatMessage(message: String): String {
            // Index 4 relies on the call depth of exactly formatMessage plus one level method, and
            // the package is stripped, so a.b.Foo becomes Foo.
            val className: String = Thread.currentThread().stackTrace[4].className.split(".").last()
            val methodName: String = Thread.currentThread().stackTrace[4].methodName
            return if (threadNameEnabled) {
                val threadName: String = Thread.currentThread().name
                "[$threadName][$className::$methodName] $message"
            } else {
                "[$className::$methodName] $message"
            }
        }

        fun d(message: String) {
            if (debugLogEnabled) Log.d(TAG, formatMessage(message))
        }

        fun i(message: String) {
            Log.i(TAG, formatMessage(message))
        }

        fun w(message: String) {
            Log.w(TAG, formatMessage(message))
        }

        fun e(message: String) {
            Log.e(TAG, formatMessage(message))
        }

        fun wtf(message: String) {
            Log.wtf(TAG, formatMessage(message))
        }


    }


}
