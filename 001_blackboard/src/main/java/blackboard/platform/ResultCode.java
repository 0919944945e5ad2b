package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * The outcome of an {@link Application}: an exit status, a message and the error that caused a failure.
 * <p>
 * {@link #SUCCESS} and {@link #FAILURE} are shared instances; an error recorded with
 * {@link #setError(Throwable)} on one of them stays on that instance.
 */
@PublicAPI
public class ResultCode
{
  /** Exit status of a successful run. */
  public static final int SUCCESS_STATUS = 0;

  /** Exit status of a failed run. */
  public static final int FAILURE_STATUS = 1;

  /** The application finished normally. */
  public static final ResultCode SUCCESS = new ResultCode(SUCCESS_STATUS, "Application completed successfully.");

  /** The application failed. */
  public static final ResultCode FAILURE = new ResultCode(FAILURE_STATUS, "Application failed.");

  private final int _exitStatus;
  private final String _message;
  /**
   * Volatile because SUCCESS and FAILURE are shared, so one thread may set the error while another
   * reads it.
   */
  private volatile Throwable _error;

  /**
   * @param exitStatus the process exit status
   * @param message a message describing the outcome
   */
  public ResultCode(int exitStatus, String message)
  {
    _exitStatus = exitStatus;
    _message = message;
  }

  /**
   * @return the process exit status
   */
  public int getExitStatus()
  {
    return _exitStatus;
  }

  /**
   * @return the message describing the outcome
   */
  public String getMessage()
  {
    return _message;
  }

  /**
   * @return the error that caused the outcome, or null
   */
  public Throwable getError()
  {
    return _error;
  }

  /**
   * Records the error that caused the outcome, replacing any recorded earlier.
   */
  public void setError(Throwable error)
  {
    // On SUCCESS or FAILURE this replaces the error for every holder of that instance. A run that
    // needs its own error must use its own ResultCode.
    _error = error;
  }
}
