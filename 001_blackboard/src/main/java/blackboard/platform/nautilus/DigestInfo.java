package blackboard.platform.nautilus;

import blackboard.persist.Id;

/**
 * One summary e-mail for a user: a digest of notifications or the summary of a notification blitz
 * in a course.
 */
public class DigestInfo
{
  /**
   * Set once in the constructor; none is checked for null, so any getter may return null.
   */
  private final String _subject;
  private final String _message;
  private final String _to;
  private final Id _courseId;

  /**
   * @param subject the e-mail's subject
   * @param message the e-mail's body (HTML)
   * @param to the text of the e-mail's "to" field
   * @param courseId the course the e-mail is about
   */
  public DigestInfo(String subject, String message, String to, Id courseId)
  {
    _subject = subject;
    _message = message;
    _to = to;
    _courseId = courseId;
  }

  public String getSubject()
  {
    return _subject;
  }

  public String getMessage()
  {
    return _message;
  }

  public String getTo()
  {
    return _to;
  }

  public Id getCourseId()
  {
    return _courseId;
  }
}
