/*
 * Runs a single-channel pull effect ahead of its consumer. A task factory, registered on the first
 * process call, keeps submitting SourceTasks that each fill one ring buffer through the effect and
 * queue it under their clock value. process takes the queued buffers in clock order and copies
 * them into the caller's array, so one buffer can span several calls. readSamples feeds the effect
 * from the upstream source, one task at a time, and ends production after a short read.
 * stopProcessing drops the queue, buffers and tasks built by startProcessing.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;

import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

/**
 * Adapts an {@link IPullEffect} to be used in a multi-thread context.
 * 
 * @see MtScPush
 * @see MtMcPush
 * @see MtMcPull
 * 
 */
public class MtScPull extends MtBase<IPullEffect> implements IPullEffect, ISingleChanAudioSource {

  /**
   * Read by pool threads and cleared by readSamples or stopProcessing, hence volatile.
   */
  volatile boolean active = false;

  /**
   * Limits the buffer allocation and the factory registration to the first process call of a run.
   */
  boolean started = false;
  private ISingleChanAudioSource source;
  private int length;
  private SourceTask[] taskSources;
  private float[][] buffers;
  private int taskIndex;
  /**
   * Output of each task keyed by its clock, bounded by the context's serial running max skew.
   */
  ClockedAsynchronousQueue<float[]> queue;

  /**
   * Incremented by submitNextTask on pool threads and read by process, hence atomic.
   */
  private AtomicLong producerClock = new AtomicLong();
  /**
   * Advanced only by process, one per buffer taken.
   */
  private long consumerClock;
  /**
   * Partly drained buffer and offset, kept across process calls.
   */
  private float[] curBuffer;
  private int srcIndex;

  @SuppressWarnings("synthetic-access")
  public MtScPull(final IPullEffect target, final MtContext context) {
    super(target, true, context);
    if (!context.isMultiCore()) {
      throw new IllegalStateException(
          "MtScPull not supported when only one CPU core is used");
    }
  }

  @Override
  public boolean canWriteFasterThanRead() {
    return getBaseTarget().canWriteFasterThanRead();
  }

  @Override
  public void startProcessing(final IProcessingInfo info) {
    super.startProcessing(info);
    // The queue bound comes from the context's serial running max skew.
    int capacity = this.mtContext.getSerialRunningMaxSkew();
    this.queue = new ClockedAsynchronousQueue<float[]>(capacity);
    this.curBuffer = null;
    this.srcIndex = 0;
    this.producerClock.set(0);
    this.consumerClock = 0;
    // -1 until known. A fixed chunk length from the effect wins; otherwise the first output length
    // is used.
    this.length = -1;
    if (getBaseTarget() instanceof IFixedChunkLength) {
      this.length = ((IFixedChunkLength) getBaseTarget()).getFixedChunkLength();
    }
    this.active = true;
    this.started = false;
    // Task and buffer ring sized one more than the input pool size.
    this.taskSources = new SourceTask[super.getInputPoolSize() + 1];
    for (int i = 0; i < this.taskSources.length; ++i) {
      this.taskSources[i] = new SourceTask();
    }
    this.taskIndex = 0;
  }

  @SuppressWarnings("synthetic-access")
  public int process(final ISingleChanAudioSource source, final float[] output) {
    this.source = source;

    if (!this.started && this.active) {
      this.started = true;
      // With no fixed length, a first output of 1024 samples makes every ring buffer 1024 long.
      if (this.length <= 0) {
        this.length = output.length;
      }
      this.buffers = new float[this.taskSources.length][this.length];
      // Keeps the pool supplied with SourceTasks while active. After that, it unregisters itself.
      this.threadPool.addTaskFactory(new Task() {
        @Override
        public void run() {
          if (MtScPull.this.active) {
            submitNextTask();
          } else {
            MtScPull.this.threadPool.removeSelfTaskFactory();
          }
        }
      });
    }

    int dstIndex;
    // Copies min(space left, samples left) per pass. For 256-sample chunks and a 600-sample
    // output, the passes give 256, 256 and 88, and the rest of the third buffer waits for the next
    // call.
    for (dstIndex = 0; dstIndex < output.length;) {
      if (this.curBuffer == null || this.srcIndex >= this.curBuffer.length) {
        // A drained buffer shorter than the chunk length ends the stream. The remaining handed-out
        // clocks are taken, each expected empty, before returning the partial count.
        if (this.curBuffer != null && this.curBuffer.length < this.length) {
          // source has ended
          float[] end;
          do {
            if (this.consumerClock >= this.producerClock.get()) {
              return dstIndex;
            }
            end = this.queue.take(this.consumerClock++);
            assert end.length == 0: "Buffer of length " + end.length + " received after EOF";
          } while (true);
        }
        // Taken by the clock value its SourceTask put it under, so tasks finishing out of order do
        // not reorder the stream.
        this.curBuffer = this.queue.take(this.consumerClock++);
        this.srcIndex = 0;
      }
      // amount is 0 only for an empty buffer, which just moves on to the next clock.
      int amount = Math.min(output.length - dstIndex, this.curBuffer.length - this.srcIndex);
      if (amount > 0) {
        System.arraycopy(this.curBuffer, this.srcIndex, output, dstIndex, amount);
      }
      this.srcIndex += amount;
      dstIndex += amount;
    }
    return dstIndex;
  }

