/*
 * Holds the three optional lists of nested setting items found under a setting's SubSettings
 * object. The companion keys serve both as JSON names and as the group labels that
 * SymbologyCategoryAdapter stamps onto those items.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DynamicSubsettings(
    @Json(name = OPTIONS_KEY)
    val options: List<DynamicSetting.Item>?,

    @Json(name = CODE_SIZE_KEY)
    val codeSize: List<DynamicSetting.Item>?,

    @Json(name = SUBTYPES_KEY)
    val subtypes: List<DynamicSetting.Item>?
) {

    companion object {
        const val OPTIONS_KEY = "OPTIONS"
        const val CODE_SIZE_KEY = "CODE SIZE"
        const val SUBTYPES_KEY = "ENABLED CODES"
    }
}
