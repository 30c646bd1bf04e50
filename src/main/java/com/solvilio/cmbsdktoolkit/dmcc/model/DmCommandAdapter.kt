/*
 * Converts a JSON object that describes a DMCC into a concrete DmCommand. fromJson parses the
 * object into a generic map and picks the subclass by matching the "Type" string against the
 * DmccType descriptions. It then reads the fields that subclass needs and finally applies the
 * optional ReadOnly flag. toJson writes nothing.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types

class DmCommandAdapter {
    companion object {
        const val DMCC_TYPE_KEY = "Type"
        const val DMCC_KEY = "Dmcc"

        // Enumerations
        const val DMCC_PARAMETER_RANGE_KEY = "ParameterRange"
        const val PARAMETER_RANGE_LABEL_KEY = "ParamLabel"
        const val PARAMETER_RANGE_VALUE_KEY = "ParamDmccValue"

        // Ranges and Numeric
        const val DMCC_MINIMUM_KEY = "Minimum"
        const val DMCC_MAXIMUM_KEY = "Maximum"

        const val DMCC_READ_ONLY = "ReadOnly"
    }
    val moshi = Moshi.Builder().build()
    /**
     * Parses any JSON object into nested Maps, Lists, Strings, Doubles and Booleans so fields can
     * be looked up by key.
     */
    private val mapAdapter = moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    @FromJson
    fun fromJson(jsonReader: JsonReader) : DmCommand? {
        val json = mapAdapter.fromJson(jsonReader)!!

        val type = json[DMCC_TYPE_KEY] as String

        // Stays null when Type matches none of the four handled descriptions, for example TEXT, so
        // the method returns null.
        var command : DmCommand? = null
        if (type == DmccType.Toggle.description) {
            val dmcc = json[DMCC_KEY] as String
            command = ToggleDmcc(dmcc)
        } else if (type == DmccType.Enumeration.description) {
            val suppportedParams = json[DMCC_PARAMETER_RANGE_KEY] as ArrayList<Map<String, Any>>
            val paramList = ArrayList<EnumerationParam>()
            for(json in suppportedParams) {
                val label = json[PARAMETER_RANGE_LABEL_KEY] as String
                // Moshi's generic map adapter reads JSON numbers as Double, so each value is cast
                // to Double and then truncated with toInt; for example, 2.0 becomes 2.
                val value = json[PARAMETER_RANGE_VALUE_KEY] as Double

                paramList.add(EnumerationParam(label, value.toInt()))
            }

            val dmcc = json[DMCC_KEY] as String
            command = EnumerationDmcc(dmcc, paramList)
        } else if (type == DmccType.Numeric.description) {
            val dmcc = json[DMCC_KEY] as String
            // Minimum and Maximum take the same Double-then-toInt path, so 10.7 would become 10.
            val min = json[DMCC_MINIMUM_KEY] as Double
            val max = json[DMCC_MAXIMUM_KEY] as Double
            command = NumericDmcc(dmcc, min.toInt(), max.toInt())
        } else if (type == DmccType.Range.description) {
            val dmcc = json[DMCC_KEY] as String
            val min = json[DMCC_MINIMUM_KEY] as Double
            val max = json[DMCC_MAXIMUM_KEY] as Double
            command = RangeDmcc(dmcc, min.toInt(), max.toInt())
        }

        command?.let {
            // A missing or non-Boolean ReadOnly value leaves the command writable.
            it.readOnly = json[DMCC_READ_ONLY] as? Boolean ?: false
        }

        return command
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: DmCommand?)  {
        //Do nothing
    }
}
