/*
 * Adapts a multichannel push effect so that a host can pull from it. The first process call
 * creates one bounded queue per channel and wakes a separate puller thread. That thread reads the
 * host's source in inputLength chunks, pads the end of the stream with zeros for the input
 * latency, and pushes each chunk through the effect. The effect's output arrives in the inner
 * sink, which drops the first headOutToSkip samples and queues the rest. Meanwhile process blocks
 * until enough samples are queued or the thread has ended. All queue access, and the source and
 * puller fields, are guarded by lock, with notify waking whichever side is waiting.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.util.Arrays;
import java.util.Properties;

public class McPullFromMcPush
extends PluginToHostWrapper<IMultiChanPushEffect>
implements IPullEffect, Runnable {
    //////////////
    // Variables
    //////////////

    private final IMultiChanAudioSink sink = new AudioSink();
    private int                       inputLength;
    private int                       maxBlockLength;
    private int                       queueCapacity;
    private int                       nbChans;
    private int                       headOutToSkip;
    private int                       tailInToPad;
    private FloatQueue[]              queues;
    private final Object              lock = new Monitor(McPullFromMcPush.class.getSimpleName());
    private IMultiChanAudioSource     source;
    /**
     * Cleared when the puller thread is done or asked to stop; pullerThread keeps the thread so
     * that stopProcessing can wait for its end.
     */
    private Thread                    puller;
    private Thread                    pullerThread;

    ////////////////////////
    // Construction, init
    ////////////////////////

    @Override public void init(IPlugin baseTarget, IPlugin processingTarget,
            IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IMultiChanPushEffect) processingTarget,
                IPullEffect.class, mtContext, properties);
    }

    ////////
    // API
    ////////

    @Override public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        nbChans = info.getNumberOfChannels();
        queues = null;
        source = null;
        inputLength = getActualChunkLength();
        maxBlockLength = getActualMaxChunkLength(info);
        // The capacity is larger than maxBlockLength, which is the longest sink slice and the
        // longest process request. So a slice can always fit once process drains the queue, and
        // process never waits for more than the queue can hold.
        queueCapacity = inputLength + maxBlockLength;
        // This many leading output samples from the effect are dropped in the sink, so that output
        // lines up with input.
        headOutToSkip = super.getLatency(IoDirection.OUTPUT);
        tailInToPad = super.getLatency(IoDirection.INPUT);
        // The thread starts now but blocks in run until the first process call creates the queues.
        puller = new Thread(this);
        puller.setName(getName() + "-Puller");
        pullerThread = puller;
        puller.start();
    }

    @Override public boolean canWriteFasterThanRead() {
        return processingTarget.canWriteFasterThanRead();
    }

    @Override public int process(IMultiChanAudioSource source,
            float[][] output) {
        beginIfWorth();
        // The queue capacity is derived from maxBlockLength, so a longer request is rejected
        // instead of waiting for more than the queue can hold.
        if (output[0].length > maxBlockLength) {
            throw new IllegalArgumentException(
                    "Host error: the given length is greater than the maximum length specified by" +
                    " the IProcessingInfo object passed to startProcessing()");
        }
        int amount;
        synchronized(lock) {
            // This is stored on every call, and the puller reads the field for each chunk, so it
            // always reads from the most recently given source.
            this.source = source;
            // The first call after startProcessing creates the queues; notify wakes the puller
            // waiting in run.
            if (queues == null) {
                queues = new FloatQueue[nbChans];
                for (int chan = 0; chan < nbChans; ++chan) {
                    queues[chan] = new FloatQueue(queueCapacity);
                }
                lock.notify();
            }
            // The loop also ends when the puller clears itself, so the last partial output can be
            // returned.
            while (queues[0].getSize() < output[0].length &&
                    puller != null) {
                waitLock();
            }
            // While the puller runs, the full request is met. Once it has ended, fewer samples
            // (possibly 0) are returned, which marks the end of the stream; e.g. with 100 left and
            // 256 requested, the call returns 100.
            amount = puller != null ?
                    output[0].length :
                        Math.min(output[0].length, queues[0].getSize());
            if (amount > 0) {
                for (int chan = 0; chan < nbChans; ++chan) {
                    queues[chan].popArray(output[chan], 0, amount);
                }
                // Wakes a sink push that is waiting for room.
                lock.notify();
            }
        }
        return amount;
    }

    @Override public void stopProcessing() {
        synchronized(lock) {
            // Clearing puller also tells a puller thread that still runs to stop.
            puller = null;
            lock.notify();
        }
        ThreadUtils.join(pullerThread, 0);
        super.stopProcessing();
        queues = null;
        source = null;
    }

    ///////////////
    // Runnable
    ///////////////

    @Override public void run() {
        synchronized(lock) {
            // Waits for the first process call, which sets source and creates the queues, or for
            // stopProcessing.
            while (queues == null) {
                if (puller == null) {
                    return;
                }
                waitLock();
            }
        }
        assert source != null;
        // eof means the source gave a short read and is not read again; lastBuffer means this
        // chunk is the last one passed to the effect.
        boolean eof = false, lastBuffer = false;
        float[][] buffer = new float[nbChans][inputLength];
        while (!lastBuffer) {
            synchronized(lock) {
                // After stopProcessing, the source is not read any more.
                if (puller == null) {
                    break;
                }
            }
            int amount = eof ?
                    0 :
                        source.readSamples(buffer);
            float[][] input = wrapInput(buffer);
            // A short read means the end of the stream, and the remaining input latency is then
            // covered with zeros. Example: tailInToPad 300, chunk 256, read 100: 156 zeros are
            // added, leaving 144. The next pass adds 144 more and, being short, is the last.
            if (amount < buffer[0].length) {
                eof = true;
                if (tailInToPad > 0) {
                    int padAmount = Math.min(
                            tailInToPad, buffer[0].length - amount);
                    tailInToPad -= padAmount;
                    for (int chan = 0; chan < nbChans; ++chan) {
                        Arrays.fill(input[chan], amount, buffer[chan].length, 0);
                    }
                    amount += padAmount;
                    if (amount < buffer[0].length) {
                        lastBuffer = true;
                    }
                }
                else {
                    lastBuffer = true;
                }
            }
            // The effect may write any number of samples to sink during this call, and the sink
            // blocks while the queues are full.
            processingTarget.process(input, amount, sink);
            super.processed(amount);
        }
        // Marks the end, so process stops waiting and returns what remains.
        synchronized(lock) {
            puller = null;
            lock.notify();
        }
    }

    ////////////////
    // Sink class
    ////////////////

    class AudioSink implements IMultiChanAudioSink {
        @Override public void writeSamples(float[][] samples) {
            assert isSane(samples, false);
            for (int offset = 0; offset < samples[0].length;) {
                int amount = Math.min(samples[0].length - offset, maxBlockLength);
                synchronized(lock) {
                    // Drops the output latency: a slice wholly inside the skip count is discarded.
                    // Example: skip 100 with a 256-sample slice pushes only its last 156 samples.
                    if (headOutToSkip >= amount) {
                        headOutToSkip -= amount;
                    }
                    else if (headOutToSkip > 0) {
                        float[][] temp = new float[nbChans][amount - headOutToSkip];
                        for (int chan = 0; chan < nbChans; ++chan) {
                            System.arraycopy(samples[chan], offset + headOutToSkip,
                                    temp[chan], 0, temp[0].length);
                        }
                        push(temp, 0, temp[0].length);
                        headOutToSkip = 0;
                    }
                    else {
                        push(samples, offset, amount);
                    }
                    // Wakes process if it is waiting for samples.
                    lock.notify();
                    offset += amount;
                }
            }
        }

        private void push(float[][] data, int offset, int length) {
            // Blocks while the queue lacks room; wait releases lock so that process can pop. After
            // stopProcessing, the output is dropped.
            while (puller != null && queues[0].getSize()+length > queueCapacity) {
                waitLock();
            }
            for (int chan = 0; puller != null && chan < nbChans; ++chan) {
                queues[chan].pushArray(data[chan], offset, length);
            }
        }

        @Override public void close() {}
    }

    //////////////////////
    // Internal methods
    //////////////////////

    void waitLock() {
        // An interrupt is printed and ignored; every caller loops on its condition and simply
        // waits again.
        try {
            lock.wait();
        }
        catch(InterruptedException ex) { ex.printStackTrace(); }
    }
}
