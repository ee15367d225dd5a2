/*
 * Immutable pair of an offset and a length with value equality, so two instances holding the same
 * numbers are equal and hash alike.
 */
package com.miui.extraphoto.common.feature.watermark;

public final class OriginImageInfo {
    private final int offset;
    private final int length;

    public OriginImageInfo(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OriginImageInfo)) return false;
        OriginImageInfo that = (OriginImageInfo) other;
        if (this.offset != that.offset) return false;
        if (this.length != that.length) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so offset 2 and length 3 hash to 31 * 2 + 3 =
        // 65.
        int result = Integer.hashCode(offset);
        result = 31 * result + Integer.hashCode(length);
        return result;
    }

    @Override
    public String toString() {
        return "OriginImageInfo(offset=" + offset + ", length=" + length + ")";
    }
}
