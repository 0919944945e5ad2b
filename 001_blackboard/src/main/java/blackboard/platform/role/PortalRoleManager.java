package blackboard.platform.role;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleSearch;

import java.util.List;

/**
 * Delete and save run inside a transaction, so a failure part way through a batch is meant to roll
 * back the whole call.
 */
public interface PortalRoleManager
{
    /**
     * This method is used to delete roles
     * 
     * @param portalRoleIds ids of the roles to delete
     * @throws PersistenceException
     * @throws ValidationException
     */
    @Transaction
    public void deletePortalRoles(String[] portalRoleIds) throws PersistenceException, ValidationException;

    /**
     * This method is used to Save/Update a portal role
     * 
     * @param role the role to save
     * @throws PersistenceException
     * @throws ValidationException
     */
    @Transaction
    public void savePortalRole(PortalRole role) throws PersistenceException, ValidationException;

    /**
     * This method is used to load a role by its primary key
     * 
     * @param id
     * @return portalRole
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public PortalRole loadPortalRoleById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * This method is used to load a role by its role id
     * 
     * @param roleName
     * @return portalRole
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public PortalRole loadPortalRoleByRoleId(String roleName) throws KeyNotFoundException, PersistenceException;
    
    /**
     * This method is used to fetch roles per search criteria
     * @param definition the search criteria
     * @return the matching roles
     * @throws PersistenceException
     */
    public List<PortalRole> getPortalRoles(PortalRoleSearch definition) throws PersistenceException;
}
