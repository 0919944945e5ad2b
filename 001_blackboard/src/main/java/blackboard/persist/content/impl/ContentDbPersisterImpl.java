/*
 * Saves, deletes, marks as reviewed and reorders course content rows. The persist overloads all
 * lead to the four-argument form. On update, that form fires a before-update event and loads the
 * stored copy if none was given. It then inherits a parent's view mode for new folders and writes
 * the row through ContentDbMap.MAP. After the row it saves re-pointed files, clears the course map
 * cache, registers links from a changed body and fires after-persist. The two-argument persist and
 * the two-argument reposition open their own named DatabaseTransaction, while the
 * connection-taking forms run on the caller's connection. Review marks are ContentStatus records,
 * and repositioning calls a stored procedure.
 */
package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentStatus;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentDbPersisterEx;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.content.ContentStatusDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.platform.content.event.ContentLifecycleEventManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CompareUtil;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Persister for blackboard.data.content.Content.
 */
@SuppressWarnings("unchecked")
public class ContentDbPersisterImpl extends NewBaseDbPersister<Identifiable> implements ContentDbPersister, ContentDbPersisterEx
{
    
  /**
   * Set once in init and used only by the four-argument persist to save attached files whose
   * content id has to change.
   */
  private ContentFileDbPersister _filePersister;


  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    this.initPermissions("Content");
   
