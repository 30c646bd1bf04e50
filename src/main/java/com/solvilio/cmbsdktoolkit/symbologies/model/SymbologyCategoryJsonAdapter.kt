/*
 * Converts a SymbologyCategory to and from a JSON object with the keys Category and Symbologies.
 * Both keys are required: a JSON null for either throws at once, and a missing key throws after
 * the object closes. The list adapter comes from the Moshi instance, so any adapter for
 * List<DynamicSetting.Item> registered there, such as one built on SymbologyCategoryAdapter, also
 * shapes the symbologies read here.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SymbologyCategoryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SymbologyCategory>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Category", "Symbologies")

  private val nameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val symbologiesAdapter: JsonAdapter<List<DynamicSetting.Item>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DynamicSetting.Item::class.java),
      emptySet(), "symbologies")

  /**
   * Capacity 39 is the length of the built text: 21 for the prefix, 17 for the type name and 1 for
   * the parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("SymbologyCategory").append(')') }

  override fun fromJson(reader: JsonReader): SymbologyCategory {
    var name: String? = null
    var symbologies: List<DynamicSetting.Item>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again and overwrites the variable, so the last value wins.
      when (reader.selectName(options)) {
        0 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "Category",
            reader)
        1 -> symbologies = symbologiesAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("symbologies", "Symbologies", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty Symbologies array is accepted, since only an absent key or a null is rejected.
    return SymbologyCategory(
        name = name ?: throw Util.missingProperty("name", "Category", reader),
        symbologies = symbologies ?: throw Util.missingProperty("symbologies", "Symbologies",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SymbologyCategory?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Category")
    nameAdapter.toJson(writer, value_.name)
    writer.name("Symbologies")
    symbologiesAdapter.toJson(writer, value_.symbologies)
    writer.endObject()
  }
}
