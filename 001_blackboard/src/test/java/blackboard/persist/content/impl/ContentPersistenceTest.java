/*
 * Saves and reloads course content through the content persister and loaders. It covers an item
 * with an attached file, two items in a folder that are numbered and then reordered, and loaded
 * items that must stop answering grade column events. Each test makes its own course with a
 * timestamped ID, either by a direct course_main insert whose generated key becomes the course Id
 * or through GradebookTestData. No test depends on another's rows.
 */
package blackboard.persist.content.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.event.EventBus;
import blackboard.persist.event.PersistEvent;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContentPersistenceTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void itemWithAFileIsSavedAndLoadedHeavy() throws Exception
  {
    String courseId = "CONTENT-" + System.nanoTime();
    Id course;
    // getGeneratedKey reads the new row's key back as a course Id.
    try ( JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true ) )
    {
      h.setString( 1, courseId ).setString( 2, courseId ).setString( 3, courseId ).executeUpdate();
      course = h.getGeneratedKey( Course.DATA_TYPE );
    }

    Content item = new Content();
    item.setCourseId( course );
    item.setTitle( "Week 1" );
    item.setContentHandler( ContentHandlerInfo.Item.getHandle() );
    ContentFile file = new ContentFile();
    file.setName( "/courses/1/week1/page.html" );
    file.setLinkName( "page.html" );
    file.setSize( 42L );
    // The file is saved along with the item in the same persist call.
    item.addContentFile( file );
    ContentDbPersister.Default.getInstance().persist( item );

    Content loaded = ContentDbLoader.Default.getInstance().loadById( item.getId(), null, false, true );
    assertEquals( "Week 1", loaded.getTitle() );
    assertEquals( 1, loaded.getContentFiles().size() );
    ContentFile loadedFile = loaded.getContentFiles().get( 0 );
    assertEquals( "page.html", loadedFile.getLinkName() );
    // The saved file points back at its item's Id.
    assertEquals( item.getId(), loadedFile.getContentId() );

    // Loads the file again by its own Id, in the heavy form. A file with no registry entries and
    // no child files yields empty collections, not null.
    ContentFile heavy = ContentFileDbLoader.Default.getInstance().loadById( loadedFile.getId(), null, true );
    assertEquals( 0, heavy.getRegistry().size() );
    assertTrue( heavy.getChildFiles().isEmpty() );
  }

  @Test
  void itemsInAFolderAreNumberedAndRepositioned() throws Exception
  {
    String courseId = "ORDER-" + System.nanoTime();
    Id course;
    try ( JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true ) )
    {
      h.setString( 1, courseId ).setString( 2, courseId ).setString( 3, courseId ).executeUpdate();
      course = h.getGeneratedKey( Course.DATA_TYPE );
    }
    Content folder = new Content();
    folder.setCourseId( course );
    folder.setTitle( "Unit" );
    folder.setIsFolder( true );
    folder.setContentHandler( ContentHandlerInfo.Folder.getHandle() );
    ContentDbPersister persister = ContentDbPersister.Default.getInstance();
    persister.persist( folder );
    Content[] items = new Content[2];
    // Both items go into the folder in this order, so Page 0 gets position 0 and Page 1 gets
    // position 1.
    for ( int i = 0; i < 2; i++ )
    {
      items[i] = new Content();
      items[i].setCourseId( course );
      items[i].setParentId( folder.getId() );
      items[i].setTitle( "Page " + i );
      items[i].setContentHandler( ContentHandlerInfo.Item.getHandle() );
      persister.persist( items[i] );
    }

    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    List<Content> children = loader.loadChildren( folder.getId() );
    assertEquals( 2, children.size() );
    assertEquals( 1, children.get( 1 ).getPosition() );
    // Moving Page 1 to position 0 pushes Page 0 to position 1.
    persister.reposition( items[1].getId(), 0 );
    children = loader.loadChildren( folder.getId() );
    assertEquals( "Page 1", children.get( 0 ).getTitle() );
    assertEquals( 1, children.get( 1 ).getPosition() );
    // The path of an item placed directly in a top-level folder has two entries.
    assertEquals( 2, loader.loadContentPath( items[0].getId() ).size() );
  }

  @Test
  void droppedItemsStopListeningForGradeColumns() throws Exception
  {
    Content item = new Content();
    item.setCourseId( GradebookTestData.course( "LISTEN-" + System.nanoTime(), null ) );
    item.setTitle( "Listened" );
    item.setContentHandler( ContentHandlerInfo.Item.getHandle() );
    ContentDbPersister.Default.getInstance().persist( item );
    // A one-element array serves as a counter that the anonymous class can change, since it can
    // capture only effectively final locals.
    int[] checks = { 0 };
    GradableItem column = new GradableItem()
    {
      @Override
      public Id getCourseContentId()
      {
        checks[0]++; // once per loaded item that the grade column event is checked against
        return null;
      }
    };
    // The count before any extra loads.
    int before = checksAfterGc( column, checks );
    for ( int i = 0; i < 20; i++ )
    {
      // Each load makes a new item that nothing here keeps.
      ContentDbLoader.Default.getInstance().loadById( item.getId() );
    }
    // After 20 loads the count must not grow. The loaded items, once unreachable and collected, no
    // longer receive the event.
    assertEquals( before, checksAfterGc( column, checks ) );
  }

  private static int checksAfterGc( GradableItem column, int[] checks )
  {
    // Asks the JVM to collect unreachable items first; System.gc is only a request.
    System.gc();
    // Reset after the collection, so only this emit is counted.
    checks[0] = 0;
    EventBus.emit( new PersistEvent<GradableItem>( GradableItem.DATA_TYPE ).withArg( column ) );
    return checks[0];
  }
}
