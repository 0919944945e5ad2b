package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.base.IMultiFactory;
import blackboard.persist.Id;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Listeners to this interface are notified of updates to grade history records
 */
public interface GradeHistoryPersistListener
{
  String EXTENSION_POINT = "blackboard.platform.gradeHistoryPersistListener";

  /**
   * A multi-factory for this extension point, so every registered listener is looked up, not just
   * one.
   */
  IMultiFactory<GradeHistoryPersistListener> Factory = ExtensionIFactory.getMultiFactory(GradeHistoryPersistListener.class, EXTENSION_POINT, true);

  /**
   * Called after an update of a grade history record.
   * @param gradeHistoryEntryId Id of the grade history record
   * @param parentVTBEFieldName VTBE field that has been updated
   * @param formattedText updated HTML fields
   */
  default void processGradeHistoryUpdate(Id gradeHistoryEntryId, String parentVTBEFieldName, FormattedText formattedText) {}

}
