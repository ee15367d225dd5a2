/*
 * Supplies a logger for push code, plus an optional push receiver. The logger defaults to a
 * private writer that sends both log overloads to Log.d under the caller's tag.
 */
package com.miui.camerainfra.push.core

import android.util.Log

class PushHandler{

    private var _logger: IPushLogger = DefaultLogger()

    val logger: IPushLogger
        get() {
            return _logger
        }

    val pushReceiver: IPushReceiver?
        get() = null

    private class DefaultLogger : IPushLogger {
        override fun log(tag: String, content: String) {
            Log.d(tag, content)
        }

        /**
         * Messages that carry a throwable are also written at debug level, with the stack trace
         * attached by Log.d.
         */
        override fun log(tag: String, content: String, throwable: Throwable) {
            Log.d(tag, content, throwable)
        }
    }
}
