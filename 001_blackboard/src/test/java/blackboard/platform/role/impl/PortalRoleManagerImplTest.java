/*
 * The test saves a new portal role whose id is made unique by the nanosecond clock. It then saves
 * a fresh object carrying the stored id and a new name, and checks that both the role and the
 * module group loaded by the role's id show that name. Deleting the role by its external id string
 * makes the next lookup throw KeyNotFoundException.
 */
package blackboard.platform.role.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.data.role.PortalRole;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.role.PortalRoleManager;
import blackboard.platform.role.PortalRoleManagerFactory;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PortalRoleManagerImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void roleIsSavedRenamedWithItsModuleGroupAndDeleted() throws Exception
  {
    PortalRoleManager mgr = PortalRoleManagerFactory.getInstance();
    String roleId = "R" + System.nanoTime();
    PortalRole role = new PortalRole();
    role.setRoleID( roleId );
    role.setRoleName( "Visiting scholars" );
    mgr.savePortalRole( role );

    PortalRole saved = mgr.loadPortalRoleByRoleId( roleId );
    // The fresh object carries the stored id, so the save updates the role instead of creating
    // another one.
    PortalRole rename = new PortalRole();
    rename.setId( saved.getId() );
    rename.setRoleID( roleId );
    rename.setRoleName( "Guest researchers" );
    mgr.savePortalRole( rename );

    assertEquals( "Guest researchers", mgr.loadPortalRoleById( saved.getId() ).getRoleName() );
    assertEquals( "Guest researchers",
                  ModuleGroupDbLoader.Default.getInstance().loadByPortalRoleId( saved.getId() ).getTitle() );

    // Deletion takes role ids as an array of external id strings.
    mgr.deletePortalRoles( new String[] { saved.getId().toExternalString() } );
    assertThrows( KeyNotFoundException.class, () -> mgr.loadPortalRoleById( saved.getId() ) );
  }
}
