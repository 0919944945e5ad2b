package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.DelegatedGraderUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shrinks the student list of a RANDOM delegated grader whose random count went down (or whose
 * type changed): students are taken off the grader together with the staged attempts the grader has
 * not started grading. Students chosen by hand (fixed users) are kept while others remain, and
 * graded or draft-graded staged attempts are never deleted.
 */
public class DelegatedAttemptsForRandomTypeHelper
{
  private final Id _gradableItemId;
  private final Id _graderUserId;

  public DelegatedAttemptsForRandomTypeHelper(Id gradableItemId, Id graderUserId)
  {
    _gradableItemId = gradableItemId;
    _graderUserId = graderUserId;
  }

  /**
   * Deletes the grader's ungraded staged group attempts and takes their students off the grader.
   *
   * @return the grader users removed
   */
  public Set<DelegatedGraderUser> deleteExtraneousStagedGroupAttempts(Id gradableItemId, Id graderUserId,
                                                                     Set<DelegatedGraderUser> users)
  {
    // This uses the column and grader given as arguments, not those given to the constructor.
    Set<Id> removedStudents = new HashSet<>();
    for (StudentToStagedAttemptLookupItem item : StudentToStagedAttemptLookupItemDAO.get()
        .loadStagedGroupAttemptLookupItems(gradableItemId, graderUserId))
    {
      // Only ungraded attempts are deleted. A student is still taken off the grader if any one of
      // their staged group attempts was deleted, even when another one was graded.
      if (!item.isGradedOrDraftGraded())
      {
        GroupAttemptStagedGradingDAO.get().deleteById(item.getStagedAttemptId());
        removedStudents.add(item.getCourseMembershipId());
      }
    }
    Set<DelegatedGraderUser> deleted = new HashSet<>();
    // A null users set deletes the attempts but removes no grader users.
    if (users != null)
    {
      for (DelegatedGraderUser user : users)
      {
        if (removedStudents.contains(user.getCourseUserId()))
        {
          deleteUser(user, deleted);
        }
      }
    }
    return deleted;
  }

  /**
   * Takes up to excessStudents students off the grader, choosing among those whose staged attempts
   * are all ungraded, and deletes those staged attempts.
   *
   * @return the grader users removed
   */
  public Set<DelegatedGraderUser> deleteExtraneousStagedAttempts(int excessStudents, Set<DelegatedGraderUser> users,
                                                                List<StudentToStagedAttemptLookupItem> stagedAttempts)
  {
    Map<Id, List<StudentToStagedAttemptLookupItem>> byStudent = new HashMap<>();
    // One graded or draft-graded attempt protects all of that student's attempts and keeps the
    // student on the grader.
    Set<Id> studentsWithGrading = new HashSet<>();
    for (StudentToStagedAttemptLookupItem item : stagedAttempts)
    {
      byStudent.computeIfAbsent(item.getCourseMembershipId(), k -> new ArrayList<>()).add(item);
      if (item.isGradedOrDraftGraded())
      {
        studentsWithGrading.add(item.getCourseMembershipId());
      }
    }
    Set<DelegatedGraderUser> deleted = new HashSet<>();
    if (users == null)
    {
      return deleted;
    }
    // Non-fixed students come first, so fixed users are removed only when too few non-fixed
    // students qualify.
    for (DelegatedGraderUser user : orderNonFixedFirst(users))
    {
      // The limit is checked before each student, so an excessStudents of 0 or less removes
      // nobody. For example, with an excess of 2 and three students qualifying, the first two in
      // order are removed.
      if (deleted.size() >= excessStudents)
      {
        break;
      }
      List<StudentToStagedAttemptLookupItem> items = byStudent.get(user.getCourseUserId());
      // Students with no staged attempts are skipped here;
      // deleteExtraneousStudentsWithNoStagedAttempts handles them.
      if (items == null || studentsWithGrading.contains(user.getCourseUserId()))
      {
        continue;
      }
      for (StudentToStagedAttemptLookupItem item : items)
      {
        AttemptStagedGradingDAO.get().deleteById(item.getStagedAttemptId());
      }
      deleteUser(user, deleted);
    }
    return deleted;
  }

  /**
   * Takes up to excessStudents students without any staged attempt off the grader.
   *
   * @return the grader users removed
   */
  public Set<DelegatedGraderUser> deleteExtraneousStudentsWithNoStagedAttempts(long excessStudents, Id delegatedGraderId,
                                                                              Set<DelegatedGraderUser> users)
  {
    // This query uses the column and grader given to the constructor.
    Set<Id> withoutAttempts = new HashSet<>();
    for (DelegatedGraderUser user : DelegatedGraderUserDAO.get()
        .loadStudentsWithNoStagedAttempts(delegatedGraderId, _gradableItemId, _graderUserId))
    {
      withoutAttempts.add(user.getCourseUserId());
    }
    Set<DelegatedGraderUser> deleted = new HashSet<>();
    if (users == null)
    {
      return deleted;
    }
    for (DelegatedGraderUser user : orderNonFixedFirst(users))
    {
      if (deleted.size() >= excessStudents)
      {
        break;
      }
      if (withoutAttempts.contains(user.getCourseUserId()))
      {
        deleteUser(user, deleted);
      }
    }
    return deleted;
  }

  private static List<DelegatedGraderUser> orderNonFixedFirst(Set<DelegatedGraderUser> users)
  {
    List<DelegatedGraderUser> ordered = new ArrayList<>();
    for (DelegatedGraderUser user : users)
    {
      if (!user.isFixedUser())
      {
        ordered.add(user);
      }
    }
    for (DelegatedGraderUser user : users)
    {
      if (user.isFixedUser())
      {
        ordered.add(user);
      }
    }
    return ordered;
  }

  private static void deleteUser(DelegatedGraderUser user, Set<DelegatedGraderUser> deleted)
  {
    // A user that has not been stored yet only goes into the result; there is no row to delete.
    if (Id.isValidPkId(user.getId()))
    {
      DelegatedGraderUserDAO.get().deleteById(user.getId());
    }
    deleted.add(user);
  }
}
