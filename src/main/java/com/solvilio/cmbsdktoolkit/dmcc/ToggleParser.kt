/*
 * Returns a TogglePayload only when the reply text is exactly ON or OFF.
 */
package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.TogglePayload

internal class ToggleParser : DmccPayloadConverter
{
	override fun toPayload(response: CommandResult): DmccPayload?
	{
		return if(response.isSuccess)
		{
		    // Matching is case-sensitive and the text is not trimmed, so "on" or "ON " yields
		    // null, just like a failed reply.
		    when(response.content)
		    {
		        DmccPayload.ON_STRING_REPRESENTATION -> TogglePayload(true)
		        DmccPayload.OFF_STRING_REPRESENTATION -> TogglePayload(false)
		        else -> null
		    }
		}
		else
		{
		    null
		}
	}
}
