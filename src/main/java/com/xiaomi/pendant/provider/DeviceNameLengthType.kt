/*
 * Three name-length categories, ordered from short to long.
 */
package com.xiaomi.pendant.provider

enum class DeviceNameLengthType() {
    LEN_SHORT,
    LEN_MEDIUM,
    LEN_LONG
}
