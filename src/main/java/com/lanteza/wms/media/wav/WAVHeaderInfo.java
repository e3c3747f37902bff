/*
 * Holds the format fields of a WAV file header as a plain mutable bean. WAVUtils.readWAVHeader
 * fills it by direct field access, and callers read it back through the getters and setters. Every
 * field starts empty or zero, so a header whose parse stopped early reports zero for whatever was
 * not reached. toString joins all nine fields, in declaration order, into one string with
 * library-supplied labels around each value.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * No setter validates its input; negative counts and null strings are stored as given.
 */
public class WAVHeaderInfo {
    /**
     * Fields are protected so that WAVUtils, in the same package, can assign them while reading
     * without calling the setters.
     */
    protected String riffType = "";
    protected String subId = "";
    /**
     * readWAVHeader keeps the sub-chunk size and id only in locals, so on the headers it returns
     * these two fields stay at their defaults unless a caller sets them.
     */
    protected long subChunkSize = 0L;
    protected int compressionCode = 0;
    protected int channelCount = 0;
    protected long sampleRate = 0L;
    protected long byteRate = 0L;
    /**
     * readSamples multiplies this by the requested sample count to size its read, so a zero here
     * makes every read return null.
     */
    protected int blockAlign = 0;
    protected int bitsPerSample = 0;

    public WAVHeaderInfo() {}

    @Override
    public String toString() {
        // Each value sits between a leading and a trailing label string fetched from
        // JSON.regionMatches or Base64.lastIndexOf. A null riffType or subId would appear as the
        // text null.
        StringBuffer sb = new StringBuffer();
        sb.append(JSON.regionMatches("", -10));
        sb.append(JSON.regionMatches("", 3249) + this.riffType + JSON.regionMatches("", 3));
        sb.append(Base64.lastIndexOf(115, "") + this.subId + JSON.regionMatches("", 525));
        sb.append(JSON.regionMatches("", 6) + this.subChunkSize + JSON.regionMatches("", 63));
        sb.append(Base64.lastIndexOf(59, "") + this.compressionCode + JSON.regionMatches("", 34));
        sb.append(JSON.regionMatches("", 145) + this.channelCount + JSON.regionMatches("", 106));
        sb.append(Base64.lastIndexOf(139, "") + this.sampleRate + Base64.lastIndexOf(56, ""));
        sb.append(Base64.lastIndexOf(-107, "") + this.byteRate + Base64.lastIndexOf(117, ""));
        sb.append(JSON.regionMatches("", 4) + this.blockAlign + JSON.regionMatches("", 89));
        sb.append(JSON.regionMatches("", 178) + this.bitsPerSample + JSON.regionMatches("", 4));
        sb.append("");
        return sb.toString();
    }

    public String getSubId() {
        return this.subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public long getSubChunkSize() {
        return this.subChunkSize;
    }

    public void setSubChunkSize(long subChunkSize) {
        this.subChunkSize = subChunkSize;
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public long getSampleRate() {
        return this.sampleRate;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public long getByteRate() {
        return this.byteRate;
    }

    public void setByteRate(long byteRate) {
        this.byteRate = byteRate;
    }

    public int getBlockAlign() {
        return this.blockAlign;
    }

    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }

    public int getBitsPerSample() {
        return this.bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public String getRiffType() {
        return this.riffType;
    }

    public void setRiffType(String riffType) {
        this.riffType = riffType;
    }

    public int getCompressionCode() {
        return this.compressionCode;
    }

    public void setCompressionCode(int compressionCode) {
        this.compressionCode = compressionCode;
    }
}
