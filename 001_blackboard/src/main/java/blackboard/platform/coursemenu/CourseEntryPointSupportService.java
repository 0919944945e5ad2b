package blackboard.platform.coursemenu;

import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether a request shows a course's entry point: the course menu entry the course opens to.
 */
public class CourseEntryPointSupportService
{
  /**
   * @param request the current request; its context names the course
   * @param nic the navigation item of the page, or null
   * @return true when the page is the entry point of the context's course: the entry point's
   *         content area (content_id parameter) or its tool (same navigation item handle)
   */
  public boolean isCourseEntryPoint(HttpServletRequest request, NavigationItemControl nic)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id courseId = ctx.getCourseId();
    // A context without a course has no entry point.
    if (!Id.isValid(courseId))
    {
      return false;
    }
    CourseToc entry;
    try
    {
      entry = CourseTocDbLoader.Default.getInstance().loadEntryPointByCourseId(courseId);
    }
    catch (KeyNotFoundException e)
    {
      // A course with no stored entry point is an ordinary case and is not logged.
      return false;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not load the entry point of course " + courseId, e);
      return false;
    }
    if (entry == null)
    {
      return false;
    }
    // A tool entry point matches by navigation handle alone; the content_id parameter is not
    // looked at.
    if (CourseToc.Target.APPLICATION.equals(entry.getTargetType()))
    {
      // An empty handle never matches, even against a page whose handle is empty.
      return nic != null && StringUtil.notEmpty(entry.getInternalHandle()) && entry.getInternalHandle().equals(nic.getHandle());
    }
    // Other entry points match by content area: the parameter must equal the entry's content id in
    // external form.
    String contentId = request.getParameter("content_id");
    return Id.isValid(entry.getContentId()) && StringUtil.notEmpty(contentId)
           && contentId.equals(entry.getContentId().toExternalString());
  }
}
