/*
 * Runs a single-channel push effect on pool threads, with optional history. process copies each
 * chunk into a ring buffer sized for the history. submitChunk then gives the buffer, a clock value
 * and the chunk's stream position to the next TaskSink. With a positive history size, each task
 * writes its chunk to the shared history buffer and reads back into its input at an offset of
 * minus the history size. It then crops that many leading samples from the effect's output before
 * forwarding. nbTasks lets the last chunk and stopProcessing wait for pending tasks; with
 * serialize set, tasks run inline.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Adapts an {@link IPushEffect} to be used in a multi-thread context.
 * 
 * @see MtScPull
 * @see MtMcPush
 * @see MtMcPull
 * 
 */
public class MtScPush extends MtBase<IPushEffect> implements IPushEffect {

  /**
   * Ring of input buffers, each sized by getNextBuffer.
   */
  private float[][] buffers;
  private int bufferIndex;
  private TaskSink[] taskSinks;
  private int taskIndex;
  /**
   * Sequence number per chunk, given to every serial section by its task.
   */
  private long clock;
  /**
   * Samples submitted so far in this run.
   */
  private long position;

  public MtScPush(final IPushEffect target, final MtContext context) {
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
    // One task per slot: one more than the input pool size.
    this.taskSinks = new TaskSink[super.getInputPoolSize() + 1];
    for (int i = 0; i < this.taskSinks.length; ++i) {
      this.taskSinks[i] = new TaskSink();
    }
    this.clock = 0;
    this.position = 0;
  }

  public void process(final float[] input0, final int length, final ISingleChanAudioSink sink) {
    if (this.buffers == null) {
      this.buffers = new float[getInputPoolSize() + 1][];
    }
    // The chunk's samples go at the start of the buffer; history is read into it later by the
    // task.
    float[] input = getNextBuffer(input0.length);
    assert input.length >= input0.length;
    System.arraycopy(input0, 0, input, 0, input0.length);
    // The effect processes length plus historySize samples and the first historySize are cropped.
    // For example, 512 samples with 64 of history gives a chunk length of 576 and a crop of 64.
    submitChunk(sink, input0.length, input, length < input0.length, length + this.historySize,
        this.historySize);
  }

  private float[] getNextBuffer(final int length) {
    float[] input = this.buffers[this.bufferIndex];
    // A fixed plugin size wins; otherwise 512 samples with 64 of history gives 576.
    int bufSize = this.pluginFixedSize > 0 ? this.pluginFixedSize : length + this.historySize;
    if (input == null || input.length != bufSize) {
      input = new float[bufSize];
      this.buffers[this.bufferIndex] = input;
    }
    this.bufferIndex = (this.bufferIndex + 1) % this.buffers.length;
    return input;
  }

  private void submitChunk(final ISingleChanAudioSink sink, final int baseInputLength,
      final float[] input, final boolean isLast, final int chunkLength, final int crop) {
    final TaskSink task = this.taskSinks[this.taskIndex];
    this.taskIndex = (this.taskIndex + 1) % this.taskSinks.length;
    // The chunk's stream position for the history buffer is the number of samples submitted
    // before it.
    task.init(baseInputLength, input, chunkLength, crop, this.clock++, this.position, sink);
    this.position += baseInputLength;
    // Inline runs are not counted, so waitCompletion does not wait for them.
    if (this.serialize) {
      task.run();
    } else {
      // Counted before submission, so the count cannot reach zero while this chunk is pending.
      started();
      this.threadPool.submitFragment(task);
      if (isLast) {
        waitCompletion();
      }
    }
  }

  /**
   * Submitted tasks not yet completed.
   */
  private AtomicInteger nbTasks = new AtomicInteger();
  private volatile Thread completionWaiter = null;

  void started() {
    this.nbTasks.incrementAndGet();
  }

