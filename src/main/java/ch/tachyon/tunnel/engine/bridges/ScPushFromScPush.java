/*
 * Adapts a push effect, which receives an input chunk and writes its output to a sink, to the
 * host's single-channel push model, passing itself to the effect as that sink. startProcessing
 * negotiates a fixed chunk length. When the base class asks for it, a Rebufferizer also regroups
 * host chunks into that length, and queued tracks the samples held inside it. A short last chunk
 * triggers a flush that feeds zeros until the real samples, the held samples and the input latency
 * have all passed through the effect. writeSamples drops the output latency before forwarding to
 * the sink of the latest process call.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * This class is a {@link ISingleChanPushEffect} wrapper of a {@link IPushEffect}
 * for single-channels.
 */
public class ScPushFromScPush extends PluginToHostWrapper<IPushEffect> implements ISingleChanPushEffect, ISingleChanAudioSink {

    private ISingleChanAudioSink curSink;
    private Rebufferizer rebufferizer = null;
    /**
     * queued is the number of submitted samples not yet returned as fixed blocks; headOutToSkip
     * counts output samples to drop and tailInToPad counts zeros to add for latency.
     */
    private int queued, headOutToSkip, tailInToPad, maxInputLength;
    /**
     * Set by the short last chunk and cleared only by startProcessing.
     */
    private boolean lastChunkRecieved;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IPushEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
    }

    @Override
    public boolean canWriteFasterThanRead() {
        return processingTarget.canWriteFasterThanRead();
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        this.headOutToSkip = super.getLatency(IoDirection.OUTPUT);
        this.tailInToPad = super.getLatency(IoDirection.INPUT);
        // The negotiated value is not read back; maxInputLength comes from getActualMaxChunkLength
        // afterwards.
        info.negociateFixedChunkLength(getActualChunkLength());
        this.maxInputLength = getActualMaxChunkLength(info);

        if (super.needsRebuffering())
            this.rebufferizer = new Rebufferizer(maxInputLength, getActualChunkLength());
        else
            this.rebufferizer = null;

        queued = 0;
        lastChunkRecieved = false;
    }

    public void process(float[] input, int length, ISingleChanAudioSink sink) {
        beginIfWorth();

        assert super.isSane(input, true);

        if (length > maxInputLength)
            throw new IllegalArgumentException("Host error: the given length is greater than the "
                    + "maximum length specified by the IProcessingInfo object passed to startProcessing()");

        // Once the short last chunk has been flushed, any further call is rejected until
        // startProcessing runs again.
        if (lastChunkRecieved)
            throw new IllegalArgumentException("process() was already invoked with a length less than the array length, "
                    + "meaning that it was the last block. No further call to process() shall be done. "
                    + "Perhaps you mean to invoke stopProcessing() and startProcessing() to start a new audio chunk");

        this.curSink = sink;
        // The last piece below counts length down, so the frames to report are kept here.
        final int nbFrames = length;

        if (length != input.length) {
            // Last piece, need to tail-pad

            lastChunkRecieved = true;

            // Example: length 300, tailInToPad 512 and queued 200 give 1012 samples to send;
            // without rebuffering and with a 1024-sample array, one call with amount 1012 covers
            // them and sets lastSent.
            int remaining = length + tailInToPad + queued;
            boolean lastSent = false;
            while (remaining > 0) {
                // Set the unused part to 0
                Arrays.fill(input, length, input.length, 0f);

                if (rebufferizer == null) {
                    input = super.wrapInput(input);
                    int amount = Math.min(remaining, input.length);

                    // An amount shorter than the array tells the effect that the stream ends, so
                    // no separate final call is needed.
                    if (amount < input.length) lastSent = true;

                    processingTarget.process(input, amount, this);

                    length = Math.max(0, length - amount);
                    remaining -= amount;
                }
                else {
                    rebufferizer.submitVariable(input);
                    // The real samples are submitted once: later passes submit zeros only.
                    length = 0;
                    float[] fixed = rebufferizer.retrieveFixed();
                    // Stops once remaining reaches 0, even if more fixed blocks are ready; those
                    // blocks stay in the rebufferizer.
                    while (fixed != null && remaining > 0) {

                        fixed = super.wrapInput(fixed);
                        int amount = Math.min(remaining, fixed.length);

                        if (amount < fixed.length) lastSent = true;

                        processingTarget.process(fixed, amount, this);
                        fixed = rebufferizer.retrieveFixed();

                        remaining -= amount;
                    }
                }
            }

            // When every block sent was full, the effect never received a short length, so a block
            // with length 0 is sent as the end marker.
            if (!lastSent) {
                // The final input buffer limit(s) had been reached,
                // but no (fixed) buffer passed immediately after.
                // Now, we need to send an empty buffer so that, from the received
                // sink were written not only rebufferizer's latency (managed partially by the 
                // superclass) but also the latency of the implementation. 
                
                // TODO (possible optimization): we could keep a modulo
                // of the offsets every time a chunk is sent, to know
                // the number of samples written accross the sink and
                // calculate how much still must be written. Then we
                // could send an array of that size to the sink without
                // waiting nor worrying about chunk length managment

                if (rebufferizer != null) {
                    float[] last = new float[rebufferizer.getTargetSize()];
                    processingTarget.process(last, 0, this);
                }
                else {
                    // This doesn't make any sense because in this context,
                    // we cannot provide a buffer bigger than the maximal chunk length
                    // on which this effect is installed
                    float[] last = new float[input.length];
                    processingTarget.process(last, 0, this);
                }
            }

            tailInToPad = 0;
        }
        else {
            if (rebufferizer != null) {
                rebufferizer.submitVariable(input);
                // Example with a fixed length of 1024: submitting 700 gives queued 700 and no
                // block; another 700 gives 1400, one block, and queued 376.
                queued += length;
                float[] fixed = rebufferizer.retrieveFixed();

                while (fixed != null) {
                    queued -= fixed.length;
                    // Wrapper
                    fixed = super.wrapInput(fixed);

                    processingTarget.process(fixed, fixed.length, this);
                    fixed = rebufferizer.retrieveFixed();
                }
            }
            else {
                // Wrapper
                input = super.wrapInput(input);

                processingTarget.process(input, length, this);
            }
        }

        // Update latencies
        super.processed(nbFrames);
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        curSink = null;
    }
    
    // ########### ISingleChanAudioSink's method

    public void writeSamples(float[] samples) {
        assert super.isSane(samples, false);
        int amount = samples.length;
        // Example: with headOutToSkip 600 and 512-sample buffers, the first buffer is dropped,
        // leaving 88, and the second is forwarded as 424 samples from offset 88.
        if (headOutToSkip >= amount)
            headOutToSkip -= amount;
        else if (headOutToSkip > 0) {
            // We need to skip only a part of this buffer.
            float[] head = new float[amount - headOutToSkip];
            System.arraycopy(samples, headOutToSkip, head, 0, head.length);

            // And we don't need to skip anything anymore
            curSink.writeSamples(head);
            headOutToSkip = 0;
        }
        else
            curSink.writeSamples(samples);
    }

    /**
     * Does nothing, so the effect closing this sink leaves the host's sink open.
     */
    public void close() { }
}
