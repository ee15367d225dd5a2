/*
 * Reads and writes CloudConfigBean. fromJson collects code, data and msg in any order and requires
 * code and msg once the object is closed. data is never required: if its key is absent, it stays
 * null. toJson always writes all three keys, passing data, null or not, to the Data adapter.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CloudConfigBeanJsonAdapter(moshi: Moshi) : JsonAdapter<CloudConfigBean>() {
    private val options: JsonReader.Options = JsonReader.Options.of("code", "data", "msg")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "code")

    /**
     * Typed as nullable, so fromJson stores whatever this adapter returns without a null check.
     */
    private val nullableDataAdapter: JsonAdapter<Data?> =
        moshi.adapter(Data::class.java, emptySet(), "data")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "msg")

    /**
     * Capacity 37 equals 21 + 15 + 1, the exact length of the result.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("CloudConfigBean").append(')')
    }

    /**
     * Example: {"code":0,"msg":"ok"} yields data = null, while {"code":0} throws Required value
     * 'msg' missing, but only after the whole object has been consumed.
     */
    override fun fromJson(reader: JsonReader): CloudConfigBean {
        var code: Int? = null
        var data: Data? = null
        var msg: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> code = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
                // Unlike code and msg, a null result here is kept rather than rejected.
                1 -> data = nullableDataAdapter.fromJson(reader)
                2 -> msg = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'msg' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required checks run only after the loop, so keys may arrive in any order and unknown
        // keys never cause an early failure.
        return CloudConfigBean(
            code = code ?: throw JsonDataException("Required value 'code' missing at ${reader.path}"),
            data = data,
            msg = msg ?: throw JsonDataException("Required value 'msg' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: CloudConfigBean?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        intAdapter.toJson(writer, value.code)
        writer.name("data")
        nullableDataAdapter.toJson(writer, value.data)
        writer.name("msg")
        stringAdapter.toJson(writer, value.msg)
        writer.endObject()
    }
}
