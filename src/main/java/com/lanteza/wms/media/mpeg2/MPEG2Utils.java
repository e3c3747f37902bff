/*
 * Parses MPEG-2 video elementary stream data carried in RTP packets by scanning for 00 00 01 start
 * codes. decodeConfigBytes reads picture size, aspect, frame rate and profile from a sequence
 * header and its sequence extension, and extractCodecBytes copies those header units out of a
 * packet. The two formatPacket methods tag packets with a frame type taken from the picture coding
 * type: 1 gives 1, 3 or 4 gives 3, anything else gives 2, the same mapping debugPacket prints. The
 * list version also splits a packet into one packet per picture and gives each one a timecode and
 * an offset.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/*
	 * mpeg 2 codec info
	 */
	public static final int ff_mpeg2_aspect[][] = {};
	
	public static final double ff_mpeg1_aspect[] = {
		0.0,
		1.0,        0.6735,     0.7031,     0.7615,    0.8055,     0.8437,
		0.8935,     0.9157,     0.9815,     1.0255,    1.0695,     1.0950,
		1.1575,     1.2015
	};
	
	/**
	 * Rows are read as {numerator, denominator} pairs indexed by the 4-bit frame rate code,
	 * guarded by the array length before use.
	 */
	public static final int ff_frame_rate_tab[][] = {};
	
	
	/**
	 * Scans for each 00 00 01 B3 sequence header and bit-reads the bytes after it, so a later
	 * header in the buffer overwrites fields set by an earlier one.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte configBytes[],int offset,int configSize)
	{
		MPEG2CodecConfigInfo codecInfo = new MPEG2CodecConfigInfo();
		// Stops five bytes short so the four start-code bytes compared below stay inside the
		// buffer.
		for(int i=0;i<configSize-5;i++)
		{
			if (configBytes[i+offset+0]==0 && configBytes[i+offset+1]==0 && configBytes[i+offset+2]==1 && configBytes[i+offset+3]==((byte)0xB3))
			{
				if (configSize-(i+4) <= 0)
					break;
				
				// The copy runs from just after the start code to the end of the region, and the
				// BitReader works on it from bit zero.
				byte buf[] = new byte[configSize-(i+4)];
				System.arraycopy(configBytes, i+offset+4, buf, 0, buf.length);
				BitReader bits = new BitReader(buf);
				
				codecInfo.frameWidth = bits.getInt(12);
				codecInfo.frameHeight = bits.getInt(12);
				codecInfo.aspect_ratio_info = bits.getInt(4);
				if (codecInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					codecInfo.aspect_num = ff_mpeg2_aspect[codecInfo.aspect_ratio_info][0];
					codecInfo.aspect_den = ff_mpeg2_aspect[codecInfo.aspect_ratio_info][1];
				}
				codecInfo.frame_rate_index = bits.getInt(4);
				if (codecInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[codecInfo.frame_rate_index][1] > 0)
						codecInfo.frameRate = (double)ff_frame_rate_tab[codecInfo.frame_rate_index][0]/(double)ff_frame_rate_tab[codecInfo.frame_rate_index][1];
				}
				// Skips the 18-bit bit rate, a marker bit and the 10-bit VBV buffer size, then the
				// constrained-parameters flag.
				bits.skip(29);
				bits.skip(1);
				if (bits.getInt(1)>0)
					bits.skip(64*8);	// intra quantizer matrix
				if (bits.getInt(1)>0)
					bits.skip(64*8);	// non-intra quantizer matrix
				
				if (bits.remaining() <= 0)
					break;
				
				// The first 16 bits should be the 00 00 of the next start code; because of
				// short-circuiting, the 4-bit extension id is read only when the following 16 bits
				// are 01 B5.
				bits.getInt(16);
				if (bits.getInt(16)==0x01B5 && bits.getInt(4)==1)
				{
					codecInfo.escx = bits.getInt(1);
					codecInfo.profile = bits.getInt(3);
					codecInfo.level = bits.getInt(4);
					codecInfo.progressive = bits.getInt(1)>0;
					bits.skip(2);	// chroma format
					int h_ext=bits.getInt(2);
					if (h_ext>0)
						codecInfo.frameWidth = h_ext<<12|codecInfo.frameWidth;

					int v_ext=bits.getInt(2);
					if (v_ext>0)
						codecInfo.frameHeight = v_ext<<12|codecInfo.frameHeight;

					bits.skip(12);
					bits.skip(1);
					bits.skip(8);
					bits.skip(1);
					// Both frame rate extension fields are stored plus one, so zero in the stream
					// reads as 1.
					codecInfo.ext_frame_num = bits.getInt(2)+1;
					codecInfo.ext_frame_den = bits.getInt(5)+1;
				}
			}
		}
		
		codecInfo.displayWidth = codecInfo.frameWidth;
		codecInfo.displayHeight = codecInfo.frameHeight;
		// Display width keeps the coded height and rescales the width with integer division, e.g.
		// height 576 with aspect 16/9 gives 576*16/9 = 1024.
		if (codecInfo.aspect_num > 0 && codecInfo.aspect_den > 0)
		{
			codecInfo.displayWidth = (codecInfo.displayHeight * codecInfo.aspect_num / codecInfo.aspect_den);
		}
		

		return codecInfo;
	}
	
	/**
	 * Returns the sequence header unit plus the one extension unit directly after it,
	 * concatenated; returns null when no sequence header is present.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte data[] = rtpPacket.toArray();
		if (data==null)
			return null;
		
		boolean hasCodecBytes = false;
		int codecBytesStartOfs = -1;
		List<PacketFragment> fragmentList = new ArrayList<PacketFragment>();
		int totalDataLen = 0;
		boolean lastCodecBytes = false;
		for(int i=0;i<len-5;i++)
		{
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 && 
					((data[i+3]&0xF0)==0xB0 || data[i+3]==0x00 || data[i+3]==0x01 || data[i+3]==((byte)0xAF)))	// mpeg2 video
			{
				// Each new start code closes the unit that began at the previous one, so the unit
				// spanning [codecBytesStartOfs, i) is judged here.
				if (codecBytesStartOfs>=0)
				{
					if (data[codecBytesStartOfs+0]==0 && data[codecBytesStartOfs+1]==0 && data[codecBytesStartOfs+2]==1 &&
							(data[codecBytesStartOfs+3]==((byte)0xB3) || data[codecBytesStartOfs+3]==((byte)0xB5)))
					{
						if (data[codecBytesStartOfs+3]==((byte)0xB3))
							hasCodecBytes = true;
						
						if (data[codecBytesStartOfs+3]==((byte)0xB3) || lastCodecBytes)
						{
							fragmentList.add(new PacketFragment(data, codecBytesStartOfs, i-codecBytesStartOfs));
							totalDataLen += (i-codecBytesStartOfs);
						}
						// Only a sequence header sets this flag, so after B3, B5, B5 just the
						// first extension is kept.
						lastCodecBytes = data[codecBytesStartOfs+3]==((byte)0xB3);
					}
					else
						lastCodecBytes = false;	// not codec bytes
				}
				
				codecBytesStartOfs = i;
			}
		}
		// The last unit has no following start code, so it runs to the end of the packet.
		if (codecBytesStartOfs>=0 && (data[codecBytesStartOfs+0]==0 && data[codecBytesStartOfs+1]==0 && data[codecBytesStartOfs+2]==1 &&
				(data[codecBytesStartOfs+3]==((byte)0xB3) || data[codecBytesStartOfs+3]==((byte)0xB5))))
		{
			if (data[codecBytesStartOfs+3]==((byte)0xB3))
				hasCodecBytes = true;
			if (data[codecBytesStartOfs+3]==((byte)0xB3) || lastCodecBytes)
			{
				fragmentList.add(new PacketFragment(data, codecBytesStartOfs, len-codecBytesStartOfs));
				totalDataLen += (len-codecBytesStartOfs);
			}
		}
		
		byte codecBytes[] = null;
		if (hasCodecBytes && fragmentList.size()>=1)
		{
			codecBytes = new byte[totalDataLen];
			int ofs = 0;
			for(PacketFragment packetFragment : fragmentList)
			{
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), codecBytes, ofs, packetFragment.getLen());
				ofs += packetFragment.getLen();
			}
		}
		return codecBytes;
	}

	
	static long unsetTimecode = -1;
	/**
	 * Prints the packet timecode and offset, each known start code with its byte offset, and the
	 * frame type of the last picture header found.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte data[] = rtpPacket.toArray();
		if (data==null)
			return;
		
		Map<Long, String> sigs = new HashMap<Long, String>();
		// Keys are the big-endian 4-byte start code values; labels come from the lookup calls.
		sigs.put(new Long(0x01B7), JSON.regionMatches("", 59 * 19));
		sigs.put(new Long(0x01B3), Base64.lastIndexOf(11 * 59, ""));
		sigs.put(new Long(0x01B8), Base64.lastIndexOf(-58 - 61, ""));
		sigs.put(new Long(0x0100), Base64.lastIndexOf(35 * 43, ""));
		sigs.put(new Long(0x0101), Base64.lastIndexOf(-26 - 48, ""));
		sigs.put(new Long(0x01AF), Base64.lastIndexOf(49 * 5, ""));
		sigs.put(new Long(0x01B5), Base64.lastIndexOf(62 - 35, ""));
		sigs.put(new Long(0x01B2), JSON.regionMatches("", 55 * 49));
		
		StringBuffer sb = new StringBuffer();
		sb.append(
		   Base64.lastIndexOf(63 * 3, "")+rtpPacket.getTimecode()+
		   JSON.regionMatches("", 23 * 55)+rtpPacket.getTimeoffset()+
		   JSON.regionMatches("", 108 + 50)
		);
		
		int frameType = 2;
		
		for(int i=0;i<len-3;i++)
		{
			// Reads a 4-byte value at every byte offset, so start codes are found at any
			// alignment.
			long code = BufferUtils.byteArrayToLong(data, i, 4);
			String description = sigs.get(new Long(code));
			if (description!=null)
				sb.append(description+JSON.regionMatches("", 81 - 12)+i+"\n");

			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 &&
					data[i+3]==(byte)0x00)
			{
				// Skips the 10-bit temporal reference to reach the 3-bit picture coding type.
				BitReader bits = new BitReader(data, i+4, data.length-(i+4));
				bits.skip(10);
				int picType = bits.getInt(3);
				if (picType==1)
					frameType=1;
				else if (picType==3 || picType==4)
					frameType=3;
			}
		}
		
		sb.append(JSON.regionMatches("", -7 - -48));
		// The placeholder text is replaced by the frame type name only after the whole scan.
		System.out.println(sb.toString().replace(JSON.regionMatches("", -56 - -32), FLVUtils.frameTypeToString(frameType)));
	}

	/**
	 * Returns one packet per picture, each pointing into the array from toArray; when no picture
	 * start is found, the list is empty.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket,long timecode)
	{
		List<RTPPacket> outList = new ArrayList<RTPPacket>();
		
		int len = rtpPacket.getSize();
		byte data[] = rtpPacket.toArray();
		if (data==null)
			return outList;
		
		int fps_num = 0, fps_den = 0;
		int frameCount = 0;
		int frameType = 2;
		int currentSliceStartOfs = 0;
		int codecBytesStartOfs = -1;
		boolean hasTopField = false;
		boolean hasBottomField = false;
		boolean hasFramePicture = false;
		// Stepping by three still finds every 00 00 01, because one of its three bytes lands on a
		// tested position, and that byte is 0 or 1.
		for(int i=0;i<len-3;i+=3)
		{
			if ((data[i]&0xff) <= 0x01)
			{
				boolean hasStartcode = false;
				for(int c=0;c<=2;c++)
				{
					// Backs off at most two bytes to where the start code begins, never before
					// index zero.
					if (i<c)
						break;
					if (data[i-c+0]==0 && data[i-c+1]==0 && data[i-c+2]==1)
					{
						i-=c;
						hasStartcode = true;
						break;
					}
				}
				if (!hasStartcode)	// skip bytes
					continue;
			}
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 &&
					data[i+3]==((byte)0xB3))	// sequence header
			{
				if(len-i >= 8)
				{
					// Byte 7 of the sequence header holds the aspect code in its high nibble and
					// the frame rate code in its low nibble.
					int fps_index=data[i+7]&0xf;

					if (fps_index < ff_frame_rate_tab.length)
					{
						fps_num=ff_frame_rate_tab[fps_index][0];
						fps_den=ff_frame_rate_tab[fps_index][1];
					}
				}
				// A pending header offset makes the next emitted picture start at the header, e.g.
				// for SEQ P1 P2 the first output covers SEQ through P1.
				codecBytesStartOfs = i;
			}
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 &&
					data[i+3]==((byte)0xB5))	// extension
			{
				byte thisStartcode = 0;
				if(len-i >= 5)
					thisStartcode = (byte) ((data[i+4]>>4) & 0xf);
				if(thisStartcode==1)	// sequence extension
				{
					if(len-i >= 6)
					{
						byte top_field_first	=(byte) ((data[i+4]>>3) & 0x1);
						byte frame_pred_frame_dct=(byte) ((data[i+4]>>0) & 0x7);
						byte concealment_motion_vectors=(byte) ((data[i+5]>>4) & 0xf);
						byte q_scale_type=(byte) ((data[i+5]>>3) & 0x1);
					}
				}
				else if(thisStartcode==8 && len-i >= 9)	// picture coding extension
				{
					int startOfs = 4;
					startOfs++;
					startOfs++;
					// The low two bits of payload byte 2 are picture_structure: 1 is top field, 2
					// is bottom field, anything else a frame.
					byte framePicture=(byte) ((data[i+startOfs]>>0) & 0x3);
					startOfs++;
					startOfs++;
					byte qScaleType=(byte) ((data[i+startOfs]>>7) & 0x1);
					if (framePicture==1)	// top field
					{
						hasTopField = true;
					}
					else if (framePicture==2)		// bottom field
					{
						hasBottomField = true;
					}
					else	// frame
					{
						hasFramePicture = true;
					}
				}
			}
				
			// The field flags describe the previous picture, because its coding extension comes
			// after its picture start code.
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 &&
					data[i+3]==(byte)0x00)	// picture start
			{
				int curFrameType = 2;
				if (len-i >= 6)
				{
					// Bits 5-3 of the second byte after the code are the picture coding type.
					int picType = (data[i+5]>>3)&0x7;
					if (picType==1)
						curFrameType=1;
					else if (picType==3 || picType==4)
						curFrameType=3;
				}
				
				// only one field of the picture seen so far: wait for the other one
				if (!hasFramePicture && hasTopField != hasBottomField)
					continue;

				frameCount++;
				if (frameCount>1)
				{
					RTPPacket outPacket = rtpPacket.clone();
					if (codecBytesStartOfs>=0)
						currentSliceStartOfs = codecBytesStartOfs;
					codecBytesStartOfs = -1;
					// The frame type stored is the previous picture's, since the one starting at i
					// is recorded below.
					outPacket.setFrameType(frameType);
					outPacket.clearFragments();
					outPacket.addFragment(new PacketFragment(data, currentSliceStartOfs, i-currentSliceStartOfs));
					outList.add(outPacket);
				}
				hasFramePicture = false;
				hasTopField = false;
				hasBottomField = false;
				frameType = curFrameType;
				currentSliceStartOfs = i;
			}
		}
		
		
		// A single picture keeps the original packet and spans the whole buffer.
		if (frameCount==1)
		{
			rtpPacket.setFrameType(frameType);
			rtpPacket.clearFragments();
			rtpPacket.addFragment(new PacketFragment(data, 0, len));
			outList.add(rtpPacket);
		}
		else if (frameCount>1)
		{
			RTPPacket outPacket = rtpPacket.clone();
			outPacket.setFrameType(frameType);
			outPacket.clearFragments();
			outPacket.addFragment(new PacketFragment(data, currentSliceStartOfs, len-currentSliceStartOfs));
			outList.add(outPacket);
			
			// Falls back to 25 fps when no frame rate was found.
			if (fps_num<=0 || fps_den<=0)
			{
				fps_num = 25;
				fps_den = 1;
			}

			// walk backwards: frames followed by frames of type 3 get an offset past them
			int sliceCount = 0;
			for(int i=outList.size()-1;i>=0;i--)
			{
				RTPPacket outPkt = outList.get(i);
				int outFrameType = outPkt.getFrameType();
				// Timecodes step by den*1000/num ms per picture, e.g. 40 ms at 25/1.
				long expectedTimecode = timecode+((i*fps_den*1000)/fps_num);
				long outTimecode = expectedTimecode;
				
				if (outFrameType==3)
				{
					sliceCount++;
				}
				else
				{
					// A picture followed by k type-3 pictures gets an offset of (k+1) frame steps;
					// e.g. types 1,2,3,3 at 25 fps give offsets 0,120,0,0.
					expectedTimecode = timecode+(((i+(sliceCount>0?sliceCount+1:0))*fps_den*1000)/fps_num);
					sliceCount=0;
				}

				outPkt.setTimecodeMillis(outTimecode);
				outPkt.setTimeoffset(expectedTimecode-outTimecode);
			}
		}
		
		return outList;
	}

	/**
	 * Tags the packet with the type of its first picture header and resets it to a single fragment
	 * over the whole buffer; returns false only when the packet has no array.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket,byte codecConfigBytes[])
	{
		int len = rtpPacket.getSize();
		byte data[] = rtpPacket.toArray();
		if (data==null)
			return false;

		int frameType = 2;
		for(int i=0;i<len-5;i++)
		{
			if (data[i+0]==0 && data[i+1]==0 && data[i+2]==1 &&
					data[i+3]==(byte)0x00)
			{
				if (len-i >= 6)
				{
					int picType = (data[i+5]>>3)&0x7;
					if (picType==1)
						frameType=1;
					else if (picType==3 || picType==4)
						frameType=3;
				}
				// Only the first picture start found counts; with none, the type stays 2.
				break;
			}
		}
		
		rtpPacket.setFrameType(frameType);

		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(data, 0, len));
		
		return true;
	}

}
