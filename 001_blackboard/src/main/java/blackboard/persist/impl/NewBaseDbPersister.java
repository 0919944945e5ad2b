/*
 * Persists a mapped object by validating it, choosing insert or update, checking the matching
 * permission when one is set, and running the query on the given connection. Successful writes
 * clear the dirty flag on state-tracking objects. Only updates emit a persist event.
 */
package blackboard.persist.impl;

import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.data.StateTracker;
import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.event.EventBus;
import blackboard.persist.event.PersistEvent;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

public abstract class NewBaseDbPersister<E> extends AbstractBaseDbPersister
{
    public NewBaseDbPersister()
    {

    }

    public NewBaseDbPersister(boolean useInsertProcedure)
    {
        super(useInsertProcedure);
    }

    /**
     * Helper method for persist operations.
     *
     * @param map The mapping object.
     * @param target The object being persisted.
     * @param con The connection to the database to use.
     * @throws ValidationException incorrectly filled out dto
     * @throws PersistenceException database problems
     */
    public void doPersist(DbObjectMap map, E target, Connection con)
        throws ValidationException, PersistenceException
    {
        // Validation runs before any permission check or database work, so invalid objects never
        // reach the query.
        if (target instanceof BbObject)
        {
            ((BbObject) target).validate();
        }
        // The insert-versus-update choice comes from PersistUtil using the container and mapping,
        // e.g. a target judged new goes to doInsert.
        if (PersistUtil.willRequireInsert(_pm.getContainer(), target, map))
        {
            if (_createPermission != null)
            {
                SecurityUtil.checkPermission(_createPermission);
            }
            doInsert(map, target, con);

            // Validate the Id afterwards
            if (!_pm.getContainer().isValidId((Id) map.getTargetValue(target, "id")))//$NON-NLS-1$
            {

                String errorMsg = buildString("db.persist.err.id.unset");//$NON-NLS-1$
                throw new PersistenceException(errorMsg);
            }
        } else
        {

            if (_modifyPermission != null)
            {
                SecurityUtil.checkPermission(_modifyPermission);
            }
            doUpdate(map, target, con);

            // Emit persist event.
            if (target instanceof Identifiable)
            {
                Identifiable i = (Identifiable) target;
                // The event is built from the object's data type and carries the object itself.
                EventBus.emit(new PersistEvent(i.getDataType()).withArg(i));
            }
        }
    }


    /**
     * Helper method to insert the object.
     */
    protected void doInsert(DbObjectMap map, E target, Connection con)
                    throws KeyNotFoundException, PersistenceException
    {
        Query query;
        // The flag from the constructor selects a stored-procedure insert or a plain insert query.
        if (_useInsertProcedure)
        {
            query = new InsertProcedureQuery(map, target);
        } else
        {
            query = new InsertQuery(map, target);
        }

        runQuery(query, con);

        // Runs only after runQuery returns, so a failed write leaves the object marked dirty.
        resetIsDirty(target);
    }

    /**
     * Helper method to update the object.
     */
    protected void doUpdate(DbObjectMap map, E target, Connection con)
                    throws KeyNotFoundException, PersistenceException
    {
        UpdateQuery query = new UpdateQuery(map, target);
        runQuery(query, con);

        resetIsDirty(target);
    }

    private void resetIsDirty(E target)
    {
        // Objects that do not track state are left unchanged.
        if (target instanceof StateTracker)
        {
            ((StateTracker) target).setIsDirty(false);
        }
    }
}
