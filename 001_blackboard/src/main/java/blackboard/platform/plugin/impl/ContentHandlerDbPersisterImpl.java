/*
 * Saves and deletes content handler rows and keeps their stored type list in step. persist first
 * writes the handler through the base persister and clears the node affiliate cache. It then
 * replaces the handler's types: it deletes every stored type row by handler id and inserts each
 * type in the handler's list again. deleteById checks the delete permission, runs the map's delete
 * procedure and clears the same cache. init passes the name "ContentHandler" to initPermissions
 * before deletes are checked.
 */
package blackboard.platform.plugin.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.institutionalhierarchy.service.impl.ContextualizedNodeAffiliateCache;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.List;

public class ContentHandlerDbPersisterImpl extends NewBaseDbPersister<ContentHandler> implements ContentHandlerDbPersister
{
  private final ContentHandlerTypeDAO _chTypeDao = new ContentHandlerTypeDAO();

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    initPermissions("ContentHandler");
  }

  @Override
  public void persist(ContentHandler target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  @Override
  public void persist(ContentHandler target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ContentHandlerDbMap.MAP, target, con);
    // The cache is cleared before the type rows are written, so it is cleared even if saving the
    // types fails.
    notifyCache();
    try
    {
      //use PrivilegedAction to delete and persist contenthandlertype
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws ValidationException, PersistenceException
        {
          // Deleting first means types dropped from the list are removed from storage, and a null
          // or empty list leaves the handler with no types.
          _chTypeDao.deleteByContentHandlerId(target.getId());

          List<ContentHandlerType> types = target.getTypes();
          if (types != null && !types.isEmpty())
          {
            for (ContentHandlerType t : types)
            {
              // Each type's id is reset so it is inserted as a new row after the delete. Its
              // handler id is taken from target, which has its id once doPersist has run.
              t.setId(Id.UNSET_ID);
              t.setContentHandlerId(target.getId());
              _chTypeDao.persist(t);
            }
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // The cause is unwrapped so callers see the original ValidationException or
      // PersistenceException; any other cause is wrapped in a PersistenceException.
      Throwable cause = e.getCause();
      if (cause instanceof ValidationException)
      {
        throw (ValidationException) cause;
      }
      else if (cause instanceof PersistenceException)
      {
        throw (PersistenceException) cause;
      }
      else
      {
        throw new PersistenceException(cause);
      }
    }
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentHandlerDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
    notifyCache();
  }

  private void notifyCache()
  {
    // The whole cache is cleared, not just entries for this handler.
    ContextualizedNodeAffiliateCache.get().clear(); 
  }

}
