/*
 * Writes content files. persist stores the files row through ContentFileDbMap.MAP and, only for a
 * new file with a valid content id, adds one course_contents_files row that ties the file to its
 * content item. deleteById runs four deletes for one id in a fixed order. The overloads without a
 * connection pass null, and each SQL helper is then built without one.
 */
package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PersistUtil;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;

import java.sql.Connection;

/**
 * Stores content files in files and links a new file to its content item in course_contents_files.
 * Deleting a file removes its links, child files and settings with it.
 */
public class ContentFileDbPersisterImpl extends NewBaseDbPersister<ContentFile> implements ContentFileDbPersister
{
  private static final String LINK_SQL = "insert into course_contents_files (course_contents_pk1, files_pk1) values (?, ?)";

  /**
   * Rows that name the file in files_pk1 are removed first and the files row itself last. The
   * statements run in this order, and a failure stops the ones after it.
   */
  private static final String[] DELETE_SQL = {
      "delete from course_contents_files where files_pk1 = ?",
      "delete from child_files where files_pk1 = ?",
      "delete from file_registry where files_pk1 = ?",
      "delete from files where pk1 = ?" };

  @Override
  public void persist( ContentFile contentFile ) throws ValidationException, PersistenceException
  {
    persist( contentFile, null );
  }

  @Override
  public void persist( ContentFile contentFile, Connection con ) throws ValidationException, PersistenceException
  {
    // This is decided before doPersist stores the row, because the link is written only for a new
    // file. The link then binds the id the file holds after that call, and an update never adds a
    // second link.
    boolean isInsert = PersistUtil.willRequireInsert( contentFile.getId() );
    super.doPersist( ContentFileDbMap.MAP, contentFile, con );
    if ( isInsert && Id.isValid( contentFile.getContentId() ) )
    {
      try
      {
        JdbcQueryHelper helper = con == null ? new JdbcQueryHelper( LINK_SQL ) : new JdbcQueryHelper( con, LINK_SQL );
        helper.setId( 1, contentFile.getContentId() );
        helper.setId( 2, contentFile.getId() );
        helper.executeUpdate();
      }
      catch ( PersistenceRuntimeException e )
      {
        // Runtime failures of the helper are rethrown as the checked PersistenceException, with
        // the message and cause kept.
        throw new PersistenceException( e.getMessage(), e );
      }
    }
  }

  @Override
  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    deleteById( id, null );
  }

  @Override
  public void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      for ( String sql : DELETE_SQL )
      {
        JdbcQueryHelper helper = con == null ? new JdbcQueryHelper( sql ) : new JdbcQueryHelper( con, sql );
        helper.setId( 1, id );
        helper.executeUpdate();
      }
    }
    catch ( PersistenceRuntimeException e )
    {
      // Nothing here checks that any row was deleted.
      throw new PersistenceException( e.getMessage(), e );
    }
  }
}
