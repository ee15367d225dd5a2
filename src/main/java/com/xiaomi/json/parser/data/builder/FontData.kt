/*
 * Holds font styling values for a piece of text, all fixed except the colour reference, and offers
 * an internal fluent builder to assemble them. Each builder setter stores one value and returns
 * the same builder so calls can be chained, and build copies the current values into a new
 * FontData.
 */
package com.xiaomi.json.parser.data.builder

data class FontData(
  val size: Double,
  var colorRef: String,
  val typeface: String,
  val variation: String,
  val textAlign: String,
  val letterSpacing: Double,
  val shadow: List<String>
) {

  /**
   * Fields start at zero, empty strings or an empty list, so any property never set keeps that
   * default in the built object.
   */
  internal class Builder {
    // 字号大小
    private var size: Double = 0.0
    // 字体颜色
    private var colorRef: String = ""
    // 字体名称
    private var typeface: String = ""
    // 字体变体
    private var variation: String = ""
    // 字体对齐方式
    private var textAlign: String = ""
    // 字距
    private var letterSpacing: Double = 0.0
    // 阴影
    private var shadow: List<String> = emptyList()

    fun size(size: Double): Builder {
      this.size = size
      return this
    }

    fun colorRef(color: String): Builder {
      this.colorRef = color
      return this
    }

    fun typeface(typeface: String): Builder {
      this.typeface = typeface
      return this
    }

    fun variation(variation: String): Builder {
      this.variation = variation
      return this
    }

    fun textAlign(textAlign: String): Builder {
      this.textAlign = textAlign
      return this
    }

    fun letterSpacing(letterSpacing: Double): Builder {
      this.letterSpacing = letterSpacing
      return this
    }

    fun shadow(shadow: List<String>): Builder {
      this.shadow = shadow
      return this
    }

    fun build(): FontData {
      return FontData(
        size, colorRef, typeface, variation, textAlign, letterSpacing, shadow
      )
    }
  }
}
