/*
 * Drives two list helpers over in-memory rows with a mocked request. InventoryListHelper sorts
 * seven course names by the name column, and getNextRow returns the page chosen by the request's
 * page size and start index. NestedListHelper walks Folder rows. For each row the test sets the
 * display text and the level of the next row, then reads the collected row data.
 */
package blackboard.servlet.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A list page shows the page that the request asks for, of the rows sorted by the column the list
 * starts sorted by; a nested list's rows carry each item's level and the level that follows.
 */
class ListHelpersTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void requestedPageOfSortedRowsIsListed()
  {
    List<String> courses = Arrays.asList( "Physics", "Art", "Latin", "Biology", "History", "Music", "Chemistry" );
    // Page size 3, start index 3. Sorted, the names are Art, Biology, Chemistry, History, Latin,
    // Music, Physics, so rows 3 to 5 are History, Latin and Music, and the page index is 3 / 3 =
    // 1.
    ServletMocks.Request request = new ServletMocks.Request( "GET", "/webapps/blackboard/courses.jsp" )
        .param( PagedListHelper.NUM_RESULTS_PARAM, "3" ).param( PagedListHelper.START_INDEX_PARAM, "3" );
    InventoryListHelper list = new InventoryListHelper( courses, "h9webCourses", "name", "ASCENDING", "course", "toString",
                                                        "toString", request.proxy() );
    // Added before the first getNextRow, so the ascending sort on name has a comparator for that
    // column.
    list.addColumnMetadata( new ListElementMetadata( "name", "Name", ListElementMetadata.Type.TEXT,
                                                     Comparator.<String> naturalOrder() ) );

    List<Object> shown = new ArrayList<>();
    // getNextRow returns null once the page's last row has been returned.
    for ( Object row = list.getNextRow(); row != null; row = list.getNextRow() )
    {
      shown.add( row );
    }
    assertEquals( Arrays.asList( "History", "Latin", "Music" ), shown );
    assertEquals( 1, list.getPageIndex() );
    // The collection size counts all seven names, not just the page.
    assertEquals( 7, list.getCollectionSize() );
  }

  /** A folder of a nested list, at its nesting level. */
  public static class Folder
  {
    private final String _name;
    private final int _level;

    Folder( String name, int level )
    {
      _name = name;
      _level = level;
    }

    public String getName()
    {
      return _name;
    }

    public Integer getLevel()
    {
      return _level;
    }
  }

  @Test
  void nestedListRowsCarryLevelAndDisplayText()
  {
    List<Folder> folders = Arrays.asList( new Folder( "Week 1", 1 ), new Folder( "Readings", 2 ), new Folder( "Week 2", 1 ) );
    NestedListHelper list = new NestedListHelper( folders, "folder", "getName", "getLevel",
                                                  new ServletMocks.Request( "GET", "/webapps/blackboard/folders.jsp" ).proxy() );
    list.addColumnMetadata( new ListElementMetadata( "name" ) );
    List<String> nextNames = new ArrayList<>();
    for ( Object row = list.getNextRow(); row != null; row = list.getNextRow() )
    {
      // getNextObject gives the row after the current one, or null after the last. It is read
      // before setDisplayText and setNextLevel, which apply to the current row.
      Folder next = (Folder) list.getNextObject();
      list.setDisplayText( ( (Folder) row ).getName() );
      // A next level of 0 marks that no row follows.
      list.setNextLevel( next == null ? "0" : String.valueOf( next.getLevel() ) );
      nextNames.add( next == null ? null : next.getName() );
    }
    // One entry per row, built from the values set in the loop.
    List<List<String>> rows = list.getListData();

    assertEquals( Arrays.asList( "Readings", "Week 2", null ), nextNames );
    assertEquals( 3, rows.size() );
    // Columns 6, 5 and 7 hold the display text, level and next level: Week 1 is at level 1, and
    // Readings at level 2 comes next.
    assertEquals( Arrays.asList( "Week 1", "1", "2" ), Arrays.asList( rows.get( 0 ).get( 6 ), rows.get( 0 ).get( 5 ), rows.get( 0 ).get( 7 ) ) );
    // Readings at level 2 is followed by Week 2 at level 1.
    assertEquals( Arrays.asList( "Readings", "2", "1" ), Arrays.asList( rows.get( 1 ).get( 6 ), rows.get( 1 ).get( 5 ), rows.get( 1 ).get( 7 ) ) );
  }
}
