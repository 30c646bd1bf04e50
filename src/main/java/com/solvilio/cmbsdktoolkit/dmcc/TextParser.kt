/*
 * Wraps a successful reply's text unchanged in a TextPayload, and returns null for a failed reply.
 */
package com.solvilio.cmbsdktoolkit.dmcc

import com.solvilio.cmbsdktoolkit.dmcc.model.TextPayload

internal class TextParser : DmccPayloadConverter
{
	override fun toPayload(response: CommandResult): DmccPayload?
	{
		return if(response.isSuccess)
		{
		    TextPayload(response.content)
		}
		else
		{
		    null
		}
	}
}
