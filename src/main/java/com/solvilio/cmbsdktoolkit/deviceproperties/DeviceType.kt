/*
 * Lists the device kinds, each with an integer value and a text label, which Moshi serializes
 * under the @Json names without a generated adapter.
 */
package com.solvilio.cmbsdktoolkit.deviceproperties

import com.solvilio.cmbsdk.enums.DataManDeviceClass
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.jvm.JvmStatic

/**
 * Type of device being used
 * Based on DataMan SDK API
 */
@JsonClass(
		generateAdapter = false
)
enum class DeviceType(val value: Int, val description: String)
{
	@Json(name = "DATAMAN")
	DataMan(0, "DATAMAN"),

	@Json(name = "CAMERA")
	Camera(1, "CAMERA"),

	@Json(name = "UNIVERSAL")
	Universal(2, "UNIVERSAL");

	companion object
	{
		@JvmStatic
		fun getDeviceTypeFromDeviceClass(deviceClass: DataManDeviceClass): DeviceType
		{
			// Only PhoneCamera maps to Camera, and every other class maps to DataMan, so Universal
			// is never returned here.
			return when(deviceClass)
			{
				DataManDeviceClass.PhoneCamera -> Camera
				else -> DataMan
			}
		}
	}
}
