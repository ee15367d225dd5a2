/*
 * Holds one business config entry with its targeting conditions and content; every property has a
 * default, so an empty JSON object still yields a bean.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BizCloudConfigBean(
    var moduleKey: String = "",
    /**
     *标志当前ruleId(数据结构的版本号)最新版本的版本号
     */
    var version: Long = 0,
    /**
     * 当前结构的唯一标识id
     */
    var ruleId: String = "",
    /**
     * 业务方key
     */
    val itemKey: String = "",
    /**
     * 判定content内容应用到哪台设备的判别条件
     */
    val conditionList: List<Condition> = emptyList(),

    /**
     * 每个类型里对应的业务数据
     */
    val content: String = ""
)
