/*
 * Routes deletes and saves of category memberships to the course or organization persister, chosen
 * by the membership's data type. A read-only map, filled once when the class loads, ties the two
 * membership types to their persister singletons. The single-argument methods pass a null
 * connection to the two-argument ones, which do the lookup and delegate.
 */
package blackboard.persist.category.impl;

import blackboard.data.ValidationException;
import blackboard.data.category.BbCategoryMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CommonCategoryMembershipDbLoader;
import blackboard.persist.category.CommonCategoryMembershipDbPersister;
import blackboard.persist.category.CourseCategoryMembershipDbPersister;
import blackboard.persist.category.OrganizationCategoryMembershipDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CommonCategoryMembershipDbPersisterImpl extends NewBaseDbPersister<BbCategoryMembership> implements CommonCategoryMembershipDbPersister
{
  /**
   * Filled by an instance initializer of an anonymous HashMap subclass, then wrapped read-only, so
   * no entries can be added after class load.
   */
  private static final Map<DataType, CommonCategoryMembershipDbPersister> TYPE_PERSISTERS =
                          Collections.unmodifiableMap(new HashMap<DataType, CommonCategoryMembershipDbPersister>()
                          {
                            
// Present because the anonymous subclass inherits Serializable from HashMap.
private static final long serialVersionUID = -1113582265865921387L;

                            {
                              try
                              {
                                put(CommonCategoryMembershipDbLoader.COURSE_MEMBERSHIP_TYPE, CourseCategoryMembershipDbPersister.Default.getInstance());
                                put(CommonCategoryMembershipDbLoader.ORG_MEMBERSHIP_TYPE, OrganizationCategoryMembershipDbPersister.Default.getInstance());
                              }
                              catch(PersistenceException pe)
                              {
                                // A failure to obtain either persister singleton surfaces as an
                                // unchecked exception during class initialization.
                                throw new RuntimeException("Unable to load DbPersisters");
                              }
                            }
                          });
  /*
   * (non-Javadoc)
   * @see blackboard.persist.Persister#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id) throws PersistenceException
  {
    // The null connection is handed to the chosen persister unchanged.
    deleteById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.Persister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    // The Id's data type is the key, and only the two membership types are mapped, so this expects
    // a membership Id such as a course membership Id.
    TYPE_PERSISTERS.get(id.getDataType()).deleteById(id, con);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.Persister#persist(blackboard.data.BlackboardPersistentObject)
   */
  public void persist(BbCategoryMembership catMembership) throws ValidationException, PersistenceException
  {
    persist(catMembership, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.Persister#persist(blackboard.data.BlackboardPersistentObject, java.sql.Connection)
   */
  public void persist(BbCategoryMembership catMembership, Connection con) throws ValidationException, PersistenceException
  {
    // Routing uses the membership object's reported data type rather than its Java class.
    TYPE_PERSISTERS.get(catMembership.getDataType()).persist(catMembership, con);
  }
}
