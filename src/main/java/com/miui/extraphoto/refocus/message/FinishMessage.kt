/*
 * Holds a finish code with optional toast text.
 */
package com.miui.extraphoto.refocus.message

data class FinishMessage(
    val finishCode: Int,
    val toastMessage: String?
)
