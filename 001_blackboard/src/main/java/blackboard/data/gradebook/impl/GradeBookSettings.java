package blackboard.data.gradebook.impl;

import blackboard.persist.Id;

/**
 * The gradebook settings of a course as the old gradebook API sees them: whether grade comments
 * are shown.
 */
public class GradeBookSettings
{
  private Id _courseId;
  /**
   * A new settings object shows grade comments until it is told otherwise.
   */
  private boolean _commentsDisplayed = true;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  /**
   * @return true if grade comments are displayed in the course (the default)
   */
  public boolean areCommentsDisplayed()
  {
    return _commentsDisplayed;
  }

  public void setCommentsDisplayed( boolean commentsDisplayed )
  {
    _commentsDisplayed = commentsDisplayed;
  }
}
