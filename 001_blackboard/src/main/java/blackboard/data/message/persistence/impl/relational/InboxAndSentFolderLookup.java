/*
 * Holds the two system folder rows that every relational message box shares, loading each by its
 * system label on first use and keeping it in a static field from then on.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * The two shared system folder rows of the relational message boxes, read once.
 */
public final class InboxAndSentFolderLookup
{
  /**
   * System labels by which the two rows are found in course_msg_folder.
   */
  public static final String INBOX_LABEL = "message.inbox";
  public static final String SENT_LABEL = "message.sent";

  /**
   * Volatile so a row loaded by one thread is visible to the others; null means not loaded yet.
   */
  private static volatile CourseMessageFolder _inbox;
  private static volatile CourseMessageFolder _sent;

  private InboxAndSentFolderLookup()
  {
  }

  public static CourseMessageFolder getInboxFolder()
  {
    if (null == _inbox)
    {
      _inbox = load(INBOX_LABEL);
    }
    return _inbox;
  }

  public static CourseMessageFolder getSentFolder()
  {
    if (null == _sent)
    {
      _sent = load(SENT_LABEL);
    }
    return _sent;
  }

  private static CourseMessageFolder load(String label)
  {
    try
    {
      return CourseMessageFolderDAO.get().loadBySystemLabel(label);
    }
    catch (KeyNotFoundException e)
    {
      // A missing row becomes an unchecked exception and the field stays null, so the next call
      // tries the load again.
      throw new PersistenceRuntimeException("The system folder " + label + " is missing from course_msg_folder", e);
    }
  }
}
