/*
 * Runs a multi-channel pull effect ahead of its consumer on pool threads. The first process call
 * of a run registers a task factory that keeps submitting SourceTasks. Each task runs the effect
 * into one buffer of a ring and puts the result in a queue under its own producer clock value.
 * process then takes those buffers by consumer clock and copies them into the caller's output
 * across chunk boundaries. The effect pulls its input through readSamples, which reads the
 * upstream source and clears active after a short read; startProcessing must run before process.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;

import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

/**
 * Adapts an {@link IMultiChanPullEffect} to be used in a multi-thread context.
 * 
 * @see MtScPull
 * @see MtScPush
 * @see MtMcPush
 * 
 */
public class MtMcPull extends MtBase<IMultiChanPullEffect> implements
    IMultiChanPullEffect, IMultiChanAudioSource {

  /**
   * Cleared by readSamples after a short upstream read, or by stopProcessing. Tasks and the task
   * factory read it on pool threads, hence volatile.
   */
  volatile boolean active = false;

  /**
   * Makes the first process call of a run the only one that allocates buffers and registers the
   * task factory.
   */
  boolean started = false;
  private IMultiChanAudioSource source;
  private int nbChans;
  private int length;
  private SourceTask[] taskSources;
  private float[][][] buffers;
  private int taskIndex;
  /**
   * Holds each task's output keyed by that task's clock. Its capacity is the context's serial
   * running max skew.
   */
  ClockedAsynchronousQueue<float[][]> queue;

  /**
   * Next clock value to hand a task. It is atomic because submitNextTask increments it on pool
   * threads while process compares it with consumerClock.
   */
  private AtomicLong producerClock = new AtomicLong();
  /**
   * Clock of the next buffer process takes; only process changes it.
   */
  private long consumerClock;
  /**
   * Buffer being drained and the read offset within it. Both persist across process calls, so one
   * buffer can feed several outputs.
   */
  private float[][] curBuffer;
  private int srcIndex;

  @SuppressWarnings("synthetic-access")
  public MtMcPull(IMultiChanPullEffect target, MtContext mtContext) {
    super(target, true, mtContext);
    if (!mtContext.isMultiCore()) {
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
    int capacity = this.mtContext.getSerialRunningMaxSkew();
    this.queue = new ClockedAsynchronousQueue<float[][]>(capacity);
    this.curBuffer = null;
    this.srcIndex = 0;
    this.producerClock.set(0);
    this.consumerClock = 0;
    // -1 means not yet known. Unless the effect declares a fixed chunk length, the first process
    // call fills it from the output array.
    this.length = -1;
    this.nbChans = -1;
    if (getBaseTarget() instanceof IFixedChunkLength) {
      this.length = ((IFixedChunkLength) getBaseTarget()).getFixedChunkLength();
    }
    this.active = true;
    this.started = false;
    // The ring has one task, and later one buffer, per slot: one more than the input pool size.
    // submitNextTask cycles through the slots.
    this.taskSources = new SourceTask[super.getInputPoolSize() + 1];
    for (int i = 0; i < this.taskSources.length; ++i) {
      this.taskSources[i] = new SourceTask();
    }
    this.taskIndex = 0;
  }

  @SuppressWarnings("synthetic-access")
  public int process(IMultiChanAudioSource source, float[][] output) {
    this.source = source;

    if (!this.started && this.active) {
      this.started = true;
      // Shape comes from the first output unless already known: a 2 x 512 output gives one 2 x 512
      // buffer per slot.
      if (this.nbChans <= 0) {
        this.nbChans = output.length;
      }
      if (this.length <= 0) {
        this.length = output[0].length;
      }
      this.buffers = new float[this.taskSources.length][this.nbChans][this.length];
      // Each run of this factory task either submits the next SourceTask or, once active is
      // cleared, unregisters the factory so production stops.
      this.threadPool.addTaskFactory(new Task() {
        @Override
        public void run() {
          if (MtMcPull.this.active) {
            submitNextTask();
          } else {
            MtMcPull.this.threadPool.removeSelfTaskFactory();
          }
        }
      });
    }

    int dstIndex;
    // Example with 512-sample chunks and a 1000-sample output: the first buffer gives 512 and the
    // second gives 488. The last 24 stay in curBuffer for the next call.
    for (dstIndex = 0; dstIndex < output[0].length;) {
      if (this.curBuffer == null || this.srcIndex >= this.curBuffer[0].length) {
        // A fully drained buffer shorter than the chunk length marks the end. Every clock already
        // handed out is then taken, so each is expected to hold an empty buffer, and the count
        // copied so far is returned.
        if (this.curBuffer != null && this.curBuffer[0].length < this.length) {
          // source has ended
          float[][] end;
          do {
            if (this.consumerClock >= this.producerClock.get()) {
              return dstIndex;
            }
            end = this.queue.take(this.consumerClock++);
            assert end[0].length == 0: "Buffer of length " + end[0].length + " received after EOF";
          } while (true);
        }

        // Taken by clock value, which matches the taskClock each SourceTask put under.
        this.curBuffer = this.queue.take(this.consumerClock++);
        this.srcIndex = 0;
      }

      int amount = Math.min(output[0].length - dstIndex, this.curBuffer[0].length - this.srcIndex);
      if (amount > 0) {
        for (int i = 0; i < this.nbChans; ++i) {
          System.arraycopy(this.curBuffer[i], this.srcIndex, output[i], dstIndex, amount);
        }
      }
      this.srcIndex += amount;
      dstIndex += amount;
    }
    return dstIndex;
  }

  /**
   * Delegates to the source from the latest process call; it is null before the first call and
   * after stopProcessing.
   */
  public AudioFormat getAudioFormat() {
    return this.source.getAudioFormat();
  }

  /**
   * Runs from the task factory. It pairs the current slot's task with that slot's buffer and the
   * next producer clock value, then advances the slot modulo the ring size.
   */
  private void submitNextTask() {
    final SourceTask task = this.taskSources[this.taskIndex];
    float[][] buffer = this.buffers[this.taskIndex];
    task.init(this.producerClock.getAndIncrement(), buffer);
    this.taskIndex = (this.taskIndex + 1) % this.taskSources.length;
    this.threadPool.submitAsync(task);
  }

  @Override
  public void stopProcessing() {
    // active is cleared before anything is released, so the factory and tasks still running see
    // the end.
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
   * Called by the effect inside tasks. The read serial section lets one task at a time reach the
   * upstream source. After a short read, calls return 0 without touching the source.
   */
  public int readSamples(float[][] target) {
    this.readSection.enterSerialSection();
    try {
      if (!this.active) {
        return 0;
      }
      int result = this.source.readSamples(target);
      if (result < target[0].length) {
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
   * One chunk of production. It puts a single queue entry under its clock: the effect's output, or
   * an empty buffer once the source has ended.
   */
  class SourceTask extends Task {

    private long taskClock;
    private float[][] output;

    void init(long taskClock, float[][] buffer) {
      this.taskClock = taskClock;
      this.output = buffer;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
      // Every serial section is activated and given this task's clock before the effect runs.
      for (final ISerialSectionExt serialSection: MtMcPull.this.serialSections) {
        serialSection.setActive(true);
        serialSection.setClock(this.taskClock);
      }
      if (MtMcPull.this.active) {
        final IMultiChanPullEffect plugin =
            MtMcPull.super.getProcessingTarget(Thread.currentThread());
        int amount = plugin.process(MtMcPull.this, this.output);
        // A short result is copied into an exactly sized array, which process reads as the end.
        // The ring buffer itself is left in place: 300 of 512 samples gives a 2 x 300 array.
        if (amount < this.output[0].length) {
          float[][] tmp = this.output;
          this.output = new float[MtMcPull.this.nbChans][amount];
          for (int i = 0; i < MtMcPull.this.nbChans; ++i) {
            System.arraycopy(tmp[i], 0, this.output[i], 0, amount);
          }
        }
        MtMcPull.this.queue.put(this.taskClock, this.output);
        MtMcPull.this.framesCounter.addAndGet(amount);
      } else {
        // Every section but the writer is passed all the same, in the pool's order, so that every
        // task passes the sections in the same order.
        for (final ISerialSectionExt serialSection: MtMcPull.this.serialSections) {
          if (serialSection != MtMcPull.this.writeSection) {
            serialSection.sync();
          }
        }
        // These empty buffers are what process drains after the end.
        MtMcPull.this.queue.put(this.taskClock, new float[MtMcPull.this.nbChans][0]);
      }
      // Both branches pass the write section, so every clock goes through it.
      MtMcPull.this.writeSection.sync();
      for (final ISerialSectionExt serialSection: MtMcPull.this.serialSections) {
        serialSection.setActive(false);
      }
    }
  }
}
