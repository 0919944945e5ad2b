package blackboard.platform.session;

/**
 * The kinds of session identifiers a session has, each with its own cookie and hash column.
 */
public enum BbSessionType
{
  /** The ordinary session, over http or https. */
  Normal(false, false),
  /** The session identifier used only over https. */
  Secure(true, false),
  /** The session identifier of the file server, sent over https only. */
  FileServer(true, true);

  /**
   * FileServer is the only type that is both secure and file. A test on isSecureType also catches
   * it, so check isFileType first where the two must differ.
   */
  private final boolean _secure;
  private final boolean _file;

  BbSessionType(boolean secure, boolean file)
  {
    _secure = secure;
    _file = file;
  }

  /** @return true for identifiers sent over secure connections only */
  public boolean isSecureType()
  {
    return _secure;
  }

  /** @return true for the file server's identifier */
  public boolean isFileType()
  {
    return _file;
  }
}
