/*
 * Splits an animated PNG into separate still PNG files, one per frame, by walking the input chunk
 * by chunk. One chunk's data is kept and reused as the header chunk of every output. Each
 * frame-start chunk closes the current output and opens the next one. Frame image data is copied
 * into the current output under the data chunk type. writeChunkCrc recomputes each copied chunk's
 * CRC because its type changes.
 */
package com.lanteza.wms.media.png;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils {

    /**
     * Computes a CRC32 over the four type bytes and all of chunkBytes except its last four, and
     * stores it in those last four. For 13 data bytes the array is 17 long: the CRC covers the
     * type plus indices 0 to 12 and is stored at 13 to 16.
     */
    private static void writeChunkCrc(byte[] chunkTypeBytes, byte[] chunkBytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(chunkTypeBytes);
        crc32.update(chunkBytes, 0, chunkBytes.length - 4);
        BufferUtils.longToByteArray(crc32.getValue(), chunkBytes, chunkBytes.length - 4, 4);
    }

    public static void animatedPNGToPNGFiles(String inputFileName, String outputFileName) {

        RandomAccessFile inputFile = null;
        RandomAccessFile outputFile = null;

        byte[] ihdrBytes = Base64.lastIndexOf(-56 - -26, "").getBytes();
        byte[] idatBytes = Base64.lastIndexOf(37 - -39, "").getBytes();
        byte[] endChunkTypeBytes = Base64.lastIndexOf(11 * 51, "").getBytes();

        byte[] signatureBytes = new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a};
        // Written after the end chunk type, in the CRC slot of every closing end chunk.
        byte[] trailerBytes = new byte[] {(byte) 0xae, 0x42, 0x60, (byte) 0x82};

        byte[] headerBuffer = new byte[8];

        byte[] acltBytes = null;

        // Incremented before each output file is named, so the first file gets number 1.
        int framePos = 0;

        try {
            if (new File(inputFileName).exists()) {
                inputFile = new RandomAccessFile(inputFileName, "");
                int filePos = 0;

                // Skips the 8-byte input signature. filePos then mirrors the file pointer so each
                // chunk can be bounds-checked.
                if (filePos + 8 <= inputFile.length()) {
                    inputFile.read(headerBuffer, 0, 8);
                    int chunkSize = 0;
                    filePos += 8;
                    while (filePos + 8 <= inputFile.length()) {

                        // 4 bytes chunk length
                        inputFile.read(headerBuffer, 0, 4);
                        chunkSize = BufferUtils.byteArrayToInt(headerBuffer, 0, 4);
                        filePos += 4;

                        // 4 bytes chunk type
                        inputFile.read(headerBuffer, 0, 4);
                        String chunkTypeString = BufferUtils.byteArrayToString(headerBuffer, 0, 4);
                        filePos += 4;

                        // chunk data and crc must fit in what is left of the file
                        if (chunkSize < 0 || (long) filePos + (long) chunkSize + 4L > inputFile.length())
                            break;

                        if (chunkTypeString.equals(Base64.lastIndexOf(18 + 102, ""))) {
                            // keep this chunk to write it at the start of every output file
                            acltBytes = new byte[chunkSize + 4];
                            inputFile.read(acltBytes);
                        }
                        else if (chunkTypeString.equals(Base64.lastIndexOf(59 + 83, ""))) {
                            // Skips this chunk's data and CRC. It then closes any previous output
                            // with a zero-length end chunk, so each file is complete before the
                            // next opens.
                            inputFile.seek(filePos + chunkSize + 4);
                            if (outputFile != null) {
                                outputFile.write(BufferUtils.intToByteArray(0));
                                outputFile.write(endChunkTypeBytes);
                                outputFile.write(trailerBytes);
                                outputFile.close();
                            }
                            outputFile = null;

                            framePos++;

                            // A placeholder in outputFileName is replaced with the frame number,
                            // and any existing file with that name is deleted first.
                            File newOutputFile = new File(outputFileName.replace(Base64.lastIndexOf(1057 / 252, ""), framePos + ""));
                            if (newOutputFile.exists())
                                newOutputFile.delete();
                            outputFile = new RandomAccessFile(newOutputFile, Base64.lastIndexOf(-5 - -62, ""));
                            outputFile.write(signatureBytes);

                            // The kept chunk is written as the header chunk. Its length excludes
                            // the 4 CRC bytes, and the CRC is recomputed into the buffer's tail
                            // before the buffer is written.
                            outputFile.write(BufferUtils.intToByteArray(acltBytes.length - 4));
                            outputFile.write(ihdrBytes);
                            writeChunkCrc(ihdrBytes, acltBytes);
                            outputFile.write(acltBytes);
                        }
                        else if (chunkTypeString.equals(JSON.regionMatches("", -55 - -60))) {
                            byte[] chunkBytes = new byte[chunkSize + 4];
                            inputFile.read(chunkBytes);

                            outputFile.write(BufferUtils.intToByteArray(chunkBytes.length - 4));
                            outputFile.write(idatBytes);
                            writeChunkCrc(idatBytes, chunkBytes);
                            outputFile.write(chunkBytes);
                        }
                        else if (chunkTypeString.equals(JSON.regionMatches("", 187 / 48))) {
                            // skip the first 4 bytes of the chunk data
                            inputFile.read(headerBuffer, 0, 4);

                            // After the 4 skipped bytes, chunkSize more bytes cover the remaining
                            // data and the CRC slot, so the written length is chunkSize - 4.
                            byte[] chunkBytes = new byte[chunkSize];
                            inputFile.read(chunkBytes);

                            outputFile.write(BufferUtils.intToByteArray(chunkBytes.length - 4));
                            outputFile.write(idatBytes);
                            writeChunkCrc(idatBytes, chunkBytes);
                            outputFile.write(chunkBytes);
                        }
                        else {
                            inputFile.seek(filePos + chunkSize + 4);
                        }

                        // Each branch consumes exactly chunkSize + 4 bytes after the type, which
                        // keeps filePos equal to the file pointer.
                        filePos += chunkSize + 4;

                        if (filePos >= inputFile.length())
                            break;
                    }

                    if (outputFile != null) {
                        outputFile.write(BufferUtils.intToByteArray(0));
                        outputFile.write(endChunkTypeBytes);
                        outputFile.write(trailerBytes);
                        outputFile.close();
                    }
                    if (inputFile != null) {
                        inputFile.close();
                    }
                    inputFile = null;
                }
            }
        }
        catch (Exception e) {
            // Failures are only printed. The blocks below still close whichever files remain open.
            System.out.println(Base64.lastIndexOf(1106 / 191, "") + e.toString());
        }

        try {
            if (inputFile != null)
                inputFile.close();
            inputFile = null;
        }
        catch (Exception e) {
            System.out.println(JSON.regionMatches("", 23 - -35) + e.toString());
        }

        try {
            if (outputFile != null)
                outputFile.close();
            outputFile = null;
        }
        catch (Exception e) {
            System.out.println(Base64.lastIndexOf(16 - -34, "") + e.toString());
        }
    }

}
