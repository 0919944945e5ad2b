package blackboard.platform.install;

import java.util.Calendar;

/**
 * One install or upgrade of the installation, from the system_history table: the version
 * installed, what was done, and when.
 */
public class SystemHistoryEntry
{
  private String _version;
  private String _action;
  /**
   * Left null when the stored row has no install date.
   */
  private Calendar _dateInstalled;

  /** @return the version installed, e.g. "9.1.80000.0" */
  public String getVersion()
  {
    return _version;
  }

  public void setVersion(String version)
  {
    _version = version;
  }

  /** @return what was done, e.g. "install" or "upgrade" */
  public String getAction()
  {
    return _action;
  }

  public void setAction(String action)
  {
    _action = action;
  }

  public Calendar getDateInstalled()
  {
    return _dateInstalled;
  }

  /**
   * The Calendar is kept as given, not copied, so later changes to it show through here.
   */
  public void setDateInstalled(Calendar dateInstalled)
  {
    _dateInstalled = dateInstalled;
  }
}
