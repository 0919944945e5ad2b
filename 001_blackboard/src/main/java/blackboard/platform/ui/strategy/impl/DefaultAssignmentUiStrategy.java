/*
 * Decides whether a course gets the default assignment UI and supplies that UI's settings. It
 * applies to normal courses and organizations, and only users with the modify-course-content
 * entitlement may use it. Breadcrumbs use the "ctrl_panel" environment with the content hierarchy
 * and cross-course menu left on, due date and recipients are shown, and the return URL is built
 * from the target content and the course in the inherited context.
 */
package blackboard.platform.ui.strategy.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.course.CourseChecker;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ui.strategy.AssignmentUiStrategy;
import blackboard.platform.ui.strategy.BaseUiStrategy;

public class DefaultAssignmentUiStrategy extends BaseUiStrategy implements AssignmentUiStrategy
{

  @Override
  public boolean canHandle(Course course)
  {
    // The checker is built per call from the given course, so the answer always reflects that
    // course.
    CourseChecker checker = CourseChecker.getInstance(course);

    // Either kind of course is accepted; any other course type falls through to a different
    // strategy.
    return checker.isNormalCourse() || checker.isOrganization();
  }

  @Override
  public boolean isEntitled()
  {
    // Checks the current user's entitlement, not one tied to the course passed to canHandle.
    return SecurityUtil.userHasEntitlement(CourseEntitlement.MODIFY_COURSE_CONTENT.getEntitlementUid());
  }

  @Override
  public String getBaseNavigationItem()
  {
    // No navigation item is supplied for either the base or the parent.
    return null;
  }

  @Override
  public String getParentNavigationItem()
  {
    return null;
  }

  @Override
  public String getBreadcrumbEnvironment()
  {
    return "ctrl_panel";
  }

  @Override
  public boolean getBreadcrumbSuppressContentHierarchy()
  {
    return false;
  }

  @Override
  public boolean getBreadcrumbSkipCrossCourseMenu()
  {
    return false;
  }

  @Override
  public String getReturnUrl(Id targetContentId)
  {
    // Requires a context from the base class that carries the current course id.
    return PlugInUtil.getEditableContentReturnURL(targetContentId, getContext().getCourseId());
  }

  @Override
  public boolean getShouldRenderDueDate()
  {
    return true;
  }

  @Override
  public boolean getShouldRenderRecipients()
  {
    return true;
  }

  @Override
  public String getFilePickerMode()
  {
    // The mode string is passed through as is.
    return "LOCAL_OR_CS_FILE_OR_CLOUD";
  }

}
