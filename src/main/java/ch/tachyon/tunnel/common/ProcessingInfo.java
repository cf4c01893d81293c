/*
 * Holds the audio format and chunking settings passed between host and plugin: channel count,
 * sample rate, quantization, total length and chunk limits. Callers build it with a maximum chunk
 * length. A plugin then calls negociateFixedChunkLength, which settles the chunk size on the first
 * call while it is still unsettled and returns that same value on later calls. toAudioFormat turns
 * any IProcessingInfo into a javax.sound AudioFormat. clone gives an independent copy of the
 * primitive fields, so one side can change settings without affecting the other.
 */
package ch.tachyon.tunnel.common;

import ch.tachyon.tunnel.host.IProcessingInfo;

import java.io.Serializable;
import java.util.BitSet;

import javax.sound.sampled.AudioFormat;

public class ProcessingInfo
implements IProcessingInfo, Cloneable, Serializable {
    /**
     * Marks a total length the host does not know, and is the lowest value
     * getHostPreferredChunkLength reports.
     */
    public final static int LENGTH_UNKNOWN = -1;
    /**
     * Marks a fixed chunk length not yet chosen; any value at or below it lets
     * negociateFixedChunkLength pick one.
     */
    public final static int LENGTH_ANY = -2;

    private int numberOfChannels;
    private float sampleRate;
    private int quantization;

    private long length;
    private int maxChunkLength;
    private int fixedChunkLength;

    
    /**
     * Total length starts as LENGTH_UNKNOWN and the fixed chunk length as LENGTH_ANY, so the first
     * negociateFixedChunkLength call settles it.
     */
    public ProcessingInfo(int nbChannels, float sampleRate, int quantization, int maxChunkLength) {
	this(nbChannels, sampleRate, quantization, LENGTH_UNKNOWN, maxChunkLength, LENGTH_ANY);
    }
    public ProcessingInfo(
	    int nbChannels, float sampleRate, int quantization,
	    long length, int maxChunkLength, int prefChunkLength) {
	super();
	this.numberOfChannels = nbChannels;
	this.sampleRate = sampleRate;
	this.quantization = quantization;
	this.length = length;
	this.maxChunkLength = maxChunkLength;
	this.fixedChunkLength = prefChunkLength;
    }

    public int getNumberOfChannels() {
        return this.numberOfChannels;
    }
    public void setNumberOfChannels(int nbChannels) {
        this.numberOfChannels = nbChannels;
    }
    /**
     * Channels 0 to getNumberOfChannels() - 1 are all set.
     */
    public BitSet getChannels() {
        // The constructor size is only a hint; set(0, n) sets bits 0 to n-1, so zero channels
        // gives an empty set and a negative count throws.
        BitSet result = new BitSet(this.numberOfChannels);
        result.set(0, this.numberOfChannels);
        return result;
    }
    public float getSampleRate() {
        return this.sampleRate;
    }
    public void setSampleRate(float sampleRate) {
        this.sampleRate = sampleRate;
    }
    public int getQuantization() {
        return this.quantization;
    }
    public void setQuantization(int quantization) {
        this.quantization = quantization;
    }
    public long getLength() {
        return this.length;
    }
    public void setLength(long length) {
        this.length = length;
    }
    public int getMaxChunkLength() {
        return this.maxChunkLength;
    }
    public int getMaxChunkLength(int localLimit) {
        return this.maxChunkLength;
    }
    public void setMaxChunkLength(int maxBlockSize) {
        this.maxChunkLength = maxBlockSize;
    }
    public int getFixedChunkLength() {
        return this.fixedChunkLength;
    }
    public int getHostPreferredChunkLength() {
        // Raises LENGTH_ANY (-2) and lower to LENGTH_UNKNOWN (-1); a settled length of 512 gives
        // 512, an unsettled -2 gives -1.
        return Math.max(LENGTH_UNKNOWN, this.fixedChunkLength);
    }
    public int negociateFixedChunkLength(int optimalChunkLength) {
        // Only an unsettled value is replaced: with max 4096, an optimal 1024 gives 1024 and an
        // optimal 8192 is capped at 4096, and a later call returns that value whatever its
        // argument.
        if(this.fixedChunkLength <= LENGTH_ANY) {
            this.fixedChunkLength = Math.min(this.maxChunkLength, optimalChunkLength);
        }
        return this.fixedChunkLength;
    }
    public void setFixedChunkLength(int prefBlockSiz) {
        this.fixedChunkLength = prefBlockSiz;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.fixedChunkLength;
        // Folds the 64-bit length into 32 bits by XOR of its two halves.
        result = prime * result + (int) (this.length ^ (this.length >>> 32));
        result = prime * result + this.maxChunkLength;
        result = prime * result + this.numberOfChannels;
        // Bit-pattern hashing matches equals, so NaN rates count as equal and 0.0 differs from
        // -0.0.
        result = prime * result + Float.floatToIntBits(this.sampleRate);
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // ProcessingInfo.
        if (this.getClass() != obj.getClass())
            return false;
        ProcessingInfo other = (ProcessingInfo) obj;
        if (this.fixedChunkLength != other.fixedChunkLength)
            return false;
        if (this.length != other.length)
            return false;
        if (this.maxChunkLength != other.maxChunkLength)
            return false;
        if (this.numberOfChannels != other.numberOfChannels)
            return false;
        if (Float.floatToIntBits(this.sampleRate) != Float.floatToIntBits(other.sampleRate))
            return false;
        return true;
    }
    /**
     * Signed little-endian PCM at the info's sample rate, quantization and channel count.
     */
    public static AudioFormat toAudioFormat(IProcessingInfo info) {
        // AudioFormat treats quantization as bits per sample, so 16 bits and 2 channels give
        // 4-byte frames at the sample rate.
        return new AudioFormat(info.getSampleRate(), info.getQuantization(),
            info.getNumberOfChannels(), true, false);
    }
    @Override
    public String toString() {
	return "ProcessingInfo ["
	    + "numberOfChannels=" + this.numberOfChannels + ", "
	    + "sampleRate=" + this.sampleRate + ", "
	    + "length=" + this.length + ", "
	    + "maxChunkLength=" + this.maxChunkLength + ", "
	    + "fixedChunkLength=" + this.fixedChunkLength
	    + "]";
    }
    @Override
    public ProcessingInfo clone() {
        try {
            return (ProcessingInfo) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // Cannot happen because the class implements Cloneable.
            throw new InternalError();
        }
    }
}
