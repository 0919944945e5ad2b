package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Collection;
import java.util.List;

/**
 * Grade event callbacks registered under EXTENSION_POINT; every method has an empty default, so a
 * handler overrides only the events it needs.
 */
public interface GradeEventHandler extends EventHandler {

  String EXTENSION_POINT = "blackboard.platform.gradeEventHandler";

  /**
   * Called when a grade item is saved.
   * 
   * @param gradeItem the gradable item
   * @param isNewItem is gradeItem a newly created grade column
   * @param oldGradeItem the gradable item before this change was applied
   */
  default void gradeableItemSaved(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem) {
  }

  /**
   * Called when a grade column is deleted.
   */
  default void gradeColumnRemoved(GradableItem gradeItem) {
  }

  /**
   * Called when a grade attempt is modified, i.e. when the score changes
   * 
   * @param gradableItem the gradeable item
   * @param attempt the attempt
   * @param courseUser the connected course user
   * @param grade the relevant grade
   * @param autoGrade is this a result of automatic grading
   */
  default void gradeAttemptChanged(GradableItem gradableItem, AttemptDetail attempt, CourseMembership courseUser, GradeDetail grade,
      boolean autoGrade) {
  }

  /**
   * Called when a grade attempt is cleared, i.e. deleted
   * 
   * @param gradableItem the grade item
   * @param attemptDetailId the attempt's id
   * @param gradeDetailId the grade's id
   * @param courseUser the connected course user
   */
  default void gradeAttemptCleared(GradableItem gradableItem, Id attemptDetailId, Id gradeDetailId, CourseMembership courseUser) {
  }

  /**
   * Called when a grade is modified, i.e. not grade attempt change
   * 
   * @param gradableItem the grade item
   * @param grade the relevant grade
   * @param courseUser the connected course user
   */
  default void gradeDetailChanged(GradableItem gradableItem, GradeDetail grade, CourseMembership courseUser) {
  }

  /**
   * By default this forwards each grade to gradeDetailChanged, passing the grade's own course
   * membership; override it to handle the whole batch at once.
   */
  default void gradeDetailsChanged(GradableItem gradableItem, List<GradeDetail> grades) {
    grades.forEach(grade -> gradeDetailChanged(gradableItem, grade, grade.getCourseMembership()));
  }

  /**
   * Called when a group grade attempt is modified
   * 
   * @param groupAttempt the attempt
   */
  default void groupGradeAttemptChanged(GroupAttempt groupAttempt) {
  }

  /**
   * Called when an attempt is cleared, i.e. deleted
   * 
   * @param gradableItem the grade item
   * @param attemptId the attempt's id
   * @param courseUser the connected course user
   * @param hasAttemptsRemaining whether there are remaining attempts for this student
   */
  default void attemptCleared(GradableItem gradableItem, Id attemptId, CourseMembership courseUser, boolean hasAttemptsRemaining) {
  }

  /**
   * Called when a group attempt is cleared (deleted).
   * 
   * @param gradeItem the grade item
   * @param groupAttempt the group attempt being deleted
   * @param individualAttempts the individual attempts being deleted
   */
  default void groupAttemptCleared(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts) {
  }

  /**
   * Creates or updates a gradebook notification for an item needing staged grade reconciliation.
   * 
   * @param gradableItem the item that needs its grades reconciled.
   */
  default void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem) {
  }

  /**
   * Deletes the gradebook notification for an item needing staged grade reconciliation.
   *
   * @param gradableItem the item that needs its grades reconciled.
   */
  default void deleteNeedsReconciliationNotification(GradableItem gradableItem) {
  }

  /**
   * Called only for non-group attempts; group attempts go to newGroupAttemptSaved.
   */
  default void newAttemptSaved(AttemptDetail attempt) {
  }
  
  default void newGroupAttemptSaved(GroupAttempt attempt) {
  }
}
