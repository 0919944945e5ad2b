/*
 * Attribute names used as keys into the session object's attribute store, read and written by the
 * session implementation's getters, setters and constructor.
 */
package blackboard.platform.session.impl;

import blackboard.data.BbObjectDef;

public interface BbSessionDef extends BbObjectDef
{
  /**
   * Holds the session's MD5 hash, which also prefixes per-session cache keys.
   */
  public static final String ID_HASH = "IdHash";
  public static final String ID_SECUREHASH = "IdSecureHash";
  public static final String USER_ID = "UserId";
  public static final String USER_NAME = "UserName";
  public static final String BATCH_UID = "BatchUid";
  public static final String TIMESTAMP = "Timestamp";
  public static final String ONE_TIME_TOKEN = "OneTimeToken";
  public static final String USER = "User";
  public static final String FINGERPRINT = "Fingerprint";

  public static final String FILE_SERVER_HASH = "FileServerHash";
  public static final String FILE_ONE_TIME_HASH = "FileOneTimeHash";
  public static final String FLAGS = "Flags";

  /**
   * Set to 1 by the session constructor.
   */
  public static final String USER_ID_SOS_PK2 = "UserIdPk2";

}
