/*
 * Holds either a command's reply text or its failure.
 */
package com.solvilio.cmbsdktoolkit.dmcc

class CommandResult(
    var error: Exception? = null,
    var content: String = ""
)
{
	/**
	 * Set once at construction, so reassigning error later does not change it.
	 */
	val isSuccess: Boolean = error == null

	override fun toString(): String
	{
		return "Success: $isSuccess ; Response: " + if (isSuccess) content else error?.message
	}
}
