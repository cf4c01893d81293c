package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * Single-channel push effect plugin to single-channel pull host wrapper. Takes care of chunk size, latencies, and
 * (mandatory) multithreading. Rebufferization is not needed here.
 */
public class ScPullFromScPush extends PluginToHostWrapper<IPushEffect> implements
	ISingleChanPullEffect, Runnable {

    private final ISingleChanAudioSink sink = new AudioSink();

    private int inputLength, maxBlockLength, queueCapacity, headOutToSkip, tailInToPad;

    private FloatQueue queue;

    private final Object lock = new Monitor("ScPullFromScPush");

    // should be accessed only when synchronized on lock:
    private ISingleChanAudioSource source;

    // should be accessed only when synchronized on lock; cleared when the puller thread is done or
    // asked to stop:
    private Thread puller;

    // the puller thread, kept so that stopProcessing can wait for its end:
    private Thread pullerThread;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget,
	    IMtContext mtContext, Properties properties) {
	super.init(baseTarget, (IPushEffect) processingTarget,
		ISingleChanPullEffect.class, mtContext, properties);
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
	super.startProcessing(info);

	queue = null;
	source = null;

	inputLength = getActualChunkLength();
	maxBlockLength = getActualMaxChunkLength(info);

	// Room for one full input chunk plus one host block, so the pusher can fill while the host
	// still holds a block's worth.
	queueCapacity = inputLength + maxBlockLength;

	headOutToSkip = super.getLatency(IoDirection.OUTPUT);
	tailInToPad = super.getLatency(IoDirection.INPUT);

	// A push plugin cannot be driven from a pull call, so a separate thread reads input and pushes
	// it through the plugin into the queue.
	puller = new Thread(this);
	puller.setName(getName() + "-Puller");
	pullerThread = puller;
	puller.start();
    }

    @Override
    public boolean canWriteFasterThanRead() {
	return processingTarget.canWriteFasterThanRead();
    }

    @Override
    public int process(ISingleChanAudioSource source, float[] output) {
	beginIfWorth();

	if (output.length > maxBlockLength) {
	    throw new IllegalArgumentException(
		    "Host error: the given length is greater than the maximum length specified by the IProcessingInfo object passed to startProcessing()");
	}

	final int amount;
	synchronized (lock) {
	    this.source = source;

	    // Queue creation is lazy and is the signal that wakes the puller, since the source is only
	    // known at the first process() call.
	    if (this.queue == null) {
		this.queue = new FloatQueue(this.queueCapacity);
		lock.notify();
	    }

	    // wait for at least one output, or end of input
	    while (this.queue.getSize() < output.length && puller != null) {
		waitLock();
	    }

	    // While the puller runs, the wait above guarantees a full block; after it ends, the output
	    // may be short.
	    amount = puller != null ? output.length : Math.min(output.length, this.queue
		    .getSize());
	    if (amount > 0) {
		queue.popArray(output, 0, amount);
		lock.notify();
	    }
	    return amount;
	}
    }

    @Override
    public void stopProcessing() {
	synchronized (lock) {
	    // Clearing puller also tells a puller thread that still runs to stop.
	    puller = null;
	    lock.notify();
	}
	ThreadUtils.join(pullerThread, 0);
	super.stopProcessing();

	queue = null;
	source = null;
    }

    @Override
    public void run() {
	synchronized (lock) {
	    // Wait until the first process() call supplies a source and queue, or until stopProcessing.
	    while (queue == null) {
		if (puller == null) {
		    return;
		}
		waitLock();
	    }
	}

	assert source != null;

	boolean eof = false;
	boolean lastBuffer = false;

	float[] buffer = new float[inputLength];

	while (!lastBuffer) {
	    synchronized (lock) {
		// After stopProcessing, the source is not read any more.
		if (puller == null) {
		    break;
		}
	    }
	    // After end of input, further iterations read nothing and only emit padding.
	    int amount = eof ? 0 : source.readSamples(buffer);
	    float[] input = wrapInput(buffer);
	    if (amount < buffer.length) {
		eof = true;
		if (tailInToPad > 0) {
		    final int padAmount = Math.min(tailInToPad, buffer.length - amount);
		    tailInToPad -= padAmount;
		    Arrays.fill(input, amount, buffer.length, 0);
		    amount += padAmount;
		    // A partial chunk after padding is the plugin's final call and ends the loop.
		    if (amount < buffer.length) {
			lastBuffer = true;
		    }
		} else {
		    lastBuffer = true;
		}
	    }
	    processingTarget.process(input, amount, sink);
	    super.processed(amount);
	}

	synchronized (lock) {
	    // Clearing puller tells process() that no more data will come.
	    puller = null;
	    lock.notify();
	}
    }

    // can be invoked only from the puller thread
    class AudioSink implements ISingleChanAudioSink {
	public void writeSamples(float[] samples) {

	    assert isSane(samples, false);

	    for (int offset = 0; offset < samples.length;) {
		// Pieces are capped at maxBlockLength so each push fits in the queue, whose capacity is at
		// least one block.
		final int amount = Math.min(samples.length - offset, maxBlockLength);

		synchronized (lock) {

		    if (headOutToSkip >= amount) {
			headOutToSkip -= amount;

		    } else if (headOutToSkip > 0) {
			// TODO should avoid this buffer copy
			float[] head = new float[amount - headOutToSkip];
			System.arraycopy(samples, offset + headOutToSkip, head, 0, head.length);
			push(head, 0, head.length);
			headOutToSkip = 0;

		    } else {
			push(samples, offset, amount);
		    }

		    lock.notify();
		    offset += amount;
		}
	    }
	}

	private void push(float[] data, int offset, int length) {
	    // Blocks while holding the lock inside wait(), which releases it so process() can drain
	    // the queue. After stopProcessing, the output is dropped.
	    while (puller != null && queue.getSize() + length > queueCapacity) {
		waitLock();
	    }
	    if (puller != null) {
		queue.pushArray(data, offset, length);
	    }
	}

	public void close() {
	}
    }

    void waitLock() {
	try {
	    // Interrupts are only printed; the caller's loop checks its condition again and waits once
	    // more.
	    lock.wait();
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }
}
