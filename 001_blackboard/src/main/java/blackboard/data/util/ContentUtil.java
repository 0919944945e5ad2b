package blackboard.data.util;

import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.CourseTocDbLoader;

/**
 * Helpers over course content.
 */
public final class ContentUtil
{
  private ContentUtil()
  {
  }

  /**
   * Returns the Id of the top-level content (the content of the course menu entry) that carries the
   * given label in the course, or {@link Id#UNSET_ID} when the course has no entry with that label
   * or the entry has no content.
   */
  public static Id getTopContentLabeled(Id courseId, String label) throws PersistenceException
  {
    try
    {
      CourseToc toc = CourseTocDbLoader.Default.getInstance().loadByCourseIdAndLabel(courseId, label);
      // A missing entry and an entry without content both come back as UNSET_ID, so callers test a
      // single value.
      Id contentId = (toc == null) ? null : toc.getContentId();
      return (contentId == null) ? Id.UNSET_ID : contentId;
    }
    catch (KeyNotFoundException e)
    {
      return Id.UNSET_ID;
    }
  }
}
