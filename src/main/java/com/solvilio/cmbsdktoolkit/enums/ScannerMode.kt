/*
 * Maps integer codes to scanner modes; toString gives a readable label, not the constant name.
 */
package com.solvilio.cmbsdktoolkit.enums

enum class ScannerMode(val value: Int, private val description: String) {
    NONE(0, "None"),
    BT(1, "Bluetooth"),
    FT_KEY(2, "Built-in Camera");

    companion object {
        @JvmStatic
        fun getModeByValue(value: Int): ScannerMode {
            // Codes other than 1 or 2, such as 7, yield NONE.
            return when (value) {
                1 -> BT
                2 -> FT_KEY
                else -> NONE
            }
        }
    }

    override fun toString(): String {
        return description
    }

}
