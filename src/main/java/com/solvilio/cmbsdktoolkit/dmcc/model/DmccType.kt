/*
 * Lists the DMCC command kinds; DmCommandAdapter matches the JSON "Type" string against each
 * description.
 */
package com.solvilio.cmbsdktoolkit.dmcc.model

enum class DmccType(val value: Int, val description: String) {
    Toggle(0, "TOGGLE"),
    Enumeration(1, "ENUM"),
    Numeric(2, "NUMERIC"),
    Range(3, "RANGE"),
    Text(4, "TEXT");
}
