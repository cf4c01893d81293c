/*
 * Adapts a multichannel effect, which processes whole arrays in place, into a push effect that
 * accepts chunks of any length up to maxChunkSize. When the effect needs fixed chunks or has
 * latency, a rebufferizer turns host chunks into fixed blocks; otherwise the host array goes to
 * the effect directly. Output passes through writeSamples, which drops the first headOutToSkip
 * samples to cancel the full latency and forwards the rest to the sink given to the latest process
 * call. A chunk shorter than its array marks the end of the stream, after which zeros are fed in
 * to flush the input latency.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

public class McPushFromMcEffect
    extends PluginToHostWrapper<IMultiChanEffect>
    implements IPushEffect, IMultiChanAudioSink
{
    //////////////
    // Variables
    //////////////

    private McRebufferizer  rebufferizer        = null;
    private IMultiChanAudioSink   curSink;
    private int             nbChans;
    private int             maxChunkSize;
    private int             headOutToSkip;
    private int             tailInToPad;

    ////////////////////////
    // Construction, init
    ////////////////////////

    @Override public void init(IPlugin baseTarget, IPlugin processingTarget,
            IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IMultiChanEffect) processingTarget,
                IPushEffect.class, mtContext, properties);
    }

    ////////
    // API
    ////////

    @Override public boolean canWriteFasterThanRead() {
        return false;
    }

    @Override public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        nbChans = info.getNumberOfChannels();
        maxChunkSize = getActualMaxChunkLength(info);
        // rebufferizer must be set before the two latency lines below, because getFullLatency adds
        // its latency when it is present.
        if (needsRebuffering()) {
            int chunkSize = getActualChunkLength();
            rebufferizer = new McRebufferizer(
                    nbChans, maxChunkSize, chunkSize);
        }
        else {
            rebufferizer = null;
        }
        headOutToSkip = getFullLatency(IoDirection.OUTPUT);
        tailInToPad = getFullLatency(IoDirection.INPUT);
    }

    /**
     * Returns true when the base rule asks for it or when either latency is positive. Only an
     * effect with no latency and no base need receives the host arrays directly.
     */
    @Override protected boolean needsRebuffering() {
        if (super.needsRebuffering()) {
            return true;
        }
        if (super.getLatency(IoDirection.INPUT) <= 0 &&
            super.getLatency(IoDirection.OUTPUT) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * The effect's latency plus, when present, the rebufferizer's; e.g. 64 + 256 = 320.
     */
    private int getFullLatency(IoDirection ioDirection) {
        if (rebufferizer == null) {
            return super.getLatency(ioDirection);
        }
        else {
            return super.getLatency(ioDirection) + rebufferizer.getLatency();
        }
    }

    @Override public void process(float[][] input, int length,
            IMultiChanAudioSink sink) {
        beginIfWorth();
        assert input.length == nbChans
            : "Illegal number of channels";
        assert isSane(input, true);
        if (length > maxChunkSize) {
            throw new IllegalArgumentException(
                    "Host error: the given length is greater than the maximum length specified by" +
                    " the IProcessingInfo object passed to startProcessing()");
        }
        input = super.wrapInput(input);
        curSink = sink;
        // A chunk shorter than its array marks the end of the stream. It is extended with zeros to
        // flush the input latency, in blocks of at most maxChunkSize. Example: length 100,
        // tailInToPad 500, maxChunkSize 512: a 512-sample block (100 real samples) is processed,
        // leaving 88, then one 88-sample block of zeros. Each array is at least as long as the
        // host's, so that without rebuffering the effect still gets its whole chunk.
        if (input[0].length != length) {
            int amount = Math.min(maxChunkSize, length + tailInToPad);
            // New arrays start zeroed, so the samples past length act as padding.
            float[][] temp = new float[nbChans][Math.max(amount, input[0].length)];
            for (int chan = 0; chan < nbChans; ++chan) {
                System.arraycopy(input[chan], 0, temp[chan], 0,
                        Math.min(length, amount));
            }
            process0(temp, amount);
            tailInToPad -= amount - length;
            while (tailInToPad > 0) {
                amount = Math.min(maxChunkSize, tailInToPad);
                temp = new float[nbChans][Math.max(amount, input[0].length)];
                process0(temp, amount);
                tailInToPad -= amount;
            }
        }
        else {
            process0(input, length);
        }
    }

    private void process0(float[][] input, int length) {
        if (rebufferizer != null) {
            final float[][] data;
            // Copied into an array exactly length long, because the rebufferizer receives the
            // array itself with no separate length.
            if (input[0].length != length) {
                data = new float[nbChans][length];
                for (int chan = 0; chan < nbChans; ++chan) {
                    System.arraycopy(input[chan], 0, data[chan], 0, length);
                }
            }
            else {
                data = input;
            }
            rebufferizer.submitVariable(data);
            // Each fixed block is processed in place and then handed back to the rebufferizer.
            for (float[][] fixed = rebufferizer.retrieveFixed(); fixed != null;
            fixed = rebufferizer.retrieveFixed()) {
                processingTarget.process(fixed);
                rebufferizer.submitFixed(fixed);
            }
            // The same array is reused, so the output written has the same length as the input
            // submitted.
            rebufferizer.retrieveVariable(data);
            writeSamples(data);
        }
        else {
            // Without rebuffering the effect processes the whole array, so unused samples are
            // zeroed first and the output is trimmed back to length.
            if (length < input[0].length) {
                for (int chan = 0; chan < nbChans; ++chan) {
                    Arrays.fill(input[chan], length, input[chan].length, 0.f);
                }
            }
            processingTarget.process(input);
            if (length != input[0].length) {
                float[][] temp = new float[nbChans][length];
                for (int chan = 0; chan < nbChans; ++chan) {
                    System.arraycopy(input[chan], 0, temp[chan], 0, length);
                }
                writeSamples(temp);
            }
            else {
                writeSamples(input);
            }
        }
        super.processed(length);
    }

    @Override public void writeSamples(float[][] samples) {
        assert super.isSane(samples, false);
        // Drops the first headOutToSkip output samples, discarding a whole block when the count
        // covers it. Example: skip 320 with a 512-sample block forwards only its last 192 samples.
        if (headOutToSkip >= samples[0].length) {
            headOutToSkip -= samples[0].length;
        }
        else if (headOutToSkip > 0) {
            float[][] temp = new float[nbChans][samples[0].length - headOutToSkip];
            for (int chan = 0; chan < nbChans; ++chan) {
                System.arraycopy(samples[chan], headOutToSkip, temp[chan], 0, temp[chan].length);
            }
            curSink.writeSamples(temp);
            headOutToSkip = 0;
        }
        else {
            curSink.writeSamples(samples);
        }
    }

    /**
     * Forwards to the sink of the latest process call.
     */
    @Override public void close() {
        curSink.close();
    }
}
