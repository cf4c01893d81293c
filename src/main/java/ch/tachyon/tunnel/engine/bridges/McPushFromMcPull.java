/*
 * Queues pushed multichannel samples and lets a pull effect consume them on its own thread, with
 * latency handled at both ends. The counters nbPushed and nbPolled separate real input from the
 * zero padding fed at the end of the stream. Once the real samples and the input-latency tail run
 * out, the source reports a short read to the effect, and the effect's short result ends the
 * thread. Output passes through writeSamples, which drops the leading output latency. process,
 * finishProcessing, the source and run coordinate through lock, each notify waking whichever side
 * is waiting for room or data.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Exposes an {@link IMultiChanPullEffect} as a push effect. Pushed samples
 * are queued, and a separate thread runs the pull effect, reading from the
 * queue and writing its output to the sink given to the last
 * {@link #process(float[][], int, IMultiChanAudioSink)} call.
 */
public class McPushFromMcPull
extends PluginToHostWrapper<IMultiChanPullEffect>
implements IPushEffect, Runnable {
    //////////////
    // Variables
    //////////////

    private final IMultiChanAudioSource      source   = new AudioSource();
    /**
     * Guards the queues, counters, sink and pusher, which are shared between the host thread and
     * the pusher thread.
     */
    private final Object              lock     = new Monitor(McPushFromMcPull.class.getSimpleName());

    private int                       nbChans;
    private int                       maxInputLength;
    private int                       outputLength;
    private int                       queueCapacity;
    private int                       headOutToSkip;
    private int                       tailInToPad;
    private FloatQueue[]              queues;
    private IMultiChanAudioSink             sink;
    private Thread                    pusher;
    /**
     * Counts the real samples queued, including the input-latency padding counted by
     * finishProcessing; nbPolled counts every sample read, zeros included.
     */
    private long                      nbPushed;
    private long                      nbPolled;


    ////////////////////////
    // Construction, init
    ////////////////////////

    @Override public void init(IPlugin baseTarget, IPlugin processingTarget,
            IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IMultiChanPullEffect) processingTarget,
                IPushEffect.class, mtContext, properties);
    }

    ////////
    // API
    ////////

    @Override public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        nbChans = info.getNumberOfChannels();
        queues = null;
        sink = null;
        nbPushed = 0; nbPolled = 0;
        // The pusher thread asks the pull effect for outputLength samples on each call.
        outputLength = getPreferredChunkLength();
        maxInputLength = info.getMaxChunkLength(outputLength);
        if (outputLength < 0) {
            // No preferred length: ask the host for a fixed one
            outputLength = info.negociateFixedChunkLength(outputLength);
        }
        if (outputLength < 0) {
            // No length could be negotiated: use a default one
            outputLength = 8192;
        }
        // Room for one full push plus the larger of the two lengths; e.g. maxInputLength 1024 and
        // outputLength 4096 give 5120. Pushes and source reads each move at most maxInputLength at
        // a time, so both waits can be met.
        queueCapacity = maxInputLength + Math.max(outputLength, maxInputLength);
        headOutToSkip = super.getLatency(IoDirection.OUTPUT);
        tailInToPad = super.getLatency(IoDirection.INPUT);
        // Started now; it waits in run until the first samples are pushed.
        pusher = new Thread(this);
        pusher.setName(getName() + "-Pusher");
        pusher.start();
    }

    @Override public boolean canWriteFasterThanRead() {
        return processingTarget.canWriteFasterThanRead();
    }

    @Override public void process(float[][] samples, int length, IMultiChanAudioSink sink) {
        beginIfWorth();
        if (length > maxInputLength) {
            throw new IllegalArgumentException(
                    "Host error: the given length is greater than the maximum length specified by" +
                    " the IProcessingInfo object passed to startProcessing()");
        }
        assert super.isSane(samples, true);
        synchronized(lock) {
            // The queues are created on the first call after startProcessing.
            makeQueues();
            // Blocks while the queue lacks room; wait releases lock so the reader can drain it.
            while (queues[0].getSize() + length > queueCapacity) {
                waitLock();
            }
            for (int chan = 0; chan < nbChans; ++chan) {
                queues[chan].pushArray(samples[chan], length);
            }
            // The pusher thread writes all its output to the sink of the latest call.
            this.sink = sink;
            nbPushed += length;
            // Wakes the pusher, whether it is waiting in run or in readSamples.
            lock.notify();
        }
        // A chunk shorter than its array ends the stream. finishProcessing returns only once the
        // pusher thread has ended, so the remaining output has reached the sink before process
        // returns.
        if (length < samples[0].length) {
            finishProcessing(sink);
        }
    }

    private void finishProcessing(IMultiChanAudioSink fallbackSink) {
        // Each zero block is at most maxInputLength long, so it fits the queue alongside a full
        // read.
        float[][] zero = new float[nbChans][Math.min(maxInputLength, outputLength)];
        synchronized(lock) {
            // With nothing pushed yet, the queues are made here, which starts the pusher thread.
            makeQueues();
            // The rest of the output goes to the given sink.
            sink = fallbackSink;
            Thread thread = pusher;
            while (pusher != null) {
                // Zero blocks keep being queued so the reader is never starved, but only the first
                // tailInToPad samples of them count as pushed. Example: with tailInToPad 300 and
                // 1024-sample blocks, the first block adds 300 to nbPushed and later blocks add
                // nothing.
                if (queues[0].getSize() + zero[0].length <= queueCapacity) {
                    for (int chan = 0; chan < nbChans; ++chan) {
                        queues[chan].pushArray(zero[chan]);
                    }
                    if (tailInToPad > 0) {
                        int padAmount = Math.min(zero[0].length, tailInToPad);
                        nbPushed += padAmount;
                        tailInToPad -= padAmount;
                    }
                    lock.notify();
                }
                else {
                    // The wait is also ended by the pusher finishing.
                    waitLock();
                }
            }
            // run clears pusher just before its thread ends.
            if (thread != null) {
                ThreadUtils.join(thread, 0);
            }
        }
    }

    @Override public void stopProcessing() {
        // Feed silence until the pusher thread has finished
        finishProcessing(new IMultiChanAudioSink() {
            @Override public void writeSamples(float[][] b) {}
            @Override public void close() {}
        });
        // finishProcessing returns only once the pusher thread has ended, so these fields are
        // cleared after it has stopped using them.
        super.stopProcessing();
        queues = null;
        sink = null;
        pusher = null;
    }

    ///////////////
    // Runnable
    ///////////////

    @Override public void run() {
        synchronized(lock) {
            // readSamples needs the queues, which process or finishProcessing makes.
            while (queues == null) {
                waitLock();
            }
        }
        float[][] buffer = new float[nbChans][outputLength];
        for (int count; true; ) {
            
            // Blocks inside readSamples until enough samples are queued.
            count = processingTarget.process(source, buffer);
            // A full buffer continues the loop; a short count is written out and ends it, because
            // that is how the pull effect signals the end of the stream.
            if (count == buffer[0].length) {
                writeSamples(sink, buffer);
            }
            else {
                if (count > 0) {
                    float[][] temp = new float[nbChans][count];
                    for (int chan = 0; chan < nbChans; ++chan) {
                        System.arraycopy(buffer[chan], 0, temp[chan], 0, count);
                    }
                    writeSamples(sink, temp);
                }
                if (count < buffer[0].length) {
                    break;
                }
            }
            
        }
        synchronized(lock) {
            // Lets finishProcessing return.
            pusher = null;
            lock.notify();
        }
    }
    
    public void writeSamples(IMultiChanAudioSink sink, float[][] samples) {
        assert super.isSane(samples, false);
        int amount = samples[0].length;
        // Drops the first headOutToSkip samples of the effect's output. Example: skip 100 with a
        // 4096-sample buffer writes only its last 3996 samples.
        if (headOutToSkip >= amount	) {
            headOutToSkip -= amount;
        }
        else if (headOutToSkip > 0) {
            float[][] temp = new float[nbChans][amount - headOutToSkip];
            for (int chan = 0; chan < nbChans; ++chan) {
                System.arraycopy(samples[chan], headOutToSkip, 
                        temp[chan], 0, temp[chan].length);
            }
            sink.writeSamples(temp);
            headOutToSkip = 0;
        }
        else {
            sink.writeSamples(samples);
        }
    }

    ////////////////
    // Source class
    ////////////////

    class AudioSource implements IMultiChanAudioSource {
        @Override public int readSamples(float[][] target) {
            synchronized(lock) {
                for (int offset = 0, remaining = target[0].length;
                remaining > 0;) {
                    // Reads in slices of at most maxInputLength, so each wait targets an amount
                    // the queue can hold however large target is.
                    int amount = Math.min(maxInputLength, remaining);
                    while (queues[0].getSize() < amount) {
                        waitLock();
                    }
                    for (int chan = 0; chan < nbChans; ++chan) {
                        queues[chan].popArray(target[chan], offset, amount);
                    }
                    nbPolled += amount;
                    lock.notify();
                    remaining -= amount;
                    offset += amount;
                }
                // Samples polled beyond those pushed are padding and are not reported
                int count = target[0].length;
                // Example: nbPushed 1000 and two 512-sample reads give nbPolled 1024, so the
                // second read reports 488 and later reads report 0.
                if (nbPolled > nbPushed) {
                    count = Math.max(0, count - (int) (nbPolled - nbPushed));
                }
                // Progress is reported only for real samples, not padding.
                McPushFromMcPull.super.processed(count);
                return count;
            }
        }

        @Override public AudioFormat getAudioFormat() {
            return ProcessingInfo.toAudioFormat(McPushFromMcPull.super.getHostInfo());
        }

        @Override public void close() {}
    }

    //////////////////////
    // Internal methods
    //////////////////////

    /**
     * Creates the queues unless they exist; callers hold lock.
     */
    private void makeQueues() {
        if (queues == null) {
            queues = new FloatQueue[nbChans];
            for (int chan = 0; chan < nbChans; ++chan) {
                queues[chan] = new FloatQueue(queueCapacity);
            }
        }
    }

    void waitLock() {
        // Interrupts are printed and ignored; callers loop on their condition and wait again.
        try {
            lock.wait();
        }
        catch(InterruptedException ex) { ex.printStackTrace(); }
    }
}
