/*
 * Database transaction that attaches a child course to a master course through the course-course
 * manager and, unless told to ignore them, turns enrollment failures into an exception.
 */
package blackboard.data.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.FailedCrossListEnrollments;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

public class MergeCoursesTransaction extends DatabaseTransaction
{
  private Id _childCourseId;
  private Id _masterCourseId;
  private boolean _ignoreEnrollmentFailures;

  public MergeCoursesTransaction(Id childCourseId, Id masterCourseId, boolean ignoreEnrollmentFailures)
  {
    super("mergeCoures");
    _childCourseId = childCourseId;
    _masterCourseId = masterCourseId;
    _ignoreEnrollmentFailures = ignoreEnrollmentFailures;
  }


  @Override
  public void run(Connection con) throws PersistenceException, ValidationException
  {
    try
    {
      // The merge result is stored in the inherited _result field and cast to
      // FailedCrossListEnrollments to read its failure messages.
      _result = CourseCourseManagerFactory.getInstance().addChildToMaster(_childCourseId, _masterCourseId);
      List<String> failedEnrollmentMessages = ((FailedCrossListEnrollments)_result).getAllFailedEnrollmentMessages();
      // A null or empty message list counts as success; with ignoreEnrollmentFailures set,
      // failures never throw.
      if(!_ignoreEnrollmentFailures && failedEnrollmentMessages != null && failedEnrollmentMessages.size() > 0)
      {
        throw new FailedCrossListEnrollmentsException((FailedCrossListEnrollments) _result);
      }
    }
    catch (IllegalArgumentException iae)
    {
      // Argument errors from the manager surface as a ValidationException that keeps the same
      // message.
      throw new ValidationException(iae.getMessage());   
    }
  }
}
