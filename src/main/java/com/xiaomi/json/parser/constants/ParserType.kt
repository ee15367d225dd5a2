package com.xiaomi.json.parser.constants

/**
 * 解析服务的类型
 */
enum class ParserType {
    REF_DIRECT, // 解析直接引用
    REF_WIDTH, // 解析width的引用值
    REF_HEIGHT, // 解析height的引用值
    REF_GRAVITY // 解析gravity的引用值
}