  /**
   * Delegates to the source from the latest process call.
   */
  public AudioFormat getAudioFormat() {
    return this.source.getAudioFormat();
  }

  /**
   * Called from the factory task. It hands out the next producer clock with the current slot's
   * buffer, then advances the slot.
   */
  private void submitNextTask() {
    final SourceTask task = this.taskSources[this.taskIndex];
    float[] buffer = this.buffers[this.taskIndex];
    task.init(this.producerClock.getAndIncrement(), buffer);
    this.taskIndex = (this.taskIndex + 1) % this.taskSources.length;
    this.threadPool.submitAsync(task);
  }

  @Override
  public void stopProcessing() {
    // active is cleared first so pool threads stop producing before state is released.
    this.active = false;
    this.queue.dispose();
    super.stopProcessing();
    this.source = null;
    this.queue = null;
    this.curBuffer = null;
    this.taskSources = null;
    this.buffers = null;
  }

  /**
   * The effect's input, called inside tasks. The read serial section admits one reader at a time,
   * and after a short read every call returns 0.
   */
  public int readSamples(final float[] target) {
    this.readSection.enterSerialSection();
    try {
      if (!this.active) {
        return 0;
      }
      int result = this.source.readSamples(target);
      if (result < target.length) {
        this.active = false;
      }
      return result;
    } finally {
      this.readSection.leaveSerialSection();
    }
  }

  public void close() {
    this.source.close();
  }

  /**
   * Produces one queue entry per run, keyed by taskClock: a filled buffer or, after the end, an
   * empty one.
   */
  class SourceTask extends Task {

    private long taskClock;
    private float[] output;

    void init(long taskClock, float[] buffer) {
      this.taskClock = taskClock;
      this.output = buffer;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
      // Sections are activated with this task's clock before any of them is used.
      for (final ISerialSectionExt serialSection: MtScPull.this.serialSections) {
        serialSection.setActive(true);
        serialSection.setClock(this.taskClock);
      }
      if (MtScPull.this.active) {
        final IPullEffect plugin = MtScPull.super.getProcessingTarget(Thread.currentThread());
        int amount = plugin.process(MtScPull.this, this.output);
        // A short result becomes an exactly sized array, e.g. 100 of 1024 samples, which marks the
        // end for process.
        if (amount < this.output.length) {
          float[] tmp = this.output;
          this.output = new float[amount];
          System.arraycopy(tmp, 0, this.output, 0, amount);
        }
        MtScPull.this.queue.put(this.taskClock, this.output);
        MtScPull.this.framesCounter.addAndGet(amount);
      } else {
        // Every section but the writer is passed all the same, in the pool's order, so that every
        // task passes the sections in the same order.
        for (final ISerialSectionExt serialSection: MtScPull.this.serialSections) {
          if (serialSection != MtScPull.this.writeSection) {
            serialSection.sync();
          }
        }
        // Empty entries keep every handed-out clock filled, so process can drain them.
        MtScPull.this.queue.put(this.taskClock, new float[0]);
      }
      // Both branches pass the write section before the sections are deactivated.
      MtScPull.this.writeSection.sync();
      for (final ISerialSectionExt serialSection: MtScPull.this.serialSections) {
        serialSection.setActive(false);
      }
    }
  }
}
