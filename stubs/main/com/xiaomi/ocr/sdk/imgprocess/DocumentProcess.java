/*
 * Stand-in for the OCR image-process SDK's DocumentProcess (not served by any registry): the enhance
 * and document types. Their ordinals are what DocumentProcessJNI takes; toString() is the lowercase
 * name that the app writes to XMP and compares with ("raw", "bin", "color"...).
 */
package com.xiaomi.ocr.sdk.imgprocess;

import java.util.Locale;

public class DocumentProcess {
    public enum EnhanceType {
        RAW, BIN, COLOR, GRAY, DEMOIRE, FILTER_ID_CARD;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum DocumentType {
        DEFAULT, ID_CARD
    }
}
