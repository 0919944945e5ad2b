package blackboard.platform.spreview;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.spreview.impl.StudentPreviewManagerImpl;

/**
 * Manages the preview users that instructors use to see their course as a student.
 */
public interface StudentPreviewManager
{
  /**
   * User registry key that a preview user carries, holding the id of the user who owns it.
   */
  String PREVIEW_OWNER_KEY = "preview.owner.user.id";

  /**
   * Gets the default instance.
   */
  IFactory<StudentPreviewManager> Factory = SingletonFactory.getFactory(StudentPreviewManagerImpl.class);

  /**
   * @return true when the user is a preview user
   */
  boolean isPreviewUser(Id userId);
}
