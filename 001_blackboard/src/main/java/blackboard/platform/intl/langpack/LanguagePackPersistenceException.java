/*
 * Checked exception signalling failed language pack persistence, carrying a default or given
 * message and an optional cause.
 */
package blackboard.platform.intl.langpack;

public class LanguagePackPersistenceException extends Exception
{
  /**
   * Not final, so reassigning it changes the message of later no-argument constructions.
   */
  static String DEF_MESSAGE = "Persistence of Language pack failed";

  public LanguagePackPersistenceException()
  {
    super(DEF_MESSAGE);
  }

  public LanguagePackPersistenceException(String msg)
  {
    super(msg);
  }

  public LanguagePackPersistenceException(String msg, Exception nestedException)
  {
    super(msg, nestedException);
  }
}
