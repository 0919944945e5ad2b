/*
 * Saves, deletes and reorders announcements in the database. The public persist calls are handed
 * to the announcement manager, while persistSimple writes through AnnouncementDbMap directly for
 * that manager's use. deleteById checks the delete permission before it runs a delete procedure
 * built from the same map. reposition without a connection wraps itself in a privileged database
 * transaction and calls back into the connection overload, which runs the reposition_announcements
 * stored procedure on the given connection.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class AnnouncementDbPersisterImpl extends NewBaseDbPersister<Announcement> 
  implements AnnouncementDbPersister
{  
  public AnnouncementDbPersisterImpl()
  {
    super();
  }
  
  
  public void init(BbPersistenceManager pm, AppVersion version)
  {
    super.init(pm, version);
    
    // Permissions are set up here under the name Announcement; deleteById later checks the
    // inherited _deletePermission.
    this.initPermissions("Announcement");
  }
  
  
  public void persist(Announcement announcement) throws ValidationException, PersistenceException
  {
    persist(announcement, null);
  }
  
  
  /** Persisting is delegated to the AnnouncementManager. **/
  public void persist(Announcement obj, Connection conn) throws ValidationException, PersistenceException
  {
    // The conn argument is not passed on; the manager is called with null in its place.
    AnnouncementManagerFactory.getInstance().saveAnnouncement(obj, null);
  }
  
  
  /**
   * Saves an Announcement directly to the database, for internal use by the announcement manager.
   * 
   * @param announcement The announcement to be saved
   * @throws PersistenceException An exception occurred while accessing the persistence engine
   * @throws ValidationException Announcement failed validation
   * @see #persist(Announcement, Connection)
   */
  public void persistSimple(Announcement announcement, Connection conn) throws ValidationException, PersistenceException
  {
    // Writes the object on conn, using the column rules in AnnouncementDbMap.MAP.
    super.doPersist(AnnouncementDbMap.MAP, announcement, conn);
  }
  
  
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }
  
  
  /** Deletes the announcement after checking the delete permission. **/
  public void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // This check runs before the query is built, so the delete only happens once the check has
    // passed.
    SecurityUtil.checkPermission(_deletePermission);

    DeleteProcedureQuery query = new DeleteProcedureQuery(AnnouncementDbMap.MAP);
    // The parameter name "id" matches the property name of the key mapping in AnnouncementDbMap.
    query.addParameter("id", id);
    super.runQuery(query, conn);
  }
  
  
  /**
   * Repositions an announcement
   * 
   * @throws KeyNotFoundException
   */
  public void reposition(final Id announcementId, final int newPosition)
  throws KeyNotFoundException, PersistenceException
  {
    try {
      // doPrivileged runs the transaction with this code's own permissions. Any checked exception
      // thrown from run arrives wrapped in a PrivilegedActionException.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
  
        public Object run() throws PersistenceException {
          try {
            // performTransaction supplies the connection, and the inner reposition call receives
            // it. Given a non-null connection, that overload runs the procedure instead of calling
            // back here.
            _bbDatabase.getConnectionManager().performTransaction(
                new DatabaseTransaction("AnnouncementDbPersisterImpl.reposition") {
  
                  public void run(Connection conn) throws PersistenceException {
                    reposition(announcementId, newPosition, conn);
                  }
                });
          } catch (ValidationException e) {
            // ValidationException is not in this method's throws list, so it is wrapped as a
            // PersistenceException.
            throw new PersistenceException(e);
          }
          // since this is a void method we have to return something.
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      Throwable rootCause = e.getCause();
      // KeyNotFoundException is tested first so that it is rethrown with its own type. Other
      // PersistenceExceptions come next, and any other cause is wrapped.
      if(rootCause instanceof KeyNotFoundException) {
        throw (KeyNotFoundException) rootCause;
      } else if(rootCause instanceof PersistenceException) {
        throw (PersistenceException) rootCause;
      } else {
        throw new PersistenceException(e.getCause());
      }
    }
  }


  /**
   * Repositions an announcement
   * 
   * @throws KeyNotFoundException
   */
  public void reposition(Id announcementId, int newPosition, Connection conn)
  throws KeyNotFoundException, PersistenceException {
    // A null connection restarts through the transactional overload. For example, reposition(id,
    // 3, null) opens a transaction, which calls back here with its own connection and reaches the
    // else branch.
    if(conn == null) {
      // No connection given, so run in a new transaction.
      reposition(announcementId, newPosition);
    } else {
      // Just run the stored procedure using the connection provided. The caller
      // will commit or roll back the connection later.
      RepositionAnouncementQuery query = new RepositionAnouncementQuery(announcementId, newPosition);
      runQuery(query, conn);
    }
  }

  
  /**
   * Calls the stored procedure reposition_announcements with the announcement key and the new
   * position.
   */
  private static class RepositionAnouncementQuery extends StoredProcedureQuery {

    private final static String ANNOUNCEMENT_ID_PARAMETER = "announcements_pk1";
    private final static String NEW_POSITION_PARAMETER = "new_position";
    
    private final Id _accouncementId;
    private final int _newPosition;
    
    public RepositionAnouncementQuery(Id announcementId, int newPosition) {
      super("reposition_announcements");
      addInputParameter(ANNOUNCEMENT_ID_PARAMETER);
      // marshallParams looks up each slot by these names, so the order of these two calls decides
      // which slot each value fills.
      addInputParameter(NEW_POSITION_PARAMETER);
      
      _accouncementId = announcementId;
      _newPosition = newPosition;
    }

    protected void marshallParams(CallableStatement stmt) throws SQLException {
      Bb5Util.setId(stmt, getColumnPosition(ANNOUNCEMENT_ID_PARAMETER), _accouncementId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }
}
