/*
 * Distinguishes a fixed-mount device from a handheld one.
 */
package com.solvilio.cmbsdktoolkit.deviceproperties

enum class MountType
{
	FIXMOUNT,
	HANDHELD
}
