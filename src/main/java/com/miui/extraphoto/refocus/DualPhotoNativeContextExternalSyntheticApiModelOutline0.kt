/*
 * An empty abstract class with no members or behavior of its own.
 */
package com.miui.extraphoto.refocus

abstract class DualPhotoNativeContextExternalSyntheticApiModelOutline0
