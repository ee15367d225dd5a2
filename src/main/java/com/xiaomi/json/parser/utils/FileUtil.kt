/*
 * Loads bitmaps either from the app's bundled assets or from a filesystem path, returning null
 * instead of throwing when the source is missing or cannot be decoded.
 */
package com.xiaomi.json.parser.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.xiaomi.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream

abstract class FileUtil {
    companion object {
        fun loadBitmapFromAssets(context: Context, fileName: String): Bitmap? {
            var inputStream: InputStream? = null
            var bitmap: Bitmap? = null

            try {
                inputStream = context.assets.open(fileName)
                Log.d("BitmapLoader", "File opened successfully: $fileName")
                // decodeStream returns null rather than throwing when the bytes are not a
                // decodable image, so that case is logged separately from I/O errors.
                bitmap = BitmapFactory.decodeStream(inputStream)
                if (bitmap == null) {
                    Log.e("BitmapLoader", "Failed to decode bitmap from file: $fileName")
                }
            } catch (e: IOException) {
                Log.e("BitmapLoader", "Failed to open or read file: $fileName", e)
            } finally {
                // The stream is closed in finally so it is released on both success and failure; a
                // close error is only logged.
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    Log.e("BitmapLoader", "Failed to close input stream", e)
                }
            }
            return bitmap
        }

        fun loadBitmapFromPath(filePath: String): Bitmap? {
            try {
                val file = File(filePath)
                return if (file.exists()) {
                    BitmapFactory.decodeFile(filePath)
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }


}
