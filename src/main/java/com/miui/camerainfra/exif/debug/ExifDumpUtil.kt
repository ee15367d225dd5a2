/*
 * Turns an ExifInterface into a sorted map of debug lines and post-processes such maps. parser
 * gathers maker-note fields, thumbnail and location status, per-group sizes and tag values;
 * compare splits two maps into equal and differing tags; duplicateMap collapses repeats across IFD
 * groups; mapToString renders one line per entry, ordered by TreeKey.
 */
package com.miui.camerainfra.exif.debug

import com.miui.camerainfra.exif.ExifInterface
import java.util.TreeMap

object ExifDumpUtil {
    /**
     * Maker-note fields are keyed at index 1 and thumbnail/location at index 4, both with number
     * 0. Group sizes use number -1 and tags use their own number and IFD index. Null or empty
     * values are skipped unless parseNullValue is set, in which case null is stored as an empty
     * string.
     */
    fun parser(exifInterface: ExifInterface, parseNullValue: Boolean = false): TreeMap<TreeKey, String> {

        val map = TreeMap<TreeKey, String>()

        printExifXiaomiMakerNote(exifInterface, map)
        printExifTagsAndValues(exifInterface, map)
        val attributes = exifInterface.attributes
        for (i in ExifInterface.EXIF_TAGS.indices) {
            // A group with no attribute table gets neither a size line nor tag entries.
            val value = attributes[i] ?: continue
            addGroupMap(map, i, value)
            for (tag in ExifInterface.EXIF_TAGS[i]) {
                val key = getKeyByExifTag(tag, i)
                var attribute: String? = exifInterface.getAttribute(tag.name)
                if (parseNullValue || (attribute != null && attribute.isNotEmpty())) {
                    if (attribute == null) {
                        attribute = ""
                    }
                    map[key] = attribute
                }
            }
        }
        return map
    }

    /**
     * Only the EXIF_TAGS table is walked, so maker-note, thumbnail, location and group-size keys
     * are never compared. The match is case-sensitive and null equals null, so a tag absent from
     * both maps lands in the equal map as an empty value. Example: origin "1" and now "2" gives
     * "origin=1, now=2".
     */
    fun compare(originTreeMap: TreeMap<TreeKey, String>, targetTreeMap: TreeMap<TreeKey, String>): Pair<Map<TreeKey, String>, Map<TreeKey, String>> {
        val equalsVal = TreeMap<TreeKey, String>()
        val diffVal = TreeMap<TreeKey, String>()
        for (i in ExifInterface.EXIF_TAGS.indices) {
            for (tag in ExifInterface.EXIF_TAGS[i]) {
                val key = getKeyByExifTag(tag, i)
                val originValue = originTreeMap[key]
                val value = targetTreeMap[key]
                if (originValue.equals(value, false)) {
                    equalsVal[key] = getValueByString(originValue)
                } else {
                    diffVal[key] = "origin=" + getValueByString(originValue) + ", now=" + getValueByString(value)
                }
            }
        }
        return Pair(equalsVal, diffVal)
    }

    private fun getValueByString(s: String?): String {
        return s ?: ""
    }

    private fun getKeyByExifTag(tag: ExifInterface.ExifTag?, i: Int): TreeKey {
        return TreeKey(tag, i)
    }

    /**
     * Sorting by number makes each number's keys contiguous. The first entry per number is kept,
     * plus same-number, same-name keys at other IFD indices whose value differs. Example: tag 271
     * holding A at index 0 and A at index 3 yields one line; with B at index 3 it yields two.
     */
    fun duplicateMap(map: TreeMap<TreeKey, String>): TreeMap<TreeKey, String> {
        val equalsVal = TreeMap<TreeKey, String>()
        var groupId = -1
        for (key in map.entries) {
            val k = key.key
            val value = key.value
            if (groupId != k.number) {
                groupId = k.number
                equalsVal[k] = value

                // Here tag is an IFD index, used as the probe key's ifdType.
                for (tag in ExifInterface.EXIF_TAGS.indices) {
                    // 遍历当前 number 在所有 IFD 中的同名 tag
                    val k1 = TreeKey(tag, k.number, k.name)
                    val equalsValue = map[k1]
                    if (equalsValue != null && equalsValue != value) {
                        equalsVal[k1] = equalsValue
                    }
                }
            }
        }
        return equalsVal
    }

