package blackboard.servlet.util;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * How the content list of the current page shows its items: icons only, text only, or both. The
 * folder being listed decides; without one the course's default view does, else both.
 */
public final class DisplayModeUtil
{
  private DisplayModeUtil()
  {
  }

  /**
   * @return the field name of the current {@link Content.ContentView} (ICON_ONLY, TEXT_ONLY or
   *         TEXT_ICON_ONLY)
   */
  public static String getCurrentContentViewMode()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Content.ContentView view = null;
    Content folder = ctx.getContent();
    if (folder != null)
    {
      // The folder's own mode wins over the course default.
      view = folder.getViewMode();
    }
    if (view == null)
    {
      Course course = ctx.getCourse();
      if (course != null && course.getDefaultViewContent() != null)
      {
        // Matched by field name; a name that is not one of the three leaves view null.
        view = toContentView(course.getDefaultViewContent().toFieldName());
      }
    }
    // DEFAULT when neither the folder nor the course gives a mode.
    return (view == null ? Content.ContentView.DEFAULT : view).toFieldName();
  }

  /**
   * @return true when the current content list shows icons only
   */
  public static boolean isContentViewModeIconOnly()
  {
    return Content.ContentView.ICON_ONLY.toFieldName().equals(getCurrentContentViewMode());
  }

  private static Content.ContentView toContentView(String fieldName)
  {
    // Only these three are recognized.
    for (Content.ContentView v : new Content.ContentView[] { Content.ContentView.ICON_ONLY,
                                                              Content.ContentView.TEXT_ONLY,
                                                              Content.ContentView.TEXT_ICON_ONLY })
    {
      if (v.toFieldName().equals(fieldName))
      {
        return v;
      }
    }
    return null;
  }
}
