package blackboard.platform.nautilus.service.impl;

import blackboard.platform.intl.BundleManagerFactory;

import java.sql.SQLException;

/**
 * Base of the notification managers: messages from the "nautilus" bundle.
 */
public abstract class BaseManager
{
  /**
   * Name of the bundle of the notification messages.
   */
  protected static final String BUNDLE_NAME = "nautilus";

  protected BaseManager()
  {
  }

  /**
   * @return the text of the key in the "nautilus" bundle
   */
  protected static String getLocalizedString(String key)
  {
    return BundleManagerFactory.getInstance().getBundle(BUNDLE_NAME).getString(key);
  }

  /**
   * Tells whether an exception was caused by a unique key violation in the database (SQL state
   * 23505), optionally of a given constraint.
   *
   * @param e the exception
   * @param constraintName name of the constraint, or null for any
   */
  protected static boolean isUniqueKeyViolation(Exception e, String constraintName)
  {
    // Walks the whole cause chain, since the SQLException may be wrapped. The first SQLException
    // with that state decides the answer.
    for (Throwable t = e; t != null; t = t.getCause())
    {
      if (t instanceof SQLException && "23505".equals(((SQLException) t).getSQLState()))
      {
        // The name is matched as a substring of the message, and a null message is read as "null".
        return constraintName == null || String.valueOf(t.getMessage()).contains(constraintName);
      }
    }
    return false;
  }
}
