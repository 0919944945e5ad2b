/*
 * Decides once, at construction, whether a column's linked content is hidden from the current
 * user: null with no item or no content, FALSE when the user holds the content-designer view
 * entitlement in the course, otherwise TRUE unless the content's hierarchy visibility is VISIBLE.
 */
package blackboard.platform.gradebook2;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.course.CourseEntitlement;

public class ColumnContentRestrictedFlags
{
  private Boolean _restricted = null;

  public ColumnContentRestrictedFlags(GradableItem gradableItem)
  {
    if (null == gradableItem)
    {
      return;
    }

    // exit if no content is involved
    Id contentId = gradableItem.getCourseContentId();
    if (null == contentId)
    {
      return;
    }

    // check if has entitlement to view restricted item
    boolean hasViewRestrictedContent = CourseEntitlement.VIEW_COURSE_CONTENT_DESIGNER.isEntitledInCourse(gradableItem
        .getCourseId());

    if (hasViewRestrictedContent)
    {
      _restricted = Boolean.FALSE;
    }
    else
    {
      Content content = gradableItem.getCourseContent();
      // test if content is visible
      Content.ContentVisibility status = content.getHierarchyVisibility();
      // equals is called on the constant, so a null status counts as restricted.
      _restricted = !Content.ContentVisibility.VISIBLE.equals(status);
    }
  }

  public Boolean getRestricted()
  {
    return _restricted;
  }
}
