/*
 * Adapts an in-place single-channel effect, which transforms one float array at a time, to the
 * host's push model, where each chunk arrives with a sink for the output. startProcessing must run
 * first. It sizes the chunks and decides whether a Rebufferizer regroups host chunks into the
 * effect's fixed length. It also sets how many output samples to drop at the start and how many
 * zeros to feed at the end to cover latency. process hands each chunk to process0, which runs the
 * effect and passes the result to writeSamples; there the head latency is trimmed before the sink
 * of the current call receives it.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Bridge effect plugin as Single Channel Push Effect to the host, from a Single
 * Channel Effect.
 */
public class ScPushFromScEffect extends PluginToHostWrapper<ISimpleEffect> implements ISingleChanPushEffect, ISingleChanAudioSink {

    /**
     * Null when no rebuffering is needed; process0 chooses its path from this field.
     */
    private Rebufferizer rebufferizer = null;
    private ISingleChanAudioSink curSink;
    /**
     * headOutToSkip counts output samples still to discard and tailInToPad counts zeros still to
     * feed after the last real chunk; both include the rebufferizer's own latency.
     */
    private int maxChunkSize, headOutToSkip, tailInToPad;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (ISimpleEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
    }

    public boolean canWriteFasterThanRead() {
        return false; // TODO: manage real-time rendering
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        this.maxChunkSize = getActualMaxChunkLength(info);

        // The rebufferizer is created before the latencies are read, because getFullLatency adds
        // its latency only when it is non-null.
        if (needsRebuffering()) {
            int chunkSize = getActualChunkLength();
            this.rebufferizer = new Rebufferizer(maxChunkSize, chunkSize);
        } else
            this.rebufferizer = null;

        this.headOutToSkip = getFullLatency(IoDirection.OUTPUT);
        this.tailInToPad = getFullLatency(IoDirection.INPUT);
    }

    @Override
    protected boolean needsRebuffering() {
        if (super.needsRebuffering()) return true;
        // Any input or output latency also forces rebuffering, even when the base class would not
        // require it.
        if (super.getLatency(IoDirection.INPUT) > 0 || super.getLatency(IoDirection.OUTPUT) > 0) return true;
        return false;
    }

    private int getFullLatency(IoDirection ioDirection) {
        if (rebufferizer == null)
            return super.getLatency(ioDirection);
        else
            return super.getLatency(ioDirection) + rebufferizer.getLatency();
    }

    public void process(float[] input, int length, ISingleChanAudioSink sink) {
        beginIfWorth();

        assert isSane(input, true);
        if (length > maxChunkSize) throw new IllegalArgumentException("Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");

        // Wrapper
        input = super.wrapInput(input);

        this.curSink = sink;

        // A length shorter than the array marks the last chunk, which is followed by zeros to
        // flush the input latency. Example: maxChunkSize 1024, length 300 and tailInToPad 2000
        // give a first call of 1024 samples (300 real, 724 zeros), leaving 1276, then calls of
        // 1024 and 252. Each array is at least as long as the host's, so that without
        // rebuffering the effect still gets its whole chunk.
        if (input.length != length) {
            // Last chunk
            int amount = Math.min(maxChunkSize, length+tailInToPad);
            float[] tmp = new float[Math.max(amount, input.length)];
            System.arraycopy(input, 0, tmp, 0, Math.min(length, amount));
            process0(tmp, amount);
            tailInToPad -= amount - length;
            while (tailInToPad > 0) {
                // Pad the tail.
                // This while block may seem strange: why not processing the whole tail in once?
                // Because in case of rebuffering, we don't know how much audio data will it
                // "consume" locally, so we must fetch those data one by one.
                amount = Math.min(maxChunkSize, tailInToPad);
                tmp = new float[Math.max(amount, input.length)];
                process0(tmp, amount);
                tailInToPad -= amount;
            }
        }
        else
            process0(input, length);
    }

    private void process0(float[] input, int length) {
        if (rebufferizer != null) {
            float[] data;

            // submitVariable takes no length, so the array is trimmed to exactly length samples;
            // the same array receives the result, so each call writes exactly length samples.
            if (input.length == length)
                data = input;
            else {
                data = new float[length];
                System.arraycopy(input, 0, data, 0, length);
            }
            rebufferizer.submitVariable(data);
            float[] fixed = rebufferizer.retrieveFixed();
            while (fixed != null) {
                processingTarget.process(fixed);
                rebufferizer.submitFixed(fixed);
                fixed = rebufferizer.retrieveFixed();
            }
            rebufferizer.retrieveVariable(data);

            writeSamples(data);
        }
        else {
            // The effect processes the whole array, so samples past length are zeroed first and
            // only the first length results are forwarded.
            if (length < input.length) {
                // Zeroing the unused part
                Arrays.fill(input, length, input.length, 0f);
            }

            processingTarget.process(input);

            if (length == input.length) {
                writeSamples(input);
            }
            else {
                float[] data = new float[length];
                System.arraycopy(input, 0, data, 0, length);
                writeSamples(data);
            }
        }

        // Called once per process0 call with the length it was given, which includes padded zeros
        // during the tail.
        super.processed(length);
    }

    // ISingleChanAudioSink's method

    public void writeSamples(float[] samples) {
        assert super.isSane(samples, false);
        // Example: with headOutToSkip 1500 and 1024-sample buffers, the first buffer is dropped
        // whole, leaving 476; the second is forwarded from offset 476 as 548 samples.
        if (headOutToSkip >= samples.length)
            headOutToSkip -= samples.length;
        else if (headOutToSkip > 0) {
            // We need to skip only a part of this buffer.
            float[] temp = new float[samples.length - headOutToSkip];
            System.arraycopy(samples, headOutToSkip, temp, 0, temp.length);
            // And we don't need to skip anything anymore
            curSink.writeSamples(temp);
            headOutToSkip = 0;
        }
        else
            curSink.writeSamples(samples);

        // TODO: update method to manage also mono-to-stereo and stereo-to-mono operations
    }

    /**
     * curSink is set only by process, so this closes the sink of the latest process call.
     */
    public void close() {
        curSink.close();
    }
}
