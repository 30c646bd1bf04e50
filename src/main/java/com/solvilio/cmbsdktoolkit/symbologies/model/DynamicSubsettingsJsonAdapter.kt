/*
 * Reads and writes a DynamicSubsettings as a JSON object whose three keys each hold a list of
 * DynamicSetting.Item. Every field is optional: an absent key or a JSON null leaves that list
 * null, and nothing is checked after the object closes. Writing emits all three key names in a
 * fixed order.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class DynamicSubsettingsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DynamicSubsettings>() {
  private val options: JsonReader.Options = JsonReader.Options.of("OPTIONS", "CODE SIZE",
      "ENABLED CODES")

  /**
   * One adapter serves all three fields because they share the same list type, and it converts
   * each element with whatever adapter Moshi resolves for DynamicSetting.Item.
   */
  private val listAdapter: JsonAdapter<List<DynamicSetting.Item>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DynamicSetting.Item::class.java),
      emptySet(), "options")

  /**
   * Capacity 40 is the length of the built text: 21 for the prefix, 18 for the type name and 1 for
   * the parenthesis.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DynamicSubsettings").append(')') }

  override fun fromJson(reader: JsonReader): DynamicSubsettings {
    var options: List<DynamicSetting.Item>? = null
    var codeSize: List<DynamicSetting.Item>? = null
    var subtypes: List<DynamicSetting.Item>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The local variable options hides the field of the same name, so this.options is needed to
      // reach the name table.
      when (reader.selectName(this.options)) {
        0 -> options = listAdapter.fromJson(reader)
        1 -> codeSize = listAdapter.fromJson(reader)
        2 -> subtypes = listAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DynamicSubsettings(
        options = options,
        codeSize = codeSize,
        subtypes = subtypes
    )
  }

  override fun toJson(writer: JsonWriter, value_: DynamicSubsettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("OPTIONS")
    listAdapter.toJson(writer, value_.options)
    writer.name("CODE SIZE")
    listAdapter.toJson(writer, value_.codeSize)
    writer.name("ENABLED CODES")
    listAdapter.toJson(writer, value_.subtypes)
    writer.endObject()
  }
}
