/*
 * One test builds a course's staff information and checks the order of its contacts after each
 * change: after saving three contacts, after moving the last one to the top, and after deleting
 * the first. The contact helper saves one contact under a given parent folder and returns the Id
 * that persist assigned. The names helper reduces a loaded folder to its children's family names,
 * so that a whole order can be compared with one list.
 */
package blackboard.persist.content.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A course's staff information saved, loaded as a tree, reordered and removed through the bound
 * persister and loader (staffinformation_cr, reposition_staff_info, staffinformation_rm).
 */
class StaffInfoPersistenceTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void saveLoadRepositionAndRemove() throws Exception
  {
    // A new course for each run, so the loaded folder holds only the contacts saved here.
    Id courseId = GradebookTestData.course( "staff-" + System.nanoTime(), null );
    StaffInfoDbPersister persister = StaffInfoDbPersister.Default.getInstance();
    StaffInfoDbLoader loader = StaffInfoDbLoader.Default.getInstance();

    StaffInfoFolder root = new StaffInfoFolder();
    root.setCourseId( courseId );
    root.setTitle( "Staff" );
    // The folder is saved first because its Id, which persist assigns, becomes the parent of each
    // contact.
    persister.persist( root );
    Id ann = contact( persister, courseId, root.getId(), "Ann" );
    contact( persister, courseId, root.getId(), "Bob" );
    Id cid = contact( persister, courseId, root.getId(), "Cid" );

    // The expected order Ann, Bob, Cid matches the order in which the contacts were saved.
    assertEquals( List.of( "Ann", "Bob", "Cid" ), names( loader.loadFolderByCourseId( courseId, null ) ) );
    assertEquals( "ann@example.org", loader.loadById( ann, null ).getEmail() );

    // Position 0 is the top: Cid moves ahead of the others and Ann and Bob each shift down one
    // place.
    persister.reposition( cid, 0 );
    assertEquals( List.of( "Cid", "Ann", "Bob" ), names( loader.loadFolderByCourseId( courseId, null ) ) );

    persister.deleteById( ann );
    assertEquals( List.of( "Cid", "Bob" ), names( loader.loadFolderByCourseId( courseId, null ) ) );
    // Once deleted, the contact cannot be loaded by its Id, and the loader throws instead of
    // returning null.
    assertThrows( KeyNotFoundException.class, () -> loader.loadById( ann, null ) );
  }

  private static Id contact( StaffInfoDbPersister persister, Id courseId, Id parentId, String name ) throws Exception
  {
    StaffInfo info = new StaffInfo();
    info.setCourseId( courseId );
    info.setParentId( parentId );
    info.setFamilyName( name );
    info.setEmail( name.toLowerCase() + "@example.org" );
    persister.persist( info );
    // The Id is read from the same object that was passed in, because persist fills it in there.
    return info.getId();
  }

  private static List<String> names( StaffInfoFolder folder )
  {
    return folder.getChildren().stream().map( StaffInfo::getFamilyName ).collect( Collectors.toList() );
  }
}
