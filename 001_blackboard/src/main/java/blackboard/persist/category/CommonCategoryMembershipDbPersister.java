/*
 * Declares saving and deleting category memberships of either kind. Default is a
 * DbPersisterFactory keyed by TYPE, which resolves to BbCategoryMembershipDbPersister. Each
 * operation has a second form that takes a Connection, so the work can run on a connection the
 * caller already holds.
 */
package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbCategoryMembership;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes the memberships of courses and organizations in categories.
 */
public interface CommonCategoryMembershipDbPersister extends Persister
{
  /** The type. */
  static final String TYPE = BbCategoryMembership.class.getSimpleName() + "DbPersister";

  /** The Default. */
  static final DbPersisterFactory<CommonCategoryMembershipDbPersister> Default = DbPersisterFactory.newInstance(CommonCategoryMembershipDbPersister.class,
                                                                                                                TYPE);

  /**
   * Saves the membership and declares ValidationException for one that fails validation.
   */
  void persist(BbCategoryMembership membership) throws ValidationException, PersistenceException;

  void persist(BbCategoryMembership membership, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes by the membership's own id and declares KeyNotFoundException for that lookup.
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
