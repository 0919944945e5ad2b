/*
 * Saves, deletes and reorders StaffInfo rows. Each method without a connection forwards to its
 * two-argument form with null. Each two-argument form checks a PersistPermission before handing a
 * query to the NewBaseDbPersister base class. Saves use doPersist with StaffInfoDbMap.MAP and
 * deletes use a DeleteProcedureQuery on the same map. Moves use the nested
 * RepositionStaffInfoQuery, which calls the reposition_staff_info stored procedure.
 */
package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.security.SecurityUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;

/**
 * This class handles database operations on Instructor Information objects.
 * 
 */
public class StaffInfoDbPersisterImpl extends NewBaseDbPersister<StaffInfo> implements StaffInfoDbPersister
{

  //{@inheritDoc}
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // Delegates to the base class with no extra setup.
    super.init(pm, appVersion);
  }

  //{@inheritDoc}
  public void persist(StaffInfo staffInfo) throws ValidationException, PersistenceException
  {
    // Forwards with a null connection; the two-argument form and the base class handle that case.
    persist(staffInfo, null);
  }

  //{@inheritDoc}
  public void persist(StaffInfo staffInfo, Connection db_conn) throws ValidationException,
      PersistenceException
  {
    // The permission check comes first, so a caller without persist permission fails before any
    // database work.
    SecurityUtil.checkPermission(_persistPermission);
    super.doPersist(StaffInfoDbMap.MAP, staffInfo, db_conn);
  }

  //{@inheritDoc}
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  //{@inheritDoc}
  public void deleteById(Id id, Connection db_conn) throws KeyNotFoundException, PersistenceException
  {
    // Delete has its own permission, checked before the query is built.
    SecurityUtil.checkPermission(_deletePermission1);

    DeleteProcedureQuery query = new DeleteProcedureQuery(StaffInfoDbMap.MAP);
    // Binds the row id under the "id" property name of StaffInfoDbMap.MAP.
    query.addParameter("id", id); //$NON-NLS-1$

    super.runQuery(query, db_conn);
  }

  //{@inheritDoc}
  public void reposition(Id id, int newPosition)
      throws ConcurrentModificationException, PersistenceException
  {
    reposition(id, newPosition, null);
  }

  //{@inheritDoc}
  public void reposition(Id id, int newPosition, Connection db_conn)
      throws ConcurrentModificationException, PersistenceException
  {
    // Repositioning is guarded by the persist permission, not the delete permission.
    SecurityUtil.checkPermission(_persistPermission);

    RepositionStaffInfoQuery query = new RepositionStaffInfoQuery(id, newPosition);
    super.runQuery(query, db_conn);
  }

  /**
   * Instance fields are initialized at construction, so both permissions exist before any method
   * runs even though they are declared below the methods.
   */
  private final PersistPermission _persistPermission = new PersistPermission("StaffInfo", "persist"); //$NON-NLS-1$ //$NON-NLS-2$
  private final PersistPermission _deletePermission1 = new PersistPermission("StaffInfo", "delete"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Calls the reposition_staff_info stored procedure with the row id and its new position.
   */
  private static class RepositionStaffInfoQuery extends StoredProcedureQuery
  {
    private static final String STAFFINFO_ID_PARAMETER = "staffinformation_pk1"; //$NON-NLS-1$
    private static final String NEW_POSITION_PARAMETER = "new_position"; //$NON-NLS-1$

    private final Id _staffInfoId;
    private final int _newPosition;

    public RepositionStaffInfoQuery(Id staffInfoId, int newPosition)
    {
      super("reposition_staff_info"); //$NON-NLS-1$
      // The addInputParameter calls fix each parameter's position; marshallParams looks positions
      // up by name, so the order of its setter calls does not matter.
      addInputParameter(STAFFINFO_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);

      _staffInfoId = staffInfoId;
      _newPosition = newPosition;
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // The id is bound through Bb5Util.setId and the new position as an integer, each at the
      // position registered for its name.
      Bb5Util.setId(stmt, getColumnPosition(STAFFINFO_ID_PARAMETER), _staffInfoId);
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }

}
