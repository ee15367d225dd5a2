/*
 * Holds one crop candidate: its name, aspect-ratio label, four coordinate values, rotation angle,
 * file name and accessibility label, plus two bitmaps. Most fields have private setters, so only
 * the full constructor fills them. isNeedExport and both bitmaps stay publicly writable, so
 * callers can set them later. The class implements Parcelable through a nested Creator.
 */
package com.miui.extraphoto.autocrop

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

class AICropData() : Parcelable {
    var name: String? = null
        private set
    var aspectRatio: String? = null
        private set
    var x1 = 0.0
        private set
    var y1 = 0.0
        private set
    var x2 = 0.0
        private set
    var y2 = 0.0
        private set
    var rotationAngle = 0
        private set
    var isNeedExport = false
    /**
     * These two default to empty strings rather than null, unlike name and aspectRatio.
     */
    var fileName = ""
        private set
    var talkbackName = ""
        private set
    var bitmap: Bitmap? = null
    var pagerViewBitmap: Bitmap? = null

    /**
     * Delegates to the empty constructor and then assigns every privately set field. isNeedExport
     * keeps its default of false.
     */
    constructor(
        name: String?,
        aspectRatio: String?,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        rotationAngle: Int,
        fileName: String,
        talkbackName: String
    ) : this() {
        this.name = name
        this.aspectRatio = aspectRatio
        this.x1 = x1
        this.y1 = y1
        this.x2 = x2
        this.y2 = y2
        this.rotationAngle = rotationAngle
        this.fileName = fileName
        this.talkbackName = talkbackName
    }

    override fun toString(): String {
        return "AICropData(name=$name, aspectRatio=$aspectRatio, x1=$x1, y1=$y1, x2=$x2, y2=$y2, rotationAngle=$rotationAngle, isNeedExport=$isNeedExport, fileName='$fileName', talkbackName='$talkbackName', bitmap=$bitmap, pagerViewBitmap=$pagerViewBitmap)"
    }

    override fun describeContents(): Int {
        // A value of 0 declares that the parcel carries no file descriptors.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class Creator : Parcelable.Creator<AICropData?> {
        override fun createFromParcel(parcel: Parcel): AICropData? {
            // Reading the int keeps the parcel position in step with the single int that
            // writeToParcel writes.
            parcel.readInt()
            return AICropData()
        }

        override fun newArray(size: Int): Array<AICropData?> {
            // arrayOfNulls fills every slot with null, which matches the nullable element type.
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Creator = Creator()
    }
}
