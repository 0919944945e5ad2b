package blackboard.platform.gradebook2;

/**
 * How the grade center shows the columns of a score provider tool. The defaults show everything;
 * a tool returns its own settings from ScoreProviderTool#getGradebookColumnDisplaySettings().
 */
public class GradebookColumnDisplaySettings
{
  /**
   * All default to true, so a tool that returns new settings without changing them shows every
   * element.
   */
  private boolean _showAttemptStatus = true;
  private boolean _showItemStatistics = true;
  private boolean _showGradeDetailLink = true;

  /**
   * @return whether cells show the attempt status icons (needs grading, in progress)
   */
  public boolean isShowAttemptStatus()
  {
    return _showAttemptStatus;
  }

  public void setShowAttemptStatus(boolean showAttemptStatus)
  {
    _showAttemptStatus = showAttemptStatus;
  }

  /**
   * @return whether the column offers its statistics
   */
  public boolean isShowItemStatistics()
  {
    return _showItemStatistics;
  }

  public void setShowItemStatistics(boolean showItemStatistics)
  {
    _showItemStatistics = showItemStatistics;
  }

  /**
   * @return whether cells link to the grade details page
   */
  public boolean isShowGradeDetailLink()
  {
    return _showGradeDetailLink;
  }

  public void setShowGradeDetailLink(boolean showGradeDetailLink)
  {
    _showGradeDetailLink = showGradeDetailLink;
  }
}
