package blackboard.platform.reporting;

import java.util.Date;

/**
 * State of the extract-transform-load run that fills the statistics tables: when it last ended
 * with and without success, and the error of the last failure.
 */
public class ETLStatus
{
  /**
   * Each date stays null until it is set.
   */
  private Date _lastSuccessfulRuntime;
  private Date _lastUnsuccessfulRuntime;
  /**
   * Setting a success time does not clear this, so the message of an older failure stays until
   * replaced.
   */
  private String _errorMsg;

  public Date getLastSuccessfulRuntime()
  {
    return _lastSuccessfulRuntime;
  }

  public void setLastSuccessfulRuntime(Date lastSuccessfulRuntime)
  {
    _lastSuccessfulRuntime = lastSuccessfulRuntime;
  }

  public Date getLastUnsuccessfulRuntime()
  {
    return _lastUnsuccessfulRuntime;
  }

  public void setLastUnsuccessfulRuntime(Date lastUnsuccessfulRuntime)
  {
    _lastUnsuccessfulRuntime = lastUnsuccessfulRuntime;
  }

  public String getErrorMsg()
  {
    return _errorMsg;
  }

  public void setErrorMsg(String errorMsg)
  {
    _errorMsg = errorMsg;
  }
}
