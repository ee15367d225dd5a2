/*
 * Reads and writes Condition, one object at a time, for example for each element of a
 * List<Condition>. All three keys are required strings. fromJson rejects a null value as soon as
 * it is read and a missing key once the object is closed. toJson writes ckey, cvalue and operate
 * in that order.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ConditionJsonAdapter(moshi: Moshi) : JsonAdapter<Condition>() {
    /**
     * Indices 0, 1 and 2 map to ckey, cvalue and operate in the when branches of fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ckey", "cvalue", "operate")

    /**
     * Shared by all three fields, despite its ckey label.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "ckey")

    /**
     * Capacity 31 equals 21 + 9 + 1, the exact length of the result.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("Condition").append(')')
    }

    /**
     * Example: {"ckey":"a","cvalue":"b","operate":"c","x":1} skips x and builds Condition("a",
     * "b", "c"), while leaving out operate throws Required value 'operate' missing.
     */
    override fun fromJson(reader: JsonReader): Condition {
        var ckey: String? = null
        var cvalue: String? = null
        var operate: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> ckey = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'ckey' was null at ${reader.path}")
                1 -> cvalue = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'cvalue' was null at ${reader.path}")
                2 -> operate = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'operate' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Discards the unknown key's value, however deeply nested, so the loop resumes
                    // at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Condition(
            ckey = ckey ?: throw JsonDataException("Required value 'ckey' missing at ${reader.path}"),
            cvalue = cvalue ?: throw JsonDataException("Required value 'cvalue' missing at ${reader.path}"),
            operate = operate ?: throw JsonDataException("Required value 'operate' missing at ${reader.path}")
        )
    }

    /**
     * No field is optional, so all three keys are always written.
     */
    override fun toJson(writer: JsonWriter, value: Condition?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ckey")
        stringAdapter.toJson(writer, value.ckey)
        writer.name("cvalue")
        stringAdapter.toJson(writer, value.cvalue)
        writer.name("operate")
        stringAdapter.toJson(writer, value.operate)
        writer.endObject()
    }
}
