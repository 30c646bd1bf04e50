/*
 * Converts one DynamicSetting.Item to and from a JSON object with the keys SettingName, Command,
 * SubSettings and Device, passing each field to an adapter taken from the Moshi instance at
 * construction. fromJson accepts the keys in any order and skips unknown ones. It builds the item
 * only after the closing brace, so a required field missing anywhere in the object is reported at
 * that point. toJson writes all four keys in one fixed order.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DynamicSetting_ItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DynamicSetting.Item>() {
  /**
   * The positions here are the values selectName returns below: 0 for SettingName, 1 for Command,
   * 2 for SubSettings, 3 for Device, and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("SettingName", "Command",
      "SubSettings", "Device")

  private val nameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val commandAdapter: JsonAdapter<DmCommand> = moshi.adapter(DmCommand::class.java,
      emptySet(), "command")

  private val subSettingsAdapter: JsonAdapter<DynamicSubsettings> =
      moshi.adapter(DynamicSubsettings::class.java, emptySet(), "subSettings")

  private val deviceAdapter: JsonAdapter<DeviceType> = moshi.adapter(DeviceType::class.java,
      emptySet(), "device")

  /**
   * Capacity 41 is the length of the built text: 21 characters for the prefix, 19 for the type
   * name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("DynamicSetting.Item").append(')') }

  override fun fromJson(reader: JsonReader): DynamicSetting.Item {
    var name: String? = null
    var command: DmCommand? = null
    var subSettings: DynamicSubsettings? = null
    var device: DeviceType? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "SettingName",
            reader)
        1 -> command = commandAdapter.fromJson(reader) ?: throw Util.unexpectedNull("command",
            "Command", reader)
        // SubSettings is the only optional field here. A JSON null is kept rather than rejected,
        // and an absent key leaves it null.
        2 -> subSettings = subSettingsAdapter.fromJson(reader)
        3 -> device = deviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device",
            "Device", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DynamicSetting.Item(
        name = name ?: throw Util.missingProperty("name", "SettingName", reader),
        command = command ?: throw Util.missingProperty("command", "Command", reader),
        subSettings = subSettings,
        device = device ?: throw Util.missingProperty("device", "Device", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DynamicSetting.Item?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("SettingName")
    nameAdapter.toJson(writer, value_.name)
    writer.name("Command")
    commandAdapter.toJson(writer, value_.command)
    writer.name("SubSettings")
    subSettingsAdapter.toJson(writer, value_.subSettings)
    writer.name("Device")
    deviceAdapter.toJson(writer, value_.device)
    writer.endObject()
  }
}
