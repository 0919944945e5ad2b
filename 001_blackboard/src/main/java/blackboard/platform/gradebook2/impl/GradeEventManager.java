/*
 * Broadcasts gradebook events to every registered GradeEventHandler. Each register method wraps
 * one handler call in a lambda and passes it, with the handler method's name, to forEachHandler.
 * forEachHandler runs the lambda against each handler from getHandlers in turn, catching what a
 * handler throws and, after a ThreadDeath check, logging it. registerGradeDetailsChanged validates
 * its input before notifying, and group attempts are kept out of newAttemptSaved.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class GradeEventManager extends BaseEventManager<GradeEventHandler>{

  /**
   * Holds one instance, created when the class loads and shared by all callers through
   * SingletonFactory.
   */
  public static final IFactory<GradeEventManager> Factory =  SingletonFactory.getFactory(new GradeEventManager());

  public void registerGradeableItemSaved(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem) {
    forEachHandler(handler -> handler.gradeableItemSaved(gradeItem, isNewItem, oldGradeItem), "gradeableItemSaved");
  }

  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem) {
    forEachHandler(
            handler -> handler.createOrUpdateNeedsReconciliationNotification(gradableItem),
            "createOrUpdateNeedsReconciliationNotification");
  }

  public void deleteNeedsReconciliationNotification(GradableItem gradableItem) {
    forEachHandler(
            handler -> handler.deleteNeedsReconciliationNotification(gradableItem),
            "deleteNeedsReconciliationNotification");
  }

  public void registerGradeColumnRemoved(GradableItem gradeItem) {
    forEachHandler(handler -> handler.gradeColumnRemoved(gradeItem), "gradeColumnRemoved");
  }
  
  
  public void registerGradeAttemptChanged(GradableItem gradableItem, AttemptDetail attempt, CourseMembership courseUser, GradeDetail grade,
      boolean autoGrade) {
    forEachHandler(handler -> handler.gradeAttemptChanged(gradableItem, attempt, courseUser, grade, autoGrade), "gradeAttemptChanged");
  }
  
  public void registerGradeDetailsChanged(GradableItem gradableItem, List<GradeDetail> grades) {
    // No grades means no event: handlers are not called.
    if (CollectionUtils.isEmpty(grades)) {
      return;
    }

    // Every grade is checked against the item's id before any handler runs. For example, grades
    // for items X, X and Y sent with item X throw IllegalArgumentException, and no handler hears
    // of the batch.
    grades.forEach(grade -> {
      if (!grade.getGradableItemId().equals(gradableItem.getId())) {
        throw new IllegalArgumentException();
      }
    });

    // Handlers that don't override gradeDetailsChanged get one gradeDetailChanged call per grade,
    // through the interface default.
    forEachHandler(handler -> handler.gradeDetailsChanged(gradableItem, grades), "gradeDetailsChanged");
  }

  public void registerGradeDetailChanged(GradableItem gradableItem, GradeDetail grade, CourseMembership courseUser) {
    forEachHandler(handler -> handler.gradeDetailChanged(gradableItem, grade, courseUser), "gradeDetailChanged");
  }

  public void registerGroupGradeAttemptChanged(GroupAttempt groupAttempt) {
    forEachHandler(handler -> handler.groupGradeAttemptChanged(groupAttempt), "groupGradeAttemptChanged");
  }
  
  public void registerAttemptCleared(GradableItem gradableItem, Id attemptId, CourseMembership courseUser, boolean hasAttemptsRemaining) {
    forEachHandler(handler -> handler.attemptCleared(gradableItem, attemptId, courseUser, hasAttemptsRemaining), "attemptCleared");
  }

  public void registerGroupAttemptCleared(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts) {
    forEachHandler(handler -> handler.groupAttemptCleared(gradeItem, groupAttempt, individualAttempts), "groupAttemptCleared");
  }

  public void registerGradeAttemptCleared(GradableItem gradableItem, Id attemptDetailId, Id gradeDetailId, CourseMembership courseUser) {
    forEachHandler(handler -> handler.gradeAttemptCleared(gradableItem, attemptDetailId, gradeDetailId, courseUser), "gradeAttemptCleared");
  }

  @Deprecated
  public void registerNewAttemptSaved(Attempt attempt) {
    // The legacy Attempt is reloaded by id as an AttemptDetail from the attempt manager that skips
    // security checks. It is then handled by the overload below, so the group attempt filter
    // applies here too.
    AttemptDetail attemptDetail = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().getAttempt(attempt.getId());
    registerNewAttemptSaved(attemptDetail);
  }

  public void registerNewAttemptSaved(AttemptDetail attempt) {
    // Group attempts raise no newAttemptSaved; they have their own event,
    // registerNewGroupAttemptSaved.
    if (!attempt.isGroupAttempt()) {
      forEachHandler(handler -> handler.newAttemptSaved(attempt), "newAttemptSaved");
    }
  }
  
  public void registerNewGroupAttemptSaved(GroupAttempt attempt) {
    forEachHandler(handler -> handler.newGroupAttemptSaved(attempt), "newGroupAttemptSaved");
  }
  
  @Override
  protected String getExtensionName() {
    // Ties this manager to GradeEventHandler's extension point id.
    return GradeEventHandler.EXTENSION_POINT;
  }

  private void forEachHandler(Consumer<GradeEventHandler> consumer, String handlerName) {
    // Handlers run one after another on the calling thread, in the order getHandlers returns them.
    for (GradeEventHandler handler : getHandlers()) {
      try {
        consumer.accept(handler);
      } catch (Throwable t) {
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError("Failed in event handler " + handlerName, t);
      }
    }
  }
}
