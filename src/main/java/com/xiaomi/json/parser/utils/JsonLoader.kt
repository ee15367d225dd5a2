/*
 * Reads and writes JSON files as UTF-8 text. loadJsonFromFile logs and rethrows failures, while
 * loadUserConfigFromFile creates a missing file and falls back to an empty JSONObject on any
 * problem. The config read and writeStringToFile lock the same instance, so on one loader they
 * cannot overlap.
 */
package com.xiaomi.json.parser.utils

import com.xiaomi.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class JsonLoader {

    @Throws(IOException::class, JSONException::class)
    fun loadJsonFromFile(filePath: String): JSONObject {
        try {
            val inputStream = File(filePath).readText(Charsets.UTF_8)
            return JSONObject(inputStream)
        } catch (e: FileNotFoundException) {
            Log.w(TAG, "file not exist: $filePath", e)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "load fail", e)
            throw e
        }
    }

    @Synchronized
    fun loadUserConfigFromFile(filePath: String): JSONObject {
        try {
            val file = File(filePath)

            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }


            if (!file.exists()) {
                file.createNewFile()
                Log.i(TAG, "File created: $filePath")
                return JSONObject()
            }

            val content = file.readText(Charsets.UTF_8)

            if (content.isBlank()) {
                Log.w(TAG, "File is empty: $filePath")
                return JSONObject()
            }

            return JSONObject(content)
        } catch (e: Exception) {
            Log.e(TAG, "loadUserConfigFromFile fail", e)
            return JSONObject()
        }
    }

    /**
     * Overwrites the whole file; errors are printed and swallowed, and missing parent directories
     * are not created.
     */
    @Synchronized
    fun writeStringToFile(filePath: String, content: String) {
        try {
            File(filePath).writeText(content, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "JsonLoader"
    }
}
