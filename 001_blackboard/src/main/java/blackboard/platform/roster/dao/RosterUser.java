/*
 * Plain mutable holder for one roster row: each setter stores its value as given and each getter
 * returns it unchanged, with no checks, defaults or derived values, so every String field stays
 * null until its setter is called.
 */
package blackboard.platform.roster.dao;

/**
 * One member of a course roster as the roster query returns it: the user's names, user name, e-mail,
 * course role and whether the e-mail may be shown.
 */
public class RosterUser
{
  private String _userLastName;
  private String _userFirstName;
  private String _userId;
  private String _userEmail;
  private String _userRole;
  /**
   * Starts false, so isShowEmail reports false for any row where setShowEmail was never called.
   */
  private boolean _showEmail;
  /**
   * Held as text like every field here except _showEmail; this class never converts it to or from
   * an Id.
   */
  private String _userPk1;
  /**
   * These four name parts may stay null; callers that build a display name must handle each one
   * missing.
   */
  private String _userMiddleName;
  private String _userTitle;
  private String _userOtherName;
  private String _userSuffix;

  public String getUserLastName()
  {
    return _userLastName;
  }

  public void setUserLastName( String value )
  {
    _userLastName = value;
  }

  public String getUserFirstName()
  {
    return _userFirstName;
  }

  public void setUserFirstName( String value )
  {
    _userFirstName = value;
  }

  public String getUserId()
  {
    return _userId;
  }

  public void setUserId( String value )
  {
    _userId = value;
  }

  public String getUserEmail()
  {
    return _userEmail;
  }

  public void setUserEmail( String value )
  {
    _userEmail = value;
  }

  public String getUserRole()
  {
    return _userRole;
  }

  public void setUserRole( String value )
  {
    _userRole = value;
  }

  public boolean isShowEmail()
  {
    return _showEmail;
  }

  /**
   * The only place _showEmail changes; no other field affects it.
   */
  public void setShowEmail( boolean value )
  {
    _showEmail = value;
  }

  public String getUserPk1()
  {
    return _userPk1;
  }

  public void setUserPk1( String value )
  {
    _userPk1 = value;
  }

  public String getUserMiddleName()
  {
    return _userMiddleName;
  }

  public void setUserMiddleName( String value )
  {
    _userMiddleName = value;
  }

  public String getUserTitle()
  {
    return _userTitle;
  }

  public void setUserTitle( String value )
  {
    _userTitle = value;
  }

  public String getUserOtherName()
  {
    return _userOtherName;
  }

  public void setUserOtherName( String value )
  {
    _userOtherName = value;
  }

  public String getUserSuffix()
  {
    return _userSuffix;
  }

  public void setUserSuffix( String value )
  {
    _userSuffix = value;
  }
}
