/*
 * Exception that carries its message, an ERROR category and an optional cause. It is kept by @Keep
 * so it survives shrinking.
 */
package com.miui.mediaeditor.apiservice.exception

import androidx.annotation.Keep

@Keep
class ApiException : Exception {
    constructor(msg: String, error: ERROR, reason: Throwable? = null) : super(msg, reason) {
        this.msg = msg
        this.error = error
        this.reason = reason
    }

    /**
     * ERROR has no members, so callers define categories by subclassing it.
     */
    abstract class ERROR

    val msg: String
    val error: ERROR?
    val reason: Throwable?
}
