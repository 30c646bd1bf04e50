/*
 * A named group of symbology setting items, read from the JSON keys Category and Symbologies.
 */
package com.solvilio.cmbsdktoolkit.symbologies.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SymbologyCategory(
    @Json(name = "Category")
    val name: String,

    @Json(name = "Symbologies")
    val symbologies: List<DynamicSetting.Item>
)
