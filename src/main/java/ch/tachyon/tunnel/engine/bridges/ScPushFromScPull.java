/*
 * Adapts a pull effect, which reads its input from a source, to the host's push model by running
 * the effect on its own pusher thread. process puts host samples into a FloatQueue and the pusher
 * pulls them through AudioSource.readSamples. Both threads meet on one monitor with wait/notify:
 * the host blocks while the queue is full, and the reader blocks while it holds too little. Effect
 * output goes through writeSamples, which drops the output latency before the sink of the latest
 * process call. A short last chunk, or stopProcessing, makes finishProcessing feed zeros until the
 * pusher thread ends.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Bridge effect plugin as Single Channel Push Effect to the host, from a Pull Effect,
 * driven by a dedicated pusher thread.
 */
public class ScPushFromScPull extends PluginToHostWrapper<IPullEffect> implements ISingleChanPushEffect, Runnable {

    private final ISingleChanAudioSource source = new AudioSource();

    /**
     * Guards queue, sink, pusher and both counters, which the host thread and the pusher thread
     * share.
     */
    private final Object lock = new Monitor("ScPushFromScPull");

    private int maxInputLength;
    private int outputLength;
    private int queueCapacity;
    private int headOutToSkip;
    private int tailInToPad;
    private FloatQueue queue;
    private ISingleChanAudioSink sink;
    private Thread pusher;
    /**
     * nbPushed counts real samples plus the tail zeros that cover the input latency, while
     * nbPolled counts everything read; their gap lets readSamples tell how much of a read is
     * padding beyond that.
     */
    private long nbPushed;
    private long nbPolled;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IPullEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);

        queue = null;
        sink = null;
        nbPushed = nbPolled = 0;
        // maxInputLength is asked for with the preferred length before any negotiation; a negative
        // preferred length is then negotiated with the host, and 8192 is used if it is still
        // negative.
        outputLength = getPreferredChunkLength();
        this.maxInputLength = info.getMaxChunkLength(outputLength);

        if (outputLength < 0)
            outputLength = info.negociateFixedChunkLength(outputLength);
        if (outputLength < 0)
            outputLength = 8192;

        // Example: maxInputLength 1024 and outputLength 4096 give a capacity of 5120 samples.
        this.queueCapacity = maxInputLength + Math.max(outputLength, maxInputLength); // Saves some eventual overflows

        this.headOutToSkip = super.getLatency(IoDirection.OUTPUT);
        this.tailInToPad = super.getLatency(IoDirection.INPUT);

        // A new pusher thread starts on each startProcessing and waits in run until the first
        // samples arrive.
        pusher = new Thread(this);
        pusher.setName(getName()+"-Pusher");
        pusher.start();
    }

    @Override
    public boolean canWriteFasterThanRead() {
        return processingTarget.canWriteFasterThanRead();
    }

    public void process(float[] samples, int length, ISingleChanAudioSink sink) {
        beginIfWorth();

        if (length > maxInputLength)
            throw new IllegalArgumentException("Host error: the given length is greater than the "
                    + "maximum length specified by the IProcessingInfo object passed to startProcessing()");

        assert super.isSane(samples, true);

        synchronized (lock) {
            // Created lazily on the first call after startProcessing, which reset it to null.
            if (queue == null) queue = new FloatQueue(queueCapacity);

            // Waits for the reader to free room; readSamples notifies after every pop.
            while (queue.getSize()+length > queueCapacity) {
                waitLock();
            }

            queue.pushArray(samples, length);
            this.sink = sink;
            nbPushed += length;
            lock.notify();
        }

        // A length shorter than the array marks the last chunk; finishProcessing then blocks until
        // the pusher thread has ended.
        if (length < samples.length) {
            // Last chunk received
            finishProcessing(sink);
        }
    }

    /**
     * Pushes blocks of zeros whenever they fit, until run sets pusher to null, and returns once the
     * thread has ended. Only the first tailInToPad of those zeros are counted in nbPushed, so any
     * further zeros show up as an excess in readSamples. The given sink takes the rest of the
     * output.
     */
    private void finishProcessing(ISingleChanAudioSink sink) {
        // Finish processing, must tail-pad
        float[] trans = new float[Math.min(maxInputLength, outputLength)];

        synchronized (lock) {
            // With nothing pushed yet, the queue is made here, which starts the pusher thread.
            if (queue == null) queue = new FloatQueue(queueCapacity);
            this.sink = sink;
            Thread thread = pusher;
            while (pusher != null) {
                if (queue.getSize()+trans.length <= queueCapacity) {
                    queue.pushArray(trans);
                    if (tailInToPad > 0) {
                        int padAmount = Math.min(trans.length, tailInToPad);
                        nbPushed += padAmount;
                        tailInToPad -= padAmount;
                    }
                    lock.notify();
                }
                else
                    waitLock();
            }
            // run clears pusher just before its thread ends.
            if (thread != null) ThreadUtils.join(thread, 0);
        }
    }

    @Override
    public void stopProcessing() {
        // If the pusher thread had nothing to do and was paused
        // we need to make it run (edge case)
        // do NOT use sink, set a null object. But handle it.
        ISingleChanAudioSink nullSink = new ISingleChanAudioSink() {
            public void writeSamples(float[] samples) { }
            public void close() { }
        };
        // Runs the same tail feeding so that a pusher thread still waiting for data can finish
        // even if the host never sent a short last chunk.
        finishProcessing(nullSink);

        super.stopProcessing();

        queue = null;
        sink = null;
        pusher = null;
    }

    // ############################# //
    // ########## Runnable
    // ############################# //

    public void run() {
        // Waits until process, or finishProcessing when nothing was pushed, has made the queue.
        synchronized (lock) {
            while (queue == null)
                waitLock();
        }

        int res;
        float[] out = new float[outputLength];
        // Loops while the effect fills the whole buffer; the first shorter result is still written
        // and then ends the thread.
        do {
            res = processingTarget.process(source, out);

            if (res == out.length) {
                writeSamples(sink, out);
            } else if (res > 0) {
                float[] incompleteOut = new float[res];
                System.arraycopy(out, 0, incompleteOut, 0, res);
                writeSamples(sink, incompleteOut);
            }
            // TODO: else error
        } while (res >= out.length);

        // finishProcessing may be waiting for pusher to become null, so it is woken here.
        synchronized (lock) {
            pusher = null;
            // We never know if there is a thread waiting for
            // us to move on, within finishProcessing()
            lock.notify();
        }
    }
    public void writeSamples(ISingleChanAudioSink sink, float[] data) {
        assert super.isSane(data, false);

        int amount = data.length;
        // Drops the first headOutToSkip output samples across calls and forwards only the part of
        // the buffer past that boundary.
        if (headOutToSkip >= data.length)
            headOutToSkip -= amount;
        else if (headOutToSkip > 0) {
            // We need to skip only a part of this buffer.
            float[] temp = new float[amount - headOutToSkip];
            System.arraycopy(data, headOutToSkip, temp, 0, temp.length);
            // And we don't need to skip anything anymore
            sink.writeSamples(temp);
            headOutToSkip = 0;
        }
        else
            sink.writeSamples(data);
    }

    class AudioSource implements ISingleChanAudioSource {
        public int readSamples(float[] target) {
            synchronized (lock) {
                int written = 0, remaining = target.length, len;

                while (remaining > 0) {
                    // Reads in pieces of at most maxInputLength and waits for each piece
                    // separately.
                    len = Math.min(maxInputLength, remaining);

                    while (queue.getSize() < len) { // To maximize the theoretical chance (in case of a small (lower than maxInputLenth) latency compensation)
                        waitLock();
                    }

                    queue.popArray(target, written, len);
                    nbPolled += len;
                    lock.notify();

                    remaining -= len;
                    written += len;
                }

                int result = target.length;
                // Example: with nbPushed at 10000, a 1024-sample read that brings nbPolled to
                // 10500 returns 524; once the counted samples are used up, reads return 0.
                if (nbPolled > nbPushed) { // More was polled than pushed (tail padding)
                    // Do not return negative value !
                    result = Math.max(0, result - (int) (nbPolled - nbPushed));
                }

                ScPushFromScPull.super.processed(result);
                return result;
            }
        }

        public AudioFormat getAudioFormat() {
            return ProcessingInfo.toAudioFormat(ScPushFromScPull.super.getHostInfo());
        }

        public void close() {
        }
    }

    /**
     * An interrupt is printed and ignored; every caller re-checks its condition in a loop, so an
     * early wake-up just waits again.
     */
    void waitLock() {
        try {
            lock.wait();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
