package com.solvilio.cmbsdktoolkit.symbologies.model

import com.solvilio.cmbsdktoolkit.deviceproperties.DeviceType
import com.solvilio.cmbsdktoolkit.dmcc.model.DmCommand
import com.solvilio.cmbsdktoolkit.dmcc.model.DmccType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Entry of the dynamic settings list: either a [Header] or an [Item].
 *
 * Among other things, an [Item] has:
 * - a Name (text that will show up in the settings list),
 * - a Command that embeds the setting's type and current value,
 * - optional Sub Settings,
 * - a Device type.
 */

public sealed class DynamicSetting(public val type: Int) {

    /**
     * Moshi parses only Item; Header entries are built in code, so DynamicSetting has no
     * polymorphic adapter.
     */
    @JsonClass(generateAdapter = true)
    public data class Item(
        @Json(name = "SettingName")
        val name: String,      // Setting name to show in the view

        @Json(name = "Command")
        val command: DmCommand,       // Current value and type of setting

        @Json(name = "SubSettings")
        val subSettings: DynamicSubsettings?,   // For sub settings

        @Json(name = "Device")
        val device: DeviceType,

        @Transient
        var showSubsettings: Boolean? = null,

        @Transient
        var settingsGroup: String? = null

    ) : DynamicSetting(itemType(command.commandType))

    public data class Header(
        val title: String,
    ) : DynamicSetting(HEADER)

    /**
     * These values are the adapter's view types and must stay distinct; HEADER (0) is the only one
     * given a header layout.
     */
    public companion object {
        public const val HEADER: Int = 0
        public const val ITEM_TOGGLE: Int = 1
        public const val ITEM_ENUM: Int = 2
        public const val ITEM_NUMERIC: Int = 3
        public const val ITEM_RANGE: Int = 4
        public const val ITEM_TEXT: Int = 5

        /**
         * The view type is fixed from the command type when the item is built; a Toggle command
         * gives ITEM_TOGGLE (1). Adding a DmccType value makes this when stop compiling until it
         * is mapped.
         */
        private fun itemType(commandType: DmccType): Int =
            when (commandType) {
                DmccType.Toggle -> ITEM_TOGGLE
                DmccType.Enumeration -> ITEM_ENUM
                DmccType.Numeric -> ITEM_NUMERIC
                DmccType.Range -> ITEM_RANGE
                DmccType.Text -> ITEM_TEXT
            }
    }
}
