/*
 * Runs a multi-channel push effect on pool threads. process copies each incoming chunk into a ring
 * buffer and hands it, with a sequential clock value, to the next TaskSink of a ring. Each task
 * runs the effect, collects what it writes, then forwards that output to the real sink inside the
 * write serial section. nbTasks counts submitted tasks not yet completed, so the last chunk and
 * stopProcessing block the host until they finish. With serialize set, each task runs on the
 * calling thread instead.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Adapts an {@link IMultiChanPushEffect} to be used in a multi-thread context.
 * 
 * @see MtScPush
 * @see MtScPull
 * @see MtMcPull
 * 
 */
public class MtMcPush extends MtBase<IMultiChanPushEffect> implements IMultiChanPushEffect {

  /**
   * Input copies, allocated on the first process call and reused per slot while channel count and
   * sample count stay the same.
   */
  private float[][][] buffers;
  private int bufferIndex;
  private TaskSink[] taskSinks;
  private int taskIndex;
  /**
   * Sequence number of each chunk, which its task gives to every serial section.
   */
  private long clock;

  public MtMcPush(final IMultiChanPushEffect target, final MtContext context) {
    super(target, false, context);
  }

  @Override
  public boolean canWriteFasterThanRead() {
    return getBaseTarget().canWriteFasterThanRead();
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public void startProcessing(final IProcessingInfo info) {
    super.startProcessing(info);
    this.buffers = null;
    // One task per slot: one more than the input pool size, cycled by submitChunk.
    this.taskSinks = new TaskSink[super.getInputPoolSize() + 1];
    for (int i = 0; i < this.taskSinks.length; ++i) {
      this.taskSinks[i] = new TaskSink();
    }
    this.clock = 0;
  }

  public void process(final float[][] input0, final int length, final IMultiChanAudioSink sink) {
    final int nbChans = input0.length;
    // The sample count is taken from the first channel, so all channels must be at least that
    // long.
    final int nbSamples = input0[0].length;
    if (this.buffers == null) {
      this.buffers = new float[getInputPoolSize() + 1][][];
    }
    // Copied because the task may run after this method returns.
    float[][] input = getNextBuffer(nbChans, nbSamples);
    for (int c = 0; c < nbChans; ++c) {
      System.arraycopy(input0[c], 0, input[c], 0, nbSamples);
    }
    // A length below the array size marks the final chunk, e.g. 200 valid samples in a 512 array;
    // the host then waits for every pending task.
    submitChunk(sink, input, length < nbSamples, length);
  }

  private float[][] getNextBuffer(final int nbChans, final int nbSamples) {
    float[][] input = this.buffers[this.bufferIndex];
    // A slot is reallocated only when the shape changes, e.g. 2 x 512 replaced by 2 x 256.
    if (input == null || input.length != nbChans || input[0].length != nbSamples) {
      input = new float[nbChans][nbSamples];
      this.buffers[this.bufferIndex] = input;
    }
    this.bufferIndex = (this.bufferIndex + 1) % this.buffers.length;
    return input;
  }

  private void submitChunk(final IMultiChanAudioSink sink, float[][] input, final boolean isLast,
      final int chunkLength) {
    final TaskSink task = this.taskSinks[this.taskIndex];
    this.taskIndex = (this.taskIndex + 1) % this.taskSinks.length;
    task.init(input, chunkLength, this.clock++, sink);
    // Inline runs are never counted, so waitCompletion returns at once for them.
    if (this.serialize) {
      task.run();
    } else {
      // Counted before submission, so a fast completion cannot bring the count to zero while this
      // chunk is still pending.
      started();
      this.threadPool.submitFragment(task);
      if (isLast) {
        waitCompletion();
      }
    }
  }

  /**
   * Tasks submitted to the pool but not yet completed.
   */
  private AtomicInteger nbTasks = new AtomicInteger();
  /**
   * Host thread blocked in waitCompletion, or null.
   */
  private volatile Thread completionWaiter = null;

  void started() {
    this.nbTasks.incrementAndGet();
  }

  /**
   * Only the decrement that reaches zero wakes the waiting host.
   */
  void completed() {
    final int newValue = this.nbTasks.decrementAndGet();
    final Thread waiter = this.completionWaiter;
    if (newValue == 0 && waiter != null) {
      LockSupport.unpark(waiter);
    }
  }

  /**
   * The waiter is published before the count is checked, so a task that completes in between still
   * unparks it. The loop re-checks because park can return without an unpark.
   */
  private void waitCompletion() {
    this.completionWaiter = Thread.currentThread();
    while (this.nbTasks.get() > 0) {
      LockSupport.park();
    }
    this.completionWaiter = null;
  }

  @Override
  public void stopProcessing() {
    // Waits for pending tasks before the base state they use is torn down.
    waitCompletion();
    super.stopProcessing();
    Arrays.fill(this.taskSinks, null);
  }

  /**
   * Acts as the effect's sink. It keeps what the effect writes and forwards it only while holding
   * the write section.
   */
  class TaskSink extends Task implements IMultiChanAudioSink {

    private float[][] input;
    private int length;
    private long clock;
    private IMultiChanAudioSink sink;
    private final List<float[][]> outputs = new ArrayList<float[][]>();

    public TaskSink() {
    }

    public void init(final float[][] input, final int length, final long clock,
        final IMultiChanAudioSink sink) {
      this.input = input;
      this.length = length;
      this.clock = clock;
      this.sink = sink;
      // Cleared on each reuse, so no output from an earlier chunk is forwarded again.
      this.outputs.clear();
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
      for (final ISerialSectionExt serialSection: MtMcPush.this.serialSections) {
        serialSection.setActive(true);
        serialSection.setClock(this.clock);
      }
      // Null only when tasks run inline, in which case the base target is used.
      IMultiChanPushEffect plugin = MtMcPush.super.getProcessingTarget(Thread.currentThread());
      if (plugin == null) {
        assert MtMcPush.this.serialize;
        plugin = MtMcPush.this.getBaseTarget();
      }
      // Should the plugin throw, what it wrote is still passed on in turn and the task still
      // counts as completed, so later chunks and the waiting host go on.
      try {
        plugin.process(this.input, this.length, this);
      } finally {
        MtMcPush.this.writeSection.enterSerialSection();
        try {
          for (float[][] output: this.outputs) {
            this.sink.writeSamples(output);
          }
          // Counted before the write section is left: from then on, the host may already be
          // reusing this task for a later chunk.
          MtMcPush.this.framesCounter.addAndGet(this.length);
        } finally {
          MtMcPush.this.writeSection.leaveSerialSection();
        }
        // The count drops only after the write section is left, so the host resumes after this
        // chunk's output is forwarded.
        MtMcPush.this.completed();
        for (final ISerialSectionExt serialSection: MtMcPush.this.serialSections) {
          serialSection.setActive(false);
        }
      }
    }

    public void close() {
    }

    /**
     * Keeps the array itself and forwards it after process returns. The effect must not refill an
     * array it already wrote during the same call.
     */
    public void writeSamples(final float[][] samples) {
      this.outputs.add(samples);
    }
  }
}
