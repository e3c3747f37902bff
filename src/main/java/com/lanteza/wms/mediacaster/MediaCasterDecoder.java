/*
 * Turns inbound data into a MediaCasterMessage holding a copy of the buffer's bytes and passes it
 * on, logging a message on each call. decodable accepts every buffer, so within the demux codec
 * this decoder takes all incoming data.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{

        public MediaCasterDecoder()
        {
    		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(221, ""));
        }
        
		public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
		{
			WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(-67, ""));
			return MessageDecoderResult.OK;
		}
		
		public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
    		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(852/199, ""));

    		MediaCasterMessage msg = new MediaCasterMessage();
    		// The array is sized by the limit but filled from the current position, so this
    		// expects a buffer at position 0; with limit 512 and position 0, all 512 bytes are
    		// copied and the buffer is left fully read.
    		int size = in.limit();
    		byte[] byteContent = new byte[size];
    		in.get(byteContent);
    		msg.setMessage(byteContent);
    		out.write(msg);
    				
    		return MessageDecoderResult.OK;
    	}
}