    try
    {
      _filePersister = (ContentFileDbPersister)getPersister("ContentFileDbPersister");
    }
    catch (PersistenceException pe)
    {
      // A failed lookup does not stop initialization; the field is simply left null.
      _filePersister = null;
    }
  }



  @Override
  public void persist(final Content target) throws ValidationException, PersistenceException
  {
    // Passes no original; the four-argument form loads one itself when the target is an existing
    // row and events are on.
    persist(target, (Content)null);
  }


  @Override
  public void persist(final Content target, Content original) throws ValidationException, PersistenceException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();

      // Runs the connection-taking persist on the transaction's connection, so the row, files and
      // link registration share one connection inside one named transaction.
      DatabaseTransaction ts = new DatabaseTransaction("ContentDbPersisterImpl.persist")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          ContentDbPersisterImpl.this.persist(target, con);
        }
      };

      connMgr.performTransaction(ts);
    }
    catch (ValidationException ve)
    {
      // Validation errors are rethrown unchanged so callers still see field problems; every other
      // failure is wrapped with the localized "content.error.persist" message.
      throw ve;
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("content");
      throw new PersistenceException(bundle.getString("content.error.persist"), e);
    }
  }


  @Override
  public void persist(final Content target, Connection con, boolean fireEvents)
    throws ValidationException, PersistenceException
  {     
    persist(target, null, con, fireEvents);
  }

  
  @Override
  public void persist(final Content target, Connection con)
    throws ValidationException, PersistenceException
  {
    // Events are fired by default when the caller supplies only a connection.
    persist(target, null, con, true);
  }


  @Override
  public void persist(final Content target,
                      Content original,
                      Connection con,
                      boolean fireEvents)
    throws ValidationException, PersistenceException
  {
    // Decided from the id before the write: only an existing row gets the before-update event and
    // a loaded original.
    boolean isInsert = PersistUtil.willRequireInsert(target.getId());

    if(fireEvents && !isInsert)
    {
      ContentLifecycleEventManager.Factory.getInstance().fireBeforeUpdate(target);

      if(original == null)
      {
        // The stored state is read on the same connection before the write, so the body comparison
        // and the after-persist event below see the old values.
        original = ContentDbLoader.Default.getInstance().loadById(target.getId(),con);
      }
    }
    
    // inherit view mode from parent
    if(target.getParentId().isSet() && target.getIsFolder() && !_pm.getContainer().isValidId(target.getId()))
    {
      // Only for a folder with a parent whose id is not a valid stored id yet; the parent is
      // loaded without the given connection.
      target.setViewMode(ContentDbLoader.Default.getInstance().loadById(target.getParentId()).getViewMode());
    }
    
    // The file loop below reads target.getId() after this write and links each file to that id.
    super.doPersist(ContentDbMap.MAP, target, con);
    
    //Now persist the ContentFiles
    List<ContentFile> fileList = target.getContentFiles();
    for(int i = 0; i < fileList.size(); i++)
    {
      ContentFile file = fileList.get(i);
      
      Id contentId = target.getId();
      // Only files whose content id differs from the target's are re-pointed and saved; files
      // already pointing here are skipped, so repeat saves do not rewrite them.
      if(!contentId.equals(file.getContentId()))
      {
        file.setContentId(target.getId());
        _filePersister.persist(file, con);
      }
    }
    
    // invalidate course map cache
    if(Id.isValid(target.getCourseId()))
    {
       // Clears the cached course map for this course so later reads do not use the state from
       // before the save.
       CourseMapManagerFactory.getInstance().invalidateCache(target.getCourseId());
    }

    // save the state of links in the content body
    if(StringUtil.notEmpty(target.getBody()) &&
        (null == original || !CompareUtil.isEqual(target.getBody(),  original.getBody())))
    {
      // Reached only for a non-empty body when there is no original or the body differs from it;
      // an update with events on and an unchanged body skips registration.
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(target.getCourseId(), target.getId(), target.getBody());
    }

    if(fireEvents)
    {
      // For inserts original is still null here, so listeners receive null as the previous state.
      ContentLifecycleEventManager.Factory.getInstance().fireAfterPersist(original,target);
    }
  }
  
  @Override
  public void markReviewed(Id contentId, Id userId, Calendar reviewDate)
    throws PersistenceException, ValidationException
  {
    markReviewed(contentId, userId, reviewDate, null);
  }

  @Override
  public void markReviewed(Id contentId, Id userId, Calendar reviewDate, Connection con)
    throws PersistenceException, ValidationException
  {
    markReviewed(contentId, userId, reviewDate, null, con);
  }

  @Override
  public void markReviewed(Id contentId, Id userId, Calendar reviewDate, ContentStatus.State reviewState, Connection con)
    throws PersistenceException, ValidationException
  {
    ContentStatus cntStatus = new ContentStatus();
    cntStatus.setUserId(userId);
    cntStatus.setContentId(contentId);
    cntStatus.setReviewedDate(reviewDate);
    // Without a state argument the record keeps whatever default ContentStatus has.
    if(reviewState != null)
        cntStatus.setState(reviewState);
    
    // The duplicate check matches the course_contents_reviewed_ak1 key name in the lower-cased
    // exception message; any other failure is rethrown.
    try
    {
      ContentStatusDbPersister.Default.getInstance().persist(cntStatus);
    }
    catch (PersistenceException e)
    {
      // Ignore duplicate content status records.
      if (!e.getMessage().toLowerCase().contains("course_contents_reviewed_ak1"))
        throw e;
    }
  }


  @Override
  public void markReviewed(Id contentId, Id userId)
    throws PersistenceException, ValidationException
  {
    // Passes a null review date and no connection.
    markReviewed(contentId, userId, null, null);
  }
  
  
  @Override
  public void markReviewed(Id contentId, Id userId, Connection con)
    throws PersistenceException, ValidationException
  {
    markReviewed(contentId, userId, null, con);
  }
  

  @Override
  public void markUnreviewed(Id contentId, Id userId) throws PersistenceException
  {
    markUnreviewed(contentId, userId, null);   
  }
  

  @Override
  public void markUnreviewed(Id contentId, Id userId, Connection con)
    throws PersistenceException
  {
    // Removes the status record by user and content id; note the argument order is user first
    // here.
    ContentStatusDbPersister.Default.getInstance().delete(userId, contentId);
  }


  @Override
  public void deleteById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    // Uses no connection and clears the course map cache.
    deleteById(id, null, true);
  }
  

  @Override
  public void deleteById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, con, true);
  }
  
  
  @Override
  public void deleteById(Id contentId, Connection con, boolean invalidateCourseMapInCache)
    throws KeyNotFoundException, PersistenceException
  {
    // The permission check comes before any load, event or delete.
    SecurityUtil.checkPermission(_deletePermission);
    Content content = null;
    
    try
    {

      // Loaded on the given connection, so it sees changes made earlier on that connection.
      content = ContentDbLoader.Default.getInstance().loadById(contentId, con);

      // Listeners are told before links, files and the row are removed.
      ContentLifecycleEventManager.Factory.getInstance().fireBeforeRemove(content);

      // Cache clearing, link removal and file deletion happen only for content tied to a valid
      // course; other content only loses its row.
      if(Id.isValid(content.getCourseId()))
      {
        // invalidate course map cache
        if(invalidateCourseMapInCache)
        {
          CourseMapManagerFactory.getInstance().invalidateCache(content.getCourseId());
        }

        ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(content.getCourseId(), content.getId());

        //Remove ContentFiles
        List<ContentFile> contentFiles = ContentFileDbLoader.Default.getInstance().loadByContentId(contentId, con);
        // Each file is deleted on the same connection before the content row itself.
        for(ContentFile contentFile : contentFiles)
        {
          ContentFileDbPersister.Default.getInstance().deleteById(contentFile.getId(), con);
        }
      }
    }
    catch(KeyNotFoundException e)
    {
      /*
       * Ignore key not found exceptions.
       */
    }

    // If the load above threw KeyNotFoundException, content is still null, yet the row delete runs
    // and the after-remove event receives null.
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentDbMap.MAP);
    query.addParameter("id", contentId);
    super.runQuery(query, con);

    ContentLifecycleEventManager.Factory.getInstance().fireAfterRemove(content);
  }  
  /**
   * @param target
   * @throws ValidationException
   * @throws PersistenceException
   * @see blackboard.persist.content.ContentDbPersisterEx#updatePosition(blackboard.data.content.Content)
   */
  @Override
  public void updatePosition(Content target) throws ValidationException, PersistenceException
  {
    // Passes no connection to the two-argument form.
    updatePosition(target, null);
  }

  /**
   * @param target
   * @param con
   * @throws PersistenceException
   * @see blackboard.persist.content.ContentDbPersisterEx#updatePosition(blackboard.data.content.Content, java.sql.Connection)
   */
  @Override
  public void updatePosition(Content target, Connection con) throws PersistenceException
  {
    // Builds a narrow map holding only the position column and the pk1 key, so this update writes
    // the position alone rather than the whole row.
    DbBbObjectMap map = new DbBbObjectMap(Content.class, "course_contents");
    map.addMapping(new PositionMapping("Position", "position",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("id", Content.DATA_TYPE, "pk1", Mapping.Use.OUTPUT,
        Mapping.Use.NONE, true));
    
    super.doUpdate(map, target, con);
  }

  /**
   * See blackboard.persist.content.ContentDbPersister#reposition(blackboard.persist.Id, int).
   * @param id The Id of the content object to reposition.
   * @param newPosition New position of the content.
   * @throws KeyNotFoundException If the content object does not exist.
   * @throws PersistenceException If a database failure occurs.
   */
  @Override
  public void reposition(final Id id,
                         final int newPosition)
      throws KeyNotFoundException,
             PersistenceException
  {
    try
    {
      // Checked exceptions thrown inside the privileged action reach the caller wrapped in
      // PrivilegedActionException, which the catch below unwraps.
      AccessController.doPrivileged((PrivilegedExceptionAction<Object>)() ->
      {
        try
        {
          final DatabaseTransaction ts =
              new DatabaseTransaction("OutcomeDefinitionDbPersisterImpl.reposition")
              {
                @Override
                public void run(Connection con)
                    throws PersistenceException
                {
                  ContentDbPersisterImpl.this.reposition(id,
                                                         newPosition,
                                                         con);
                }
              };

          // The callback passes the transaction's connection, so the connection-taking reposition
          // takes its stored-procedure branch instead of coming back here.
          _bbDatabase.getConnectionManager().performTransaction(ts);
          return null;
        }
        catch (ValidationException e)
        {
          // The transaction's ValidationException is turned into a PersistenceException, because
          // this method does not declare validation errors.
          throw new PersistenceException(e);
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // KeyNotFoundException is tested first so callers keep that specific type; other
      // PersistenceExceptions pass through as they are, and anything else is wrapped.
      Throwable rootCause = e.getCause();
      if (rootCause instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException)rootCause;
      }
      else if (rootCause instanceof PersistenceException)
      {
        throw (PersistenceException)rootCause;
      }
      else
      {
        throw new PersistenceException(e.getCause());
      }
    }
  }

  /**
   * See blackboard.persist.content.ContentDbPersister#reposition(blackboard.persist.Id, int, java.sql.Connection).
   * @param id The Id of the content object to reposition.
   * @param newPosition New position of the content object.
   * @param con Connection used for the database operation.
   * @throws KeyNotFoundException If the content object does not exist.
   * @throws PersistenceException If a database failure occurs.
   */
  @Override
  public void reposition(final Id id,
                         final int newPosition,
                         Connection con)
      throws KeyNotFoundException,
             PersistenceException
  {
    // With no connection this delegates to the transactional overload, which calls back here with
    // its own connection.
    if (con == null)
    {
      reposition(id,
                 newPosition);
    }
    else
    { 
      RepositionContentQuery query = new RepositionContentQuery(id, newPosition);
      runQuery(query,
               con);
    }
  }

  /**
   * @see blackboard.persist.content.ContentDbPersister#handleContentNotification(blackboard.data.content.Content)
   */
  @Override
  public void handleContentNotification(Content content)
  {
    // intentionally empty
  }
  /**
   * Calls the reposition_course_contents stored procedure with the content key and the new
   * position as its two input parameters.
   */
  private static class RepositionContentQuery extends StoredProcedureQuery
  {
    private final static String CONTENT_ID_PARAMETER = "course_contents_pk1";
    private final static String NEW_POSITION_PARAMETER = "new_position";

    // Bind to the parameters
    private final Id _contentId;
    private final int _newPosition;

    public RepositionContentQuery(final Id contentId,
                                  final int newPosition)
    {
      super("reposition_course_contents");

      // marshallParams finds where to bind each value by looking up these names with
      // getColumnPosition.
      addInputParameter(CONTENT_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);

      _contentId = contentId;
      _newPosition = newPosition;
    }

    @Override
    protected void marshallParams(final CallableStatement stmt)
        throws SQLException
    {
      // Binds the content id through Bb5Util so the Id is written in the database key form.
      Bb5Util.setId(stmt,
                    getColumnPosition(CONTENT_ID_PARAMETER),
                    _contentId);
      // Binds the requested position as an integer.
      DbUtil.setInteger(stmt,
                        getColumnPosition(NEW_POSITION_PARAMETER),
                        _newPosition);

    }
  }
}
