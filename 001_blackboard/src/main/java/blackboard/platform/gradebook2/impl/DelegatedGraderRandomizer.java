package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives each RANDOM delegated grader of a column as many students as its random count asks for.
 * Students a grader already has are kept (hand-picked ones first); new students are drawn at random
 * among those with the fewest graders so far, so the work is spread evenly.
 */
public class DelegatedGraderRandomizer
{
  /**
   * Only course users with role 'S' and row_status 0 count as students here; a grader's students
   * outside this list are dropped in keepExisting.
   */
  private static final String COURSE_STUDENTS =
      "SELECT pk1 FROM course_users WHERE crsmain_pk1 = ? AND role = 'S' AND row_status = 0";

  /**
   * Hands out the shared randomizer.
   */
  public static final class Factory
  {
    private static final DelegatedGraderRandomizer INSTANCE = new DelegatedGraderRandomizer();

    private Factory()
    {
    }

    public static DelegatedGraderRandomizer getInstance()
    {
      return INSTANCE;
    }
  }

  /**
   * Fills or trims the student lists of the RANDOM graders in place; the graders are persisted by
   * the caller.
   */
  public void distributeRandomGraders(Id courseId, Collection<DelegatedGrader> graders)
  {
    List<Id> students = new JdbcQueryHelper(COURSE_STUDENTS).setId(1, courseId).getAllIds(CourseMembership.DATA_TYPE);
    // Number of random graders each student has so far; its keys are also the students still
    // eligible, which keepExisting checks.
    Map<Id, Integer> load = new HashMap<>();
    for (Id student : students)
    {
      load.put(student, 0);
    }

    List<DelegatedGrader> randomGraders = new ArrayList<>();
    for (DelegatedGrader grader : graders)
    {
      if (grader.getType() == DelegatedGrader.GraderType.RANDOM)
      {
        randomGraders.add(grader);
        // Every random grader's kept students are counted before any new draw, so the first
        // grader's draws already see the load of the later ones.
        keepExisting(grader, load);
      }
    }

    for (DelegatedGrader grader : randomGraders)
    {
      Set<Id> assigned = new HashSet<>();
      if (grader.getDelegatedUsers() != null)
      {
        for (DelegatedGraderUser user : grader.getDelegatedUsers())
        {
          assigned.add(user.getCourseUserId());
        }
      }
      List<Id> candidates = new ArrayList<>();
      for (Id student : students)
      {
        if (!assigned.contains(student))
        {
          candidates.add(student);
        }
      }
      // Shuffle first, then a stable sort by load: students with equal load keep their random
      // order, so ties are broken at random.
      Collections.shuffle(candidates);
      candidates.sort(Comparator.comparingInt(load::get));
      // keepExisting has already trimmed each grader to randomCount. Example: randomCount 5, 2
      // kept and 10 candidates adds 3; with only 1 candidate it adds 1.
      int missing = Math.min(grader.getRandomCount() - assigned.size(), candidates.size());
      for (int i = 0; i < missing; i++)
      {
        Id student = candidates.get(i);
        grader.addCourseUser(student, false);
        // Raised at once, so later graders in this call prefer other students.
        load.merge(student, 1, Integer::sum);
      }
    }
  }

  /**
   * Keeps at most randomCount of the grader's current students that are still in the course,
   * hand-picked ones first, and counts them in the load.
   */
  private static void keepExisting(DelegatedGrader grader, Map<Id, Integer> load)
  {
    Set<DelegatedGraderUser> users = grader.getDelegatedUsers();
    if (users == null)
    {
      return;
    }
    List<DelegatedGraderUser> ordered = new ArrayList<>(users);
    // false sorts before true, so fixed (hand-picked) users come first and are the ones kept under
    // the cap.
    ordered.sort(Comparator.comparing(user -> !user.isFixedUser()));
    // The set returned by getDelegatedUsers is rebuilt from the sorted copy.
    users.clear();
    for (DelegatedGraderUser user : ordered)
    {
      // Users no longer among the course students are dropped, as are those beyond randomCount.
      if (users.size() < grader.getRandomCount() && load.containsKey(user.getCourseUserId()))
      {
        users.add(user);
        load.merge(user.getCourseUserId(), 1, Integer::sum);
      }
    }
  }
}
