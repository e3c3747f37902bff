/*
 * Reads the fixed start of a WAV file and then its sample bytes, both from one RandomAccessFile
 * whose file pointer carries the position from the first call to the second. readWAVHeader must
 * run first, because it leaves the pointer past the chunk headers. readSamples then reads
 * blockAlign-sized frames from wherever the pointer stands.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils {
    public WAVUtils() {}

    /**
     * Returns a non-null header in every case. On a read error the fields set before the failure
     * keep their values and the rest stay zero.
     */
    public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf) {
        WAVHeaderInfo wavHeader = new WAVHeaderInfo();

        try {
            byte[] tmpBuff = new byte[8];
            // RIFF marker and chunk size are read but not kept
            raf.readFully(tmpBuff, 0, 4);
            BufferUtils.byteArrayToString(tmpBuff, 0, 4);
            raf.readFully(tmpBuff, 0, 4);
            BufferUtils.byteArrayToLong(tmpBuff, 0, 4, true);
            raf.readFully(tmpBuff, 0, 4);
            wavHeader.riffType = BufferUtils.byteArrayToString(tmpBuff, 0, 4);
            // Position of the sub-chunk id, kept so that a chunk of the second recognised kind can
            // be skipped from here.
            long filepoint = raf.getFilePointer();
            raf.readFully(tmpBuff, 0, 4);
            String subId = BufferUtils.byteArrayToString(tmpBuff, 0, 4);
            if(subId.equals(Base64.lastIndexOf(12, ""))) {
                raf.readFully(tmpBuff, 0, 4);
                long subChunkSize = BufferUtils.byteArrayToLong(tmpBuff, 0, 4, true);
                long fmtChunkOffset = raf.getFilePointer();
                raf.readFully(tmpBuff, 0, 2);
                wavHeader.compressionCode = BufferUtils.byteArrayToInt(tmpBuff, 0, 2, true);
                raf.readFully(tmpBuff, 0, 2);
                wavHeader.channelCount = BufferUtils.byteArrayToInt(tmpBuff, 0, 2, true);
                raf.readFully(tmpBuff, 0, 4);
                wavHeader.sampleRate = BufferUtils.byteArrayToLong(tmpBuff, 0, 4, true);
                raf.readFully(tmpBuff, 0, 4);
                wavHeader.byteRate = BufferUtils.byteArrayToLong(tmpBuff, 0, 4, true);
                raf.readFully(tmpBuff, 0, 2);
                wavHeader.blockAlign = BufferUtils.byteArrayToInt(tmpBuff, 0, 2, true);
                raf.readFully(tmpBuff, 0, 2);
                wavHeader.bitsPerSample = BufferUtils.byteArrayToInt(tmpBuff, 0, 2, true);
                // fmtChunkOffset points just past the size field, so adding subChunkSize lands on
                // the next chunk, and the extra 8 skips that chunk's 4-byte id and 4-byte size.
                // For a chunk at offset 12 with size 16 that is 20 + 16 + 8 = 44.
                raf.seek(fmtChunkOffset + subChunkSize + 8L);
            } else if(subId.equals(JSON.regionMatches("", 104))) {
                // Skips only this chunk's 8-byte id and size, leaving every format field zero.
                raf.seek(filepoint + 8L);
            } else {
                // For an unknown id the pointer stays just after the id, and only riffType is set.
                System.out.println(JSON.regionMatches("", 11) + subId);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 45) + e.toString());
        }

        return wavHeader;
    }

    /**
     * Returns null when no bytes remain, when blockAlign or numSamples is zero, or on an error.
     * Otherwise the file pointer advances by the returned length.
     */
    public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo wavHeaderInfo, int numSamples) {
        byte[] data = null;

        try {
            // For example, blockAlign 4 and 1024 samples ask for 4096 bytes.
            int readCount = wavHeaderInfo.blockAlign * numSamples;
            // Near the end of the file the count is cut to the remaining bytes, so the last call
            // can return a shorter array.
            if(raf.getFilePointer() + readCount > raf.length()) {
                readCount = (int)(raf.length() - raf.getFilePointer());
            }

            if(readCount > 0) {
                data = new byte[readCount];
                raf.readFully(data);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(130, "") + e.toString());
        }

        return data;
    }
}
