/*
 * Provides a sort key for EXIF dump maps, ordering by tag number, then IFD index, then name.
 * TreeMap lookups go through this comparison, so separately built keys with equal fields find the
 * same entry.
 */
package com.miui.camerainfra.exif.debug

import com.miui.camerainfra.exif.ExifInterface

class TreeKey(
    private val ifdType: Int,
    val number: Int,
    val name: String,
) : Comparable<TreeKey> {

    constructor(tag: ExifInterface.ExifTag?, ifdType: Int) :
        this(
            ifdType,
            tag?.number ?: -1,
            tag?.name ?: "IFD "
        )

    override fun compareTo(other: TreeKey): Int {
        val compare = number.compareTo(other.number)
        if (compare != 0) return compare
        val compareType = ifdType.compareTo(other.ifdType)
        if (compareType != 0) return compareType
        return name.compareTo(other.name)
    }

    override fun toString(): String {
        // Example: number 271, name Make, index 0 renders as "0X10f(271)_Make_0 ".
        return "0X" + Integer.toHexString(number) + "(" + number + ")_" + name + "_" + ifdType + " "
    }
}
