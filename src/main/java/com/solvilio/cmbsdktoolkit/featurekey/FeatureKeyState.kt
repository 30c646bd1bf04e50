/*
 * Two key states whose toString gives the label for status text.
 */
package com.solvilio.cmbsdktoolkit.featurekey

enum class FeatureKeyState(private val stateName: String) {
    INACTIVE("Inactive"),
    ACTIVE("Active");

    override fun toString(): String {
        return stateName
    }
}
