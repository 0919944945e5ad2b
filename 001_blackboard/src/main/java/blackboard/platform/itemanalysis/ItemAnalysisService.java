package blackboard.platform.itemanalysis;

/**
 * Item analysis of tests (how each question performed), provided by the assessment tool's plug-in.
 */
public interface ItemAnalysisService
{
  /**
   * @return true when item analysis can be run in this installation
   */
  boolean isAvailable();

  /**
   * @return the context menu entry that opens item analysis for a test (a
   *         blackboard.servlet.data.ngui.ContextMenuItem whose URL takes the content id appended), or
   *         null when there is none
   */
  Object getContextMenuItem();
}
