/*
 * Uses Moshi's @FromJson hook to trim a parsed list of setting items to those meant for this
 * device. It then labels the nested items of each remaining item with their group.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.squareup.moshi.FromJson

class SymbologyCategoryAdapter(private val deviceClass: DataManDeviceClass) {

    private fun matchesDeviceClass(setting: DynamicSetting.Item) : Boolean =
        setting.device == DeviceType.Universal ||
                setting.device == DeviceType.getDeviceTypeFromDeviceClass(deviceClass)

    @FromJson
    fun fromJson(settings: MutableList<DynamicSetting.Item>): List<DynamicSetting.Item> {
        // Edits the list in place and returns the same list. For example, if the class maps to
        // type A, items marked Universal or A stay and items marked B are removed.
        settings.retainAll(::matchesDeviceClass)
        settings.forEach { item ->
            item.subSettings?.options?.forEach { it.settingsGroup = DynamicSubsettings.OPTIONS_KEY }
            item.subSettings?.codeSize?.forEach { it.settingsGroup = DynamicSubsettings.CODE_SIZE_KEY }
            item.subSettings?.subtypes?.forEach { it.settingsGroup = DynamicSubsettings.SUBTYPES_KEY }
        }
        return settings
    }
}
