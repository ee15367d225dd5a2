/*
 * Converts BizCloudConfigBean to and from JSON field by field. fromJson matches each key against
 * options and hands the value to a String, Long or List<Condition> adapter, each fetched once from
 * the Moshi instance at construction. It builds the bean only after the object closes. toJson
 * writes the same six keys in the same order. Moshi finds this class for BizCloudConfigBean by its
 * name, so renaming it breaks that lookup.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class BizCloudConfigBeanJsonAdapter(moshi: Moshi) : JsonAdapter<BizCloudConfigBean>() {
    /**
     * Key order here fixes the indices selectName returns: moduleKey is 0 and content is 5, and
     * the when branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "moduleKey", "version", "ruleId", "itemKey", "conditionList", "content"
    )

    /**
     * One String adapter serves moduleKey, ruleId, itemKey and content, even though its lookup is
     * labelled moduleKey.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "moduleKey")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "version")

    /**
     * Built for the parameterized type List<Condition>, so each element is read and written by the
     * Condition adapter that Moshi resolves.
     */
    private val listOfConditionAdapter: JsonAdapter<List<Condition>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Condition::class.java), emptySet(), "conditionList")

    /**
     * Capacity 40 is the exact result length: 21 for the prefix, 18 for the class name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("BizCloudConfigBean").append(')')
    }

    /**
     * Locals start null so an absent key can be told apart from one that was read; if a key
     * repeats, the last value wins. An explicit null is rejected while a missing key is tolerated,
     * so {} gives version 0 but {"version":null} throws.
     */
    override fun fromJson(reader: JsonReader): BizCloudConfigBean {
        var moduleKey: String? = null
        var version: Long? = null
        var ruleId: String? = null
        var itemKey: String? = null
        var conditionList: List<Condition>? = null
        var content: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> moduleKey = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'moduleKey' was null at ${reader.path}")
                1 -> version = longAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'version' was null at ${reader.path}")
                2 -> ruleId = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'ruleId' was null at ${reader.path}")
                3 -> itemKey = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'itemKey' was null at ${reader.path}")
                4 -> conditionList = listOfConditionAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'conditionList' was null at ${reader.path}")
                5 -> content = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'content' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName must come before skipValue, which discards the whole value, scalar,
                    // object or array, so the reader lands on the next name.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, leaving the reader after this object for the caller, for
        // example a list adapter moving to its next element.
        reader.endObject()
        // Missing properties fall back to the constructor defaults.
        return BizCloudConfigBean(
            moduleKey = moduleKey ?: "",
            version = version ?: 0L,
            ruleId = ruleId ?: "",
            itemKey = itemKey ?: "",
            conditionList = conditionList ?: emptyList(),
            content = content ?: ""
        )
    }

    /**
     * Writes every field, defaults included, so output read back through fromJson yields an equal
     * bean.
     */
    override fun toJson(writer: JsonWriter, value: BizCloudConfigBean?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("moduleKey")
        stringAdapter.toJson(writer, value.moduleKey)
        writer.name("version")
        longAdapter.toJson(writer, value.version)
        writer.name("ruleId")
        stringAdapter.toJson(writer, value.ruleId)
        writer.name("itemKey")
        stringAdapter.toJson(writer, value.itemKey)
        writer.name("conditionList")
        listOfConditionAdapter.toJson(writer, value.conditionList)
        writer.name("content")
        stringAdapter.toJson(writer, value.content)
        writer.endObject()
    }
}
