/*
 * Writes course content handler settings. persist hands one setting to the base persister with
 * CourseContentHandlerDbMap. populateCourseContentHandlers adds the missing settings of a course
 * in one INSERT ... SELECT statement.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.CourseContentHandlersDbPersister;

/**
 * Writes the content handler settings of courses to course_content_handlers with plain INSERT and
 * UPDATE statements (the key comes from course_content_handlers_seq).
 */
public class CourseContentHandlersDbPersisterImpl extends NewBaseDbPersister<CourseContentHandler>
    implements CourseContentHandlersDbPersister
{
  /** A setting, available, for each content handler that the course has none for. */
  private static final String POPULATE_SQL =
      "INSERT INTO course_content_handlers (crsmain_pk1, content_handlers_pk1, available_ind) "
      + "SELECT ?, ch.pk1, 'Y' FROM content_handlers ch WHERE NOT EXISTS "
      + "(SELECT 1 FROM course_content_handlers cch WHERE cch.crsmain_pk1 = ? AND cch.content_handlers_pk1 = ch.pk1)";

  public CourseContentHandlersDbPersisterImpl()
  {
    super(false);
  }

  @Override
  public void persist(CourseContentHandler handler) throws ValidationException, PersistenceException
  {
    super.doPersist(CourseContentHandlerDbMap.MAP, handler, null);
  }

  @Override
  public void populateCourseContentHandlers(Course course) throws PersistenceException
  {
    try
    {
      JdbcQueryHelper helper = new JdbcQueryHelper(POPULATE_SQL);
      // The course id is bound twice: once as the inserted crsmain_pk1 and once inside NOT EXISTS,
      // so a second run inserts nothing. Example: with three content handlers and one existing
      // setting, two rows are inserted. course must be non-null.
      helper.setId(1, course.getId());
      helper.setId(2, course.getId());
      helper.executeUpdate();
    }
    catch (PersistenceRuntimeException e)
    {
      // The helper reports failures as an unchecked exception; it is rewrapped as the checked
      // PersistenceException that the interface declares, keeping the cause.
      throw new PersistenceException(e.getMessage(), e);
    }
  }
}
