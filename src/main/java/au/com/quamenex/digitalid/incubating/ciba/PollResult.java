package au.com.quamenex.digitalid.incubating.ciba;

import java.time.Instant;

/**
 * The outcome of one poll of the CIBA token endpoint; the caller switches on the subtype.
 */
public abstract class PollResult<T> {

  private PollResult() {}

  /**
   * The person approved: the checked tokens.
   */
  public static final class Success<T> extends PollResult<T> {
    private final T value;

    public Success(T value) {
      this.value = value;
    }

    public T getValue() {
      return value;
    }
  }

  /**
   * The person has not answered yet; poll again after the current interval.
   */
  public static final class InProgress<T> extends PollResult<T> {
    private final String message;

    public InProgress(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * The server asked for slower polling; poll again after the new interval.
   */
  public static final class SlowDown<T> extends PollResult<T> {
    private final int newInterval;

    public SlowDown(int newInterval) {
      this.newInterval = newInterval;
    }

    public int getNewInterval() {
      return newInterval;
    }
  }

  /**
   * The person, or the server on their behalf, refused.
   */
  public static final class Declined<T> extends PollResult<T> {
  }

  /**
   * The server is unavailable; at most one of the two retry hints is set.
   */
  public static final class ServiceUnavailable<T> extends PollResult<T> {
    private final Integer retryAfterSeconds;
    private final Instant retryAfterDate;
    private final String xFapiInteractionId;

    public ServiceUnavailable(Integer retryAfterSeconds, Instant retryAfterDate, String xFapiInteractionId) {
      this.retryAfterSeconds = retryAfterSeconds;
      this.retryAfterDate = retryAfterDate;
      this.xFapiInteractionId = xFapiInteractionId;
    }

    public Integer getRetryAfterSeconds() {
      return retryAfterSeconds;
    }

    public Instant getRetryAfterDate() {
      return retryAfterDate;
    }

    public String getXFapiInteractionId() {
      return xFapiInteractionId;
    }
  }
}
