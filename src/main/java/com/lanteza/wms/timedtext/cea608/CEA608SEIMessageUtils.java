/*
 * Recognises H.264 SEI messages that carry CEA-608 caption data and removes them from a message
 * list. isCEA608Captions requires payload type 4, then matches the payload's leading bytes against
 * ClosedCaptionCEA608Utils.SEI_STARTCODE and the next byte against the caption user-data type.
 * removeCEA608Captions applies that test to each message and marks the list modified only when it
 * drops one.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA_REGISTERED = 4;
	public static final int USERDATA_TYPE_CC = 0x03;

	/**
	 * True when the SEI message is ATSC A/53 cc_data (user_data_registered_itu_t_t35 with GA94 and type 3).
	 */
	public static boolean isCEA608Captions(H264SEIMessage message)
	{
		if (message == null || message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA_REGISTERED)
			return false;
		byte[] payload = message.getPayload();
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// The payload needs the start code plus one more byte, the user-data type read at the end
		// of this method.
		if (payload == null || payload.length < startCode.length + 1)
			return false;
		for (int i = 0; i < startCode.length; i++)
		{
			if (payload[i] != startCode[i])
				return false;
		}
		return (payload[startCode.length] & 0xff) == USERDATA_TYPE_CC;
	}

	public static boolean removeCEA608Captions(H264SEIMessages seiMessages)
	{
		if (seiMessages == null)
			return false;
		boolean removed = false;
		// The loop counts down so that removing a message does not shift the indices still to be
		// visited.
		for (int i = seiMessages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Captions(seiMessages.getMessage(i)))
			{
				seiMessages.removeMessage(i);
				removed = true;
			}
		}
		if (removed)
			seiMessages.setModified(true);
		return removed;
	}
}
