package blackboard.platform.security;

import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A user's administration of one domain: the user and all the system roles ("privileges") he
 * holds there.
 */
public class DomainAdminView
{
  private final Id _domainId;
  private final User _user;
  /**
   * Roles keep insertion order and may repeat, since addRole does not check for duplicates.
   */
  private final List<SystemRole> _roles = new ArrayList<>();

  public DomainAdminView(Id domainId, User user)
  {
    _domainId = domainId;
    _user = user;
  }

  public Id getDomainId()
  {
    return _domainId;
  }

  public User getUser()
  {
    return _user;
  }

  public void addRole(SystemRole role)
  {
    _roles.add(role);
  }

  /**
   * @return the system roles the user holds in the domain
   */
  public List<SystemRole> getRoles()
  {
    // A read-only view of the live list, so roles added later show through it.
    return Collections.unmodifiableList(_roles);
  }

  /**
   * @return the identifiers of the roles
   */
  public String[] getPrivilegeIds()
  {
    // Positions match getRoles order; a view without roles gives an empty array.
    String[] ids = new String[_roles.size()];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = _roles.get(i).getIdentifier();
    }
    return ids;
  }
}
