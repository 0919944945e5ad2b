package blackboard.persist.course;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * The <i>loader</i> interface to database items of type <code>GroupMembership</code>.
 */
@PublicAPI
public interface GroupMembershipDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the String ID of this loader. */
  public static final String TYPE = "GroupMembershipDbLoader";

  /**
   * @param groupId ID of the group
   * @return every membership of the group
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<GroupMembership> loadByGroupId(Id groupId) throws PersistenceException;

  /**
   * @param groupId ID of the group
   * @param role course role that the members must hold in the group's course
   * @return the memberships of the group whose course membership has the role and is enabled
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role)
    throws PersistenceException;

  /**
   * Returns the loader that the persistence manager binds to {@link #TYPE}.
   */
  public static final class Default
  {
    /**
     * The loader is looked up through the persistence manager on each call, never held.
     */
    public static GroupMembershipDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // TYPE here is GroupMembershipDbLoader.TYPE; a registration of another class under it fails
      // this cast with ClassCastException.
      return (GroupMembershipDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
