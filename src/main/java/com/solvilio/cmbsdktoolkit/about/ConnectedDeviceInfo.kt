/*
 * Holds the device query results; a field stays null if its query failed.
 */
package com.solvilio.cmbsdktoolkit.about

data class ConnectedDeviceInfo(
    var deviceType: String? = null,
    var deviceName: String? = null,
    var deviceFWVersion: String? = null,
    var deviceBatteryLevel: String? = null
)
