/*
 * Immutable record of one logged HTTP step. The constructor stores an action type, a
 * request/response marker, a log type, a timestamp and the HTTP log text, and the getters return
 * them unchanged.
 */
package au.com.quamenex.digitalid.logging;

import java.time.Instant;

public class Interaction {

  private final String actionType;

  private final String reqRespType;

  private final String logType;

  private final Instant createdOn;

  private final String httpLog;

  /**
   * No argument is checked, so a null passed in is kept and later returned as null.
   */
  public Interaction(String actionType, String reqRespType, String logType, Instant createdOn, String httpLog) {
    this.actionType = actionType;
    this.reqRespType = reqRespType;
    this.logType = logType;
    this.createdOn = createdOn;
    this.httpLog = httpLog;
  }

  public String getActionType() {
    return actionType;
  }

  public String getReqRespType() {
    return reqRespType;
  }

  public String getLogType() {
    return logType;
  }

  public Instant getCreatedOn() {
    return createdOn;
  }

  public String getHttpLog() {
    return httpLog;
  }
}
