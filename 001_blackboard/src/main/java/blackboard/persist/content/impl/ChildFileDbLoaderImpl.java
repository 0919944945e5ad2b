package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.ChildFile;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads the child files of linked HTML files from child_files. The content file loader reads them
 * when it loads a file heavy.
 */
public class ChildFileDbLoaderImpl extends NewBaseDbLoader<ChildFile>
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "ChildFileDbLoader";

  /**
   * @return the loader that the default persistence manager registers under {@link #TYPE}
   */
  public static ChildFileDbLoaderImpl getInstance() throws PersistenceException
  {
    // The cast holds only while the persistence manager registers an instance of this class under
    // TYPE. Any other loader under that key makes this call throw ClassCastException.
    return (ChildFileDbLoaderImpl) PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader( TYPE );
  }

  /**
   * @return the child files of the file, in id order
   */
  public BbList<ChildFile> loadByParentId( Id parentId, Connection con ) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ChildFileDbMap.MAP );
    // ParentId is the mapping bound to files_pk1, so this selects the rows of the one parent file.
    query.addWhere( "ParentId", parentId );
    // Sorting on the key gives callers a repeatable order. Without it the row order would be left
    // to the database.
    query.addOrderBy( "id" );
    return super.loadList( query, con );
  }
}
