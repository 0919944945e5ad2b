/*
 * Checked exception for failed language pack installs: the no-argument form uses a fixed default
 * message, and the other forms carry the caller's message and optionally a cause.
 */
package blackboard.platform.intl.langpack;

public class LanguagePackInstallationException extends Exception
{

  private static final long serialVersionUID = 1322830359794346155L;

  private static final String DEF_MESSAGE = "Installation of Language pack failed";

  public LanguagePackInstallationException()
  {
    super(DEF_MESSAGE);
  }

  public LanguagePackInstallationException(String msg)
  {
    super(msg);
  }

  public LanguagePackInstallationException(String msg, Exception nestedException)
  {
    super(msg, nestedException);
  }
}