    fun mapToString(map: TreeMap<TreeKey, String>): String {
        val stringBuilder = StringBuilder()
        for ((key, value) in map.entries) {
            val s = "$key: $value"
            // The raw string holds a newline, so each entry ends its own line.
            stringBuilder.append("""$s
""")
        }
        return stringBuilder.toString()
    }

    private fun addGroupMap(map: TreeMap<TreeKey, String>, i: Int, map1: HashMap<String, ExifInterface.ExifAttribute>) {
        // A null tag gives number -1 and name "IFD ", so size lines sort before all tags.
        map[getKeyByExifTag(null, i)] = "The size of tag group[$i]:  size = ${map1.size}"
    }

    private fun printExifTagsAndValues(ei: ExifInterface, map: TreeMap<TreeKey, String>) {
        // Four problem cases are distinguished: no bytes although a thumbnail is reported, bytes
        // that decode to no bitmap, a thumbnail although hasThumbnail is false, and none at all.
        if (ei.hasThumbnail()) {
            val thumbnailBytes = ei.thumbnailBytes
            if (thumbnailBytes != null) {
                map[getThumbKey("Thumbnail size")] = thumbnailBytes.size.toString()
                val thumbnailBitmap = ei.thumbnailBitmap
                if (thumbnailBitmap == null) {
                    map[getThumbKey("Thumbnail error")] = "Corrupted thumbnail!"
                } else {
                    map[getThumbKey("Thumbnail w-h")] = thumbnailBitmap.width.toString() + ", " + thumbnailBitmap.height
                }
            } else {
                map[getThumbKey("Thumbnail error")] = "A thumbnail is expected."
            }
        } else if (ei.thumbnail != null) {
            map[getThumbKey("Thumbnail error")] = "No thumbnail is expected."
        } else {
            map[getThumbKey("Thumbnail error")] = "No thumbnail"
        }
        val latLong = ei.latLong
        if (latLong != null) {
            map[getThumbKey("LatLong")] = " Latitude = " + latLong[0] + " Longitude = " + latLong[1]
        } else {
            map[getThumbKey("LatLong")] = "No latlong data"
        }
    }

    private fun getThumbKey(s: String): TreeKey {
        return TreeKey(4, 0, s)
    }

    private fun printExifXiaomiMakerNote(ei: ExifInterface, map: TreeMap<TreeKey, String>) {
        val xiaomiMakerNote = ei.xiaomiMakerNote
        if (xiaomiMakerNote != null) {
            map[getXiaomiMakerNoteKey("XiaomiMakerNote")] = "Note"
            map[getXiaomiMakerNoteKey("HdrDisplayVersion")] =
                xiaomiMakerNote.getAttribute("HdrDisplayVersion") ?: "null"
            map[getXiaomiMakerNoteKey("HdrDisplayEnable")] =
                xiaomiMakerNote.getAttribute("HdrDisplayEnable") ?: "null"
            map[getXiaomiMakerNoteKey("HdrDisplayAdrcGain")] =
                xiaomiMakerNote.getAttribute("HdrDisplayAdrcGain") ?: "null"
            map[getXiaomiMakerNoteKey("HdrDisplayLuxIndex")] =
                xiaomiMakerNote.getAttribute("HdrDisplayLuxIndex") ?: "null"
        } else {
            map[getXiaomiMakerNoteKey("XiaomiMakerNote")] = "Null"
        }
    }

    private fun getXiaomiMakerNoteKey(s: String): TreeKey {
        return TreeKey(1, 0, s)
    }
}
