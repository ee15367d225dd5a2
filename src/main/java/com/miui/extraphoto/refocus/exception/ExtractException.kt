/*
 * Defines an exception type that carries only a message string.
 */
package com.miui.extraphoto.refocus.exception

class ExtractException(message: String) : Exception(message)
