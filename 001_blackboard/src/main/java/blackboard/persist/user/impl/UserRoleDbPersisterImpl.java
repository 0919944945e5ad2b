/*
 * Saves and deletes user role rows through UserRoleDbMap, checking a PersistPermission before each
 * write and then flushing UserPortalRoleCache so that cached portal roles for the affected user
 * are dropped. Each shorter overload passes null for the Connection or false for the cache flag to
 * the fullest overload. persist writes the role and, when a batch UID attribute is set, replaces
 * its UserRoleUID row in the same DatabaseTransaction. The deletes run through runQuery from
 * NewBaseDbPersister. When cacheFlushed is true, deleteById flushes nothing.
 */
package blackboard.persist.user.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.user.UserRole;
import blackboard.data.user.UserRoleUID;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.role.impl.UserPortalRoleCache;
import blackboard.persist.user.UserRoleDbLoader;
import blackboard.persist.user.UserRoleDbPersisterEx;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;

public class UserRoleDbPersisterImpl extends NewBaseDbPersister<UserRole> implements
		UserRoleDbPersisterEx
{
	/**
	 * Checked by persist and by the three bulk delete methods.
	 */
	private final PersistPermission _persistPermission = new PersistPermission(
			"UserRole", "persist");

	/**
	 * Checked only by deleteById.
	 */
	private final PersistPermission _deletePermission1 = new PersistPermission(
			"UserRole", "delete");

	/**
	 * Writes the batch UID rows that are linked to a user role id; only persist uses it.
	 */
	private final UserRoleUIDDAO _uidDAO = new UserRoleUIDDAO();
	
	@Override
	public void init(BbPersistenceManager pm, AppVersion appVer)
    {
    	super.init(pm, appVer);
    }

	@Override
	public void persist(final UserRole target) throws ValidationException,
			PersistenceException
	{
		persist(target, null);
	}

	@Override
	public void persist(final UserRole target, Connection con)
			throws ValidationException, PersistenceException
	{
		SecurityUtil.checkPermission(_persistPermission);

		// A clean role returns here with no database write and no cache flush.
		if (!target.getBbAttributes().getIsDirty())
		{
			return;
		}

		ConnectionManager
				.getDefaultInstance()
				.performTransaction(
						new DatabaseTransaction("UserRoleDbPersisterImpl.persist")
						{
							@Override
							public void run(Connection connection)
									throws PersistenceException,
									ValidationException
							{
								// Runs on the connection that performTransaction supplies, so the
								// role write and the UID replacement share one transaction.
								doPersist(UserRoleDbMap.MAP, target, connection);
								
								/**
								 * When a batch UID is set, replace the stored batch UID association
								 * for this user role.
								 */
								if (StringUtil.notEmpty(target.getBbAttributes().getSafeString("DataIntegrationSIROpBatchUID")))
								{
									// Any earlier UID rows for this role are removed first, so the
									// new row replaces them rather than adding to them. The id is
									// read after doPersist has run.
									_uidDAO.deleteByUserRolesId(target.getId());
									
									UserRoleUID batchUID = new UserRoleUID();
									batchUID.setUserRolesId(target.getId());
									batchUID.setBatchUID(target.getBbAttributes().getString("DataIntegrationSIROpBatchUID"));
									
									_uidDAO.persist(batchUID);
								}
								
							}
						});
		
		// This runs only after the transaction returns normally; if it throws, the cache entry is
		// left as it was.
		UserPortalRoleCache.getInstance().flushEntry(target.getUserId());
	}

	@Override
	public void deleteById(Id id) throws KeyNotFoundException,
			PersistenceException
	{
		deleteById(id, null, false);
	}
	
	@Override
	public void deleteById(Id id, boolean cacheFlushed) throws KeyNotFoundException, PersistenceException
	{
		deleteById(id, null, cacheFlushed);
	}

	@Override
	public void deleteById(Id id, Connection con) throws KeyNotFoundException,
			PersistenceException
	{
		deleteById(id, con, false);
	}
		
	@Override
	public void deleteById(Id id, Connection con, boolean cacheFlushed) throws KeyNotFoundException,
			PersistenceException
	{
		SecurityUtil.checkPermission(_deletePermission1);

		// Both stay unset when cacheFlushed is true, so the finally block then flushes nothing.
		Id userIdToFlush = null;
		boolean flushEverything = false;
		if(! cacheFlushed) {
			try {
				// The role is loaded before the delete because its user id is needed for the
				// flush, and the row is gone afterwards.
				UserRole ur = UserRoleDbLoader.Default.getInstance().loadById(id);
				if(ur != null) {
					userIdToFlush = ur.getUserId();
				}
			} catch(Exception e) {
				LogServiceFactory.getInstance().logError("Error loading user role " + id.toExternalString() + " before deleting it", e);
				// If the load fails, for example when the id is unknown, the affected user cannot
				// be known, so the whole cache is flushed instead. If the load returns null,
				// nothing is flushed.
				flushEverything = true;
			}
		}		

		try {
			DeleteProcedureQuery query = new DeleteProcedureQuery(
					UserRoleDbMap.MAP);
			query.addParameter("id", id);
	
			super.runQuery(query, con);
		} finally {
			if(userIdToFlush != null)
				UserPortalRoleCache.getInstance().flushEntry(userIdToFlush);
			else if(flushEverything)
				UserPortalRoleCache.getInstance().flushAll();
		}
	}

	@Override
	public void deleteAllByUserId(Id userId) throws KeyNotFoundException,
			PersistenceException
	{
		deleteAllByUserId(userId, null);

	}

	@Override
	public void deleteAllByUserId(Id userId, Connection con)
			throws KeyNotFoundException, PersistenceException
	{
		SecurityUtil.checkPermission(_persistPermission);

		// Deletes every role of the user through the stored-procedure delete, keyed only on
		// UserId.
		DeleteProcedureQuery query = new DeleteProcedureQuery(UserRoleDbMap.MAP);
		query.addParameter("UserId", userId);
		super.runQuery(query, con);
		// The flush is reached only when runQuery returns normally.
		UserPortalRoleCache.getInstance().flushEntry(userId);
	}

	@Override
	public void deleteByUserIdAndInstitutionRoleId(Id userId, Id instRoleId)
			throws KeyNotFoundException, PersistenceException
	{
		deleteByUserIdAndInstitutionRoleId(userId, instRoleId, null);
	}

	@Override
	public void deleteByUserIdAndInstitutionRoleId(Id userId, Id instRoleId,
			Connection con) throws KeyNotFoundException, PersistenceException
	{
		SecurityUtil.checkPermission(_persistPermission);

		DeleteProcedureQuery query = new DeleteProcedureQuery(UserRoleDbMap.MAP);
		query.addParameter("UserId", userId);
		// The institution role id is sent under the PortalRoleId parameter name.
		query.addParameter("PortalRoleId",instRoleId);
		super.runQuery(query, con);
		UserPortalRoleCache.getInstance().flushEntry(userId);
	}

	@Override
	public void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId)
			throws KeyNotFoundException, PersistenceException
	{
		deleteAllByUserIdAndDataSourceId(userId, dataSourceId, null);
	}

	@Override
	public void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId,
			Connection con) throws KeyNotFoundException, PersistenceException
	{
		SecurityUtil.checkPermission(_persistPermission);

		// Unlike the other deletes, this builds a criteria query, with one equality criterion on
		// UserId and one on DataSourceId.
		DeleteQuery query = new DeleteQuery(UserRoleDbMap.MAP);
		query.getCriteria().add(query.getCriteria().equal("UserId", userId));
		query.getCriteria().add(query.getCriteria().equal("DataSourceId", dataSourceId));
		super.runQuery(query, con);
		UserPortalRoleCache.getInstance().flushEntry(userId);
	}


}
