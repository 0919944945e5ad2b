/*
 * Saves outcome definition categories by passing OutcomeDefinitionCategoryDbMap to
 * NewBaseDbPersister.doPersist. The one-argument persist passes a null connection; the other
 * passes the caller's. init first runs the base initialization with the persistence manager and
 * version, and only then calls initPermissions under the name OutcomeDefinitionCategory.
 */
package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

/**
 * Saves outcome definition categories (gradebook_type rows) through OutcomeDefinitionCategoryDbMap.
 */
public class OutcomeDefinitionCategoryDbPersisterImpl extends NewBaseDbPersister<OutcomeDefinitionCategory>
    implements OutcomeDefinitionCategoryDbPersister
{
  public OutcomeDefinitionCategoryDbPersisterImpl()
  {
    // gradebook_type takes plain INSERTs; its key comes from the table's sequence
    super( false );
  }

  @Override
  public void init( BbPersistenceManager pm, AppVersion appVersion )
  {
    super.init( pm, appVersion );
    // Runs after super.init, so the base persister already holds the persistence manager when
    // permissions are set up.
    initPermissions( "OutcomeDefinitionCategory" );
  }

  @Override
  public void persist( OutcomeDefinitionCategory category ) throws ValidationException, PersistenceException
  {
    // Null connection; the two-argument overload does the work.
    persist( category, null );
  }

  @Override
  public void persist( OutcomeDefinitionCategory category, Connection con )
      throws ValidationException, PersistenceException
  {
    // The mapping given here decides which fields of the category are written.
    super.doPersist( OutcomeDefinitionCategoryDbMap.MAP, category, con );
  }
}
