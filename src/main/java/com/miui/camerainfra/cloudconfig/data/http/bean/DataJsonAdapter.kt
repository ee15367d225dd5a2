/*
 * Reads and writes Data. maxVersion and rules are both required and may not be null. rules is
 * handled as List<Rule>, so each element goes through the Rule adapter, and any JsonDataException
 * thrown inside an element propagates out of this fromJson.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class DataJsonAdapter(moshi: Moshi) : JsonAdapter<Data>() {
    /**
     * maxVersion is index 0 and rules is index 1 for the when in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("maxVersion", "rules")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "maxVersion")

    /**
     * Parameterized as List<Rule>, so Moshi's list handling reads and writes every element with
     * the Rule adapter.
     */
    private val listOfRuleAdapter: JsonAdapter<List<Rule>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Rule::class.java), emptySet(), "rules")

    /**
     * Capacity 26 equals 21 + 4 + 1, the exact length of the result.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Data").append(')')
    }

    /**
     * Example: {"maxVersion":5,"rules":[]} gives Data(5, emptyList()); an empty list is accepted,
     * and only a missing or null rules value fails.
     */
    override fun fromJson(reader: JsonReader): Data {
        var maxVersion: Long? = null
        var rules: List<Rule>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> maxVersion = longAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'maxVersion' was null at ${reader.path}")
                1 -> rules = listOfRuleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'rules' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Data(
            maxVersion = maxVersion ?: throw JsonDataException("Required value 'maxVersion' missing at ${reader.path}"),
            rules = rules ?: throw JsonDataException("Required value 'rules' missing at ${reader.path}")
        )
    }

    /**
     * Writes maxVersion first, then the full rules list.
     */
    override fun toJson(writer: JsonWriter, value: Data?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("maxVersion")
        longAdapter.toJson(writer, value.maxVersion)
        writer.name("rules")
        listOfRuleAdapter.toJson(writer, value.rules)
        writer.endObject()
    }
}
