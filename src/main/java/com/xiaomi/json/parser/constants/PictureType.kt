/*
 * Lists the picture kinds, including an undefined default value.
 */
package com.xiaomi.json.parser.constants

enum class PictureType {
    TYPE_UNDEFINED, TYPE_BIG_PICTURE, TYPE_THUMBNAIL, TYPE_PREFERENCE, TYPE_POLAROID_EDIT, TYPE_LIVE_PHOTO
}
