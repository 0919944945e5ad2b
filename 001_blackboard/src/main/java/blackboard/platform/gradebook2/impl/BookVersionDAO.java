package blackboard.platform.gradebook2.impl;

import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Reads the current gradebook version. Gradebook rows take their version numbers from the sequence
 * gradebook_version_seq, so a book loaded at version N can later ask for the rows changed after N.
 */
public class BookVersionDAO
{
  private static final String CURRENT_VERSION = "SELECT last_value FROM gradebook_version_seq";

  public static BookVersionDAO get()
  {
    return new BookVersionDAO();
  }

  /**
   * @return the highest version number handed out so far
   */
  public long getBookVersion()
  {
    Long version = new JdbcQueryHelper(CURRENT_VERSION).getFirstLong(0L);
    // A null result is read as version 0.
    return (version == null) ? 0L : version;
  }
}
