/*
 * Feeds filter strings to parseRequestedFields and looks up each result under the class name of
 * the type the fields belong to.
 */
package blackboard.platform.spring.web.json.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.platform.spring.web.json.ResponseFilterField;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A response filter string ("fields=id,name") becomes the set of fields per response type.
 */
class CustomJsonResponseFilterUtilTest
{
  static class CourseView
  {
    public String id;
    public String name;
    public String description;
  }

  static class PageView<T extends CourseView>
  {
    /**
     * Only the signature matters: T's bound CourseView is where the test expects "results.id" to
     * land.
     */
    public List<T> getResults()
    {
      return null;
    }
  }

  @Test
  void requestedFieldsAreCollectedForTheType()
  {
    CustomJsonResponseFilterUtil util = CustomJsonResponseFilterUtil.Factory.getInstance();
    // Spaces are trimmed, the empty entry is skipped and the second id is dropped, leaving {id,
    // name}.
    Map<String, ResponseFilterField> fields = util.parseRequestedFields( CourseView.class, "id, name,,id" );

    assertEquals( new HashSet<>( Arrays.asList( "id", "name" ) ),
                  fields.get( ResponseFilterField.getFilterId( CourseView.class ) ).getFields() );
    // An empty filter gives null rather than an empty map.
    assertNull( util.parseRequestedFields( CourseView.class, "" ) );
  }

  @Test
  void nestedFieldsOfAGenericListReachItsElementType()
  {
    CustomJsonResponseFilterUtil util = CustomJsonResponseFilterUtil.Factory.getInstance();
    Map<String, ResponseFilterField> fields = util.parseRequestedFields( PageView.class, "results.id" );

    // The id is kept under CourseView, the element type of results, not under PageView.
    assertEquals( new HashSet<>( Arrays.asList( "id" ) ),
                  fields.get( ResponseFilterField.getFilterId( CourseView.class ) ).getFields() );
  }
}
