package blackboard.data.course;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of merging a child course into a master course: one message for each enrollment of
 * the child course that could not be carried over to the master. An empty list means the merge
 * enrolled everyone.
 */
public class FailedCrossListEnrollments
{
  /**
   * This list only ever grows through addFailedEnrollmentMessage, so messages keep the order in
   * which they were recorded.
   */
  private final List<String> _failedEnrollmentMessages = new ArrayList<>();

  /**
   * Records an enrollment that failed, with the reason shown to the administrator.
   */
  public void addFailedEnrollmentMessage(String message)
  {
    _failedEnrollmentMessages.add(message);
  }

  /**
   * Returns the messages of all failed enrollments, in the order they were recorded.
   */
  public List<String> getAllFailedEnrollmentMessages()
  {
    // Callers cannot change the list through this view, but it still shows messages added later.
    return Collections.unmodifiableList(_failedEnrollmentMessages);
  }
}
