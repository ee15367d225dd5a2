/*
 * Reads and writes Rule, for example for each element of the rules list in Data. content is the
 * only optional field. fromJson never requires its key and stores whatever the nullable adapter
 * returns. moduleKey, ruleId, status and version throw if they are null or absent. toJson writes
 * all five keys in options order and hands content, even when null, to the nullable adapter.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RuleJsonAdapter(moshi: Moshi) : JsonAdapter<Rule>() {
    /**
     * content is index 0 and version is index 4; the when in fromJson follows this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "content", "moduleKey", "ruleId", "status", "version"
    )

    /**
     * Comes from the same String lookup as stringAdapter; its nullable type is what lets content
     * hold null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "content")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "moduleKey")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "version")

    /**
     * Capacity 26 equals 21 + 4 + 1, the exact length of the result.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Rule").append(')')
    }

    /**
     * Example: {"moduleKey":"m","ruleId":"r","status":"s","version":2} gives Rule(null, "m", "r",
     * "s", 2), while the same object without status throws Required value 'status' missing.
     */
    override fun fromJson(reader: JsonReader): Rule {
        var content: String? = null
        var moduleKey: String? = null
        var ruleId: String? = null
        var status: String? = null
        var version: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // There is no null check here, so a null result is stored as is.
                0 -> content = nullableStringAdapter.fromJson(reader)
                1 -> moduleKey = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'moduleKey' was null at ${reader.path}")
                2 -> ruleId = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'ruleId' was null at ${reader.path}")
                3 -> status = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
                4 -> version = longAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'version' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skips the value of any key not in options, so new server fields do not break
                    // parsing.
                    reader.skipValue()
                }
            }
        }
        // Closes the object before the required checks, so a missing field fails only once the
        // whole object has been read.
        reader.endObject()
        return Rule(
            content = content,
            moduleKey = moduleKey ?: throw JsonDataException("Required value 'moduleKey' missing at ${reader.path}"),
            ruleId = ruleId ?: throw JsonDataException("Required value 'ruleId' missing at ${reader.path}"),
            status = status ?: throw JsonDataException("Required value 'status' missing at ${reader.path}"),
            version = version ?: throw JsonDataException("Required value 'version' missing at ${reader.path}")
        )
    }

    /**
     * content goes through the nullable adapter; the other four fields use the non-null adapters.
     */
    override fun toJson(writer: JsonWriter, value: Rule?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content")
        nullableStringAdapter.toJson(writer, value.content)
        writer.name("moduleKey")
        stringAdapter.toJson(writer, value.moduleKey)
        writer.name("ruleId")
        stringAdapter.toJson(writer, value.ruleId)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("version")
        longAdapter.toJson(writer, value.version)
        writer.endObject()
    }
}
