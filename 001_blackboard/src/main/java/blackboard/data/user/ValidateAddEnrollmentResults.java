package blackboard.data.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The user names given for enrollment in a course, sorted by what keeps each from being enrolled
 * (or not).
 */
public class ValidateAddEnrollmentResults
{
  /**
   * Each list starts empty rather than null, so callers can add to it or loop over it without a
   * null check.
   */
  private List<String> _nonExistentUsers = new ArrayList<String>();
  private List<String> _userAlreadyEnrolledUsers = new ArrayList<String>();
  private List<String> _nonDomainUsers = new ArrayList<String>();
  private List<String> _adminUsers = new ArrayList<String>();
  private List<String> _observerUsers = new ArrayList<String>();
  private List<String> _eligibleUsers = new ArrayList<String>();

  /**
   * Returns the names that match no user.
   */
  public List<String> getNonExistentUsers()
  {
    // This returns the live list, not a copy, so adding to it changes these results.
    return _nonExistentUsers;
  }

  /**
   * Each setter keeps the caller's list as the live list; a null argument makes the matching
   * getter return null.
   */
  public void setNonExistentUsers( List<String> nonExistentUsers )
  {
    _nonExistentUsers = nonExistentUsers;
  }

  /**
   * Returns the names of users already enrolled in the course.
   */
  public List<String> getUserAlreadyEnrolledUsers()
  {
    return _userAlreadyEnrolledUsers;
  }

  public void setUserAlreadyEnrolledUsers( List<String> userAlreadyEnrolledUsers )
  {
    _userAlreadyEnrolledUsers = userAlreadyEnrolledUsers;
  }

  /**
   * Returns the names of users outside the domains the enrolling user administers.
   */
  public List<String> getNonDomainUsers()
  {
    return _nonDomainUsers;
  }

  public void setNonDomainUsers( List<String> nonDomainUsers )
  {
    _nonDomainUsers = nonDomainUsers;
  }

  /**
   * Returns the names of system administrators the enrolling user may not enrol.
   */
  public List<String> getAdminUsers()
  {
    return _adminUsers;
  }

  public void setAdminUsers( List<String> adminUsers )
  {
    _adminUsers = adminUsers;
  }

  /**
   * Returns the names of observers, who cannot be enrolled.
   */
  public List<String> getObserverUsers()
  {
    return _observerUsers;
  }

  public void setObserverUsers( List<String> observerUsers )
  {
    _observerUsers = observerUsers;
  }

  /**
   * Returns the names of users who may be enrolled.
   */
  public List<String> getEligibleUsers()
  {
    return _eligibleUsers;
  }

  public void setEligibleUsers( List<String> eligibleUsers )
  {
    _eligibleUsers = eligibleUsers;
  }
}
