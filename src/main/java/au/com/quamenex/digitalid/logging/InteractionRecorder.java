/*
 * Collects Interaction objects separately for each thread. A thread calls
 * enableCurrentThreadRecording, the interceptors call recordInteraction, and the thread reads
 * getInteractionLog before close resets it. The shared instance holds no state of its own; the
 * flag and the log live in static ThreadLocals.
 */
package au.com.quamenex.digitalid.logging;

public class InteractionRecorder implements AutoCloseable {

  private static final ThreadLocal<Boolean> isRecording = new ThreadLocal<>();
  private static final ThreadLocal<InteractionLog> interactionLog = new ThreadLocal<>();
  private static final InteractionRecorder singleton = new InteractionRecorder();

  private InteractionRecorder() {}

  public static InteractionRecorder getInstance() {
    return singleton;
  }

  public void enableCurrentThreadRecording() {
    interactionLog.set(new InteractionLog());
    isRecording.set(true);
  }

  @Override
  public void close() {
    // Swaps in a fresh empty log, so getInteractionLog must be read before close.
    interactionLog.set(new InteractionLog());
    isRecording.set(false);
  }

  public void recordInteraction(Interaction interaction) {
    // A flag that was never set is null, so threads that did not enable recording drop
    // interactions.
    if (Boolean.TRUE.equals(isRecording.get())) {
      interactionLog.get().addInteraction(interaction);
    }
  }

  public InteractionLog getInteractionLog() {
    // With no log set, this returns a new empty log that is not stored for the thread.
    return interactionLog.get() == null ? new InteractionLog() : interactionLog.get();
  }
}
