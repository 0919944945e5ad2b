package blackboard.servlet.util;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.log.LogServiceFactory;

/**
 * Whether the editor's spell checker may be offered.
 */
public final class SpellCheckUtil
{
  /** Application handle of the editor's spell checker tool. */
  public static final String SPELLCHECK_APPLICATION = "bb-vtbe-tinymce-spellcheck";

  private SpellCheckUtil()
  {
  }

  /**
   * @return true when the spell checker tool is installed and not disabled by the administrator
   */
  public static boolean isSpellCheckEnabled()
  {
    try
    {
      NavigationApplication app = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(SPELLCHECK_APPLICATION);
      // A tool that is not found or is disabled counts as off.
      return app != null && !app.isDisabled();
    }
    catch (KeyNotFoundException e)
    {
      // The tool is not installed: off, and nothing is logged.
      return false;
    }
    catch (PersistenceException e)
    {
      // Any other read failure is logged and counts as off, so the editor still opens without the
      // spell checker.
      LogServiceFactory.getInstance().logError("Could not read the spell checker tool", e);
      return false;
    }
  }
}
