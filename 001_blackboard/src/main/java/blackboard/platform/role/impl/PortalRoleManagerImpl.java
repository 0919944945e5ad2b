/*
 * Implements portal role management by delegating to the PortalRole, User and ModuleGroup database
 * loaders and persisters. Deleting roles first moves every user whose primary portal role is being
 * removed onto the default role, and only then deletes the role row. Saving an existing role
 * copies its editable fields onto the stored copy, persists it and retitles the role's module
 * group, while a new role is persisted as given. The lookup methods pass straight through to
 * PortalRoleDbLoader.
 */
package blackboard.platform.role.impl;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.PortalRoleDbPersister;
import blackboard.persist.role.PortalRoleSearch;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.role.PortalRoleManager;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleGroupDbPersister;

import java.util.List;

public class PortalRoleManagerImpl implements PortalRoleManager
{
    @Override
    public void deletePortalRoles(String[] portalRoleIds) throws PersistenceException, ValidationException
    {
        // A null array does nothing, and an empty array deletes nothing.
        if (portalRoleIds != null)
        {
            // Loaded once before the loop, so every reassigned user, across all ids in the array,
            // gets the same default role id.
            PortalRole defaultRole = PortalRoleDbLoader.Default.getInstance().loadDefault();
            for (String portalRoleId : portalRoleIds)
            {
                Id idObj = Id.generateId(PortalRole.DATA_TYPE, portalRoleId);
                // Users are moved off the role before deleteById runs, so no user is left with a
                // primary role that no longer exists.
                List<User> users = UserDbLoader.Default.getInstance().loadByPrimaryPortalRoleId(idObj);

                for (int x = 0; x < users.size(); x++)
                {
                    User user = users.get(x);
                    user.setPortalRoleId(defaultRole.getId());
                    try
                    {
                        UserDbPersister.Default.getInstance().persist(user);
                    }
                    catch (ValidationException ve)
                    {
                        // Logs and rethrows, which stops the remaining users and ids; users and
                        // roles already persisted earlier in this call are not undone here.
                        LogServiceFactory.getInstance().logError("Invalid or currupt data object error while deleting portal roles", ve);
                        throw ve;
                    }
                }
                // Runs only after every user of this role has been reassigned and persisted.
                PortalRoleDbPersister.Default.getInstance().deleteById(idObj);
            }
        }
    }

    @Override
    public void savePortalRole(PortalRole role) throws PersistenceException, ValidationException
    {
        // Captured before role may be replaced below, for the module group lookup after
        // persisting.
        Id roleId = role.getId();
        // A valid primary key means update; otherwise the role is new and persisted as passed in.
        boolean isExistingRole = Id.isValidPkId(roleId);
        if(isExistingRole)
        {
            // Only role ID, description and name are copied, so any other field of the stored role
            // keeps its stored value.
            PortalRole existingRole = loadPortalRoleById(role.getId());
            existingRole.setRoleID(role.getRoleID());
            existingRole.setDescription(role.getDescription());
            existingRole.setRoleName(role.getRoleName());
            role = existingRole;
        }
        
        PortalRoleDbPersister persister = PortalRoleDbPersister.Default.getInstance();
        persister.persist(role);

        // Only existing roles get their module group retitled; for example, renaming a role to
        // "Faculty" sets its module group's title to "Faculty".
        if(isExistingRole)
        {
            ModuleGroup mgroup = ModuleGroupDbLoader.Default.getInstance().loadByPortalRoleId(roleId);
            mgroup.setTitle(role.getRoleName());
            ModuleGroupDbPersister.Default.getInstance().persist(mgroup);
        }
    }

    @Override
    public PortalRole loadPortalRoleById(Id portalRoleId) throws KeyNotFoundException, PersistenceException
    {
        return PortalRoleDbLoader.Default.getInstance().loadById(portalRoleId);
    }

    @Override
    public PortalRole loadPortalRoleByRoleId(String portalRoleId) throws PersistenceException
    {
        return PortalRoleDbLoader.Default.getInstance().loadByRoleId(portalRoleId);
    }

    @Override
    public List<PortalRole> getPortalRoles(PortalRoleSearch search) throws PersistenceException
    {
        return  PortalRoleDbLoader.Default.getInstance().loadByPortalRoleSearch(search);              
    }
}
