package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * Read-only view of a user as an e-mail recipient: the address and the name parts used to build
 * the recipient line. The loaders fill it from a full user row.
 */
public class UserEmailView
{
  /**
   * The view keeps a reference to the user, so later changes to that User show through every
   * getter.
   */
  private final User _user;

  /**
   * @param user the loaded user this view shows
   */
  public UserEmailView(User user)
  {
    // A null user is accepted here, but then every getter throws NullPointerException.
    _user = user;
  }

  /** @return the user behind this view */
  public User getUser()
  {
    return _user;
  }

  public Id getId()
  {
    return _user.getId();
  }

  public String getUserName()
  {
    return _user.getUserName();
  }

  public String getEmailAddress()
  {
    return _user.getEmailAddress();
  }

  public String getGivenName()
  {
    return _user.getGivenName();
  }

  public String getMiddleName()
  {
    return _user.getMiddleName();
  }

  public String getFamilyName()
  {
    return _user.getFamilyName();
  }

  public String getTitle()
  {
    return _user.getTitle();
  }

  public String getOtherName()
  {
    return _user.getOtherName();
  }

  public String getSuffix()
  {
    return _user.getSuffix();
  }

  /** Two views are equal when they show the same user id. */
  @Override
  public boolean equals(Object o)
  {
    // Only the id is compared, so two views of the same user id are equal even if their other
    // fields differ.
    return o instanceof UserEmailView && getId() != null && getId().equals(((UserEmailView) o).getId());
  }

  @Override
  public int hashCode()
  {
    // A null id hashes to 0; equality and hash both depend only on the id.
    return getId() == null ? 0 : getId().hashCode();
  }
}