  /**
   * Only the completion that brings the count to zero unparks the host.
   */
  void completed() {
    final int newValue = this.nbTasks.decrementAndGet();
    final Thread waiter = this.completionWaiter;
    if (newValue == 0 && waiter != null) {
      LockSupport.unpark(waiter);
    }
  }

  /**
   * The waiter is set before the check, so a completion in between still wakes it, and the loop
   * survives spurious returns from park.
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
    // Pending tasks finish before the base state is released.
    waitCompletion();
    super.stopProcessing();
    Arrays.fill(this.taskSinks, null);
  }

  /**
   * Collects the effect's writes and forwards them, cropped, while holding the write section.
   */
  class TaskSink extends Task implements ISingleChanAudioSink {

    private int baseInputLength;
    private float[] input;
    private int length;
    private long clock;
    private long position;
    /**
     * Leading output samples that belong to history and are dropped.
     */
    private int historySizeToCrop;
    private ISingleChanAudioSink sink;
    private final List<float[]> outputs = new ArrayList<float[]>();

    public TaskSink() {
    }

    public void init(final int baseInputLength, final float[] input, final int length,
        final int historySizeToCrop, final long clock, final long position,
        final ISingleChanAudioSink sink) {
      this.baseInputLength = baseInputLength;
      this.input = input;
      this.length = length;
      this.clock = clock;
      this.position = position;
      this.sink = sink;
      this.outputs.clear();
      this.historySizeToCrop = historySizeToCrop;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
      for (final ISerialSectionExt serialSection: MtScPush.this.serialSections) {
        serialSection.setActive(true);
        serialSection.setClock(this.clock);
      }
      // The chunk is written to history at its position. Syncing the history section comes before
      // reading back, at an offset of minus the crop, into the input.
      if (this.historySizeToCrop > 0) {
        MtScPush.this.historyBuffer.write(this.input, this.baseInputLength, this.position);
        MtScPush.this.historySection.sync();
        MtScPush.this.historyBuffer.read(-this.historySizeToCrop, this.input, this.position);
      }
      // Null only for inline runs, in which case the base target is used.
      IPushEffect plugin = MtScPush.super.getProcessingTarget(Thread.currentThread());
      if (plugin == null) {
        assert MtScPush.this.serialize;
        plugin = MtScPush.this.getBaseTarget();
      }
      // Should the plugin throw, what it wrote is still passed on in turn and the task still
      // counts as completed, so later chunks and the waiting host go on.
      try {
        plugin.process(this.input, this.length, this);
      } finally {
        MtScPush.this.writeSection.enterSerialSection();
        try {
          // Crops across output arrays. With 64 to crop and outputs of 40 and 536 samples, the
          // first is dropped, leaving 24 to crop, and the second yields its last 512.
          int toCrop = this.historySizeToCrop;
          for (float[] output: this.outputs) {
            if (toCrop > output.length) {
              toCrop -= output.length;
            } else if (toCrop > 0) {
              int croppedLength = output.length - toCrop;
              float[] cropped = new float[croppedLength];
              System.arraycopy(output, output.length - croppedLength, cropped, 0, croppedLength);
              this.sink.writeSamples(cropped);
              toCrop = 0;
            } else {
              this.sink.writeSamples(output);
            }
          }
          // Counted before the write section is left: from then on, the host may already be
          // reusing this task for a later chunk.
          MtScPush.this.framesCounter.addAndGet(this.length - this.historySizeToCrop);
        } finally {
          MtScPush.this.writeSection.leaveSerialSection();
        }
        // Completion is signalled after the write section is left.
        MtScPush.this.completed();
        for (final ISerialSectionExt serialSection: MtScPush.this.serialSections) {
          serialSection.setActive(false);
        }
      }
    }

    public void close() {
    }

    /**
     * The array itself is kept and forwarded only after process returns.
     */
    public void writeSamples(final float[] samples) {
      this.outputs.add(samples);
    }
  }
}
