package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handler for clearing assessment data from a course.
 */
public class AssessmentRecycleHandler extends AbstractRecycleHandler
{
  private static final String ASSESSMENT_DIR = "assessment";
  public AssessmentRecycleHandler(Course course)
  {
    super(course);
  }

  /**
   * Performs the recycle of the given course's assessment data. No error is thrown if the pile of assessment data doesn't exist
   *
   * If succeeds, meaning no errors, it will remove all assessment references in:
   *  - qti_asi_data
   *  - qti data
   *  - File Data
   */
  @Override
  public void execute()
  {
    try
    {
      // Only top-level assessments are selected (parent_pk1 IS NULL); their descendants are
      // removed through deleteCourseAssessmentData.
      List<Long> assessments = getAssessmentIdsFromCourse(_course.getId());

      String formatString = "Found the following {0} assessments for course {1}: {2}.";
      MessageFormat messageFormat = new MessageFormat(formatString);
      LogServiceFactory.getInstance().logInfo(messageFormat.format(new Object[]{assessments.size(), _course.getId(),
          Arrays.toString(assessments.toArray())}));

      for (Long assessmentId : assessments)
      {
        deleteCourseAssessmentData(assessmentId);
      }

      // Files are removed only after all database rows are gone; if a database error is thrown
      // first, the directory is left untouched.
      recycleDir(ASSESSMENT_DIR);
    }
    catch(PersistenceException e)
    {
      // Wrap persistence exceptions as runtime exceptions.
      throw new PersistenceRuntimeException(e);
    }
    catch (FileSystemException | IOException e)
    {
      // Wrap file system errors as runtime exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * Perform a depth-first deletion of all traces of assessments
   *
   * Delete each descendant's course assessment, then delete the parent course assessment
   * @param assessmentId The top level assessment pk1 id
   * @throws PersistenceException If data persistence error occurs
   */
  private void deleteCourseAssessmentData(Long assessmentId) throws PersistenceException
  {
    // This query returns every descendant of the given assessment, not just its direct children,
    // as "descendant_pk1".
    ExternalSelectQuery selectQtiDescendantQuery = ExternalQueryFactory.getInstance().loadSelect("assessment/query_qti_descendants/query.qti.descendants");
    selectQtiDescendantQuery.setVariable("p1", assessmentId);
    selectQtiDescendantQuery.setResultHandler((q, rst) ->
    {
      List<Object> results1 = new ArrayList<Object>();
      while (rst.next())
      {
        Long pk1 = rst.getLong("descendant_pk1");
        results1.add(pk1);
      }
      return results1;
    });
    selectQtiDescendantQuery.run();
    List<Long> results = selectQtiDescendantQuery.getResults();
    // Descendants are deleted before their parent, so that no child row points to a parent that is
    // already gone.
    for (Long assessmentItemId : results)
    {
      deleteCourseAssessment(assessmentItemId);
    }
    deleteCourseAssessment(assessmentId);
  }

  /**
   * Calls the DB sp rm_qti_asi_data to actually delete the course assessment data
   *
   * @param assessmentId The assessment id to remove
   */
  private void deleteCourseAssessment(Long assessmentId)
  {
    // A null connection lets the helper supply its own connection. The final true marks the
    // statement as a stored procedure call.
    JdbcQueryHelper query = new JdbcQueryHelper((Connection) null, "{call rm_qti_asi_data(?,?)}", true);
    query.setLong(1, assessmentId);
    // The second argument of the procedure is always passed as 1.
    query.setInt(2, 1);
    query.execute();
  }

  /**
   * Find each assessment id associated with the courseId
   * @param courseId The course Id to remove
   * @return All the assessment pk1 ids associated with the course
   */
  @VisibleForTesting
  public List<Long> getAssessmentIdsFromCourse(Id courseId)
  {
    List<Long> assessments = new ArrayList<Long>();
    // An assessment with no parent is a root; an empty result means nothing is deleted and the
    // assessment directory is still cleared.
    JdbcQueryHelper query = new JdbcQueryHelper("SELECT pk1 FROM qti_asi_data WHERE crsmain_pk1 = ? AND parent_pk1 IS NULL");
    query.setId(1, courseId);
    query.forEach(q ->
    {
      Long id = q.getLong(1);
      assessments.add(id);
    });
    return assessments;
  }
}
