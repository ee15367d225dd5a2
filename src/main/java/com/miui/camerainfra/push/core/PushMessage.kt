/*
 * Carries one push message through Parcelable and Serializable, with value equality over all six
 * fields. writeToParcel and the private parcel constructor must keep the same order: type name,
 * id, extra count followed by key/value pairs, title, description, content. CREATOR rebuilds
 * instances from a parcel by calling that constructor. Changing one side without the other
 * misreads every later field.
 */
package com.miui.camerainfra.push.core

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable
import java.util.LinkedHashMap

class PushMessage(
    private val messageType: MessageType,
    private val messageId: String,
    private val extra: Map<String, String>,
    private val title: String?,
    private val description: String?,
    private val content: String?
) : Parcelable, Serializable {
    private constructor(parcel: Parcel) : this(
        messageType = MessageType.valueOf(parcel.readString()!!),
        messageId = parcel.readString()!!,
        extra = parcel.let { p ->
            val size = p.readInt()
            // The count written first serves as the loop bound and initial capacity. LinkedHashMap
            // keeps write order, so a count of 2 followed by k1, v1, k2, v2 restores {k1=v1,
            // k2=v2}.
            val map = LinkedHashMap<String?, String?>(size).apply {
                repeat(size) {
                    val key = p.readString()
                    val value = p.readString()
                    put(key, value)
                }
            }
            // The cast is not checked at runtime. Entries are non-null only because writeToParcel
            // writes the keys and values of a non-null map.
            @Suppress("UNCHECKED_CAST")
            map as Map<String, String>
        },
        title = parcel.readString(),
        description = parcel.readString(),
        content = parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(messageType.name)
        parcel.writeString(messageId)
        parcel.writeInt(extra.size)
        for ((key, value) in extra) {
            parcel.writeString(key)
            parcel.writeString(value)
        }
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushMessage) return false

        if (messageType != other.messageType) return false
        if (messageId != other.messageId) return false
        if (extra != other.extra) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (content != other.content) return false

        return true
    }

    /**
     * Each field is folded in with a multiplier of 31, and null fields add 0. The same fields as
     * equals take part, so equal messages hash alike.
     */
    override fun hashCode(): Int {
        var result = messageType.hashCode()
        result = 31 * result + messageId.hashCode()
        result = 31 * result + extra.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PushMessage(messageType=$messageType, messageId=$messageId, extra=$extra, title=$title, description=$description, content=$content)"
    }

    /**
     * Parcelable needs a static field named CREATOR, and naming the companion this way provides
     * it.
     */
    companion object CREATOR : Parcelable.Creator<PushMessage> {
        override fun createFromParcel(parcel: Parcel): PushMessage {
            return PushMessage(parcel)
        }

        override fun newArray(size: Int): Array<PushMessage?> {
            return arrayOfNulls(size)
        }
    }
}
