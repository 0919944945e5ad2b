package blackboard.servlet.util;

import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;

/**
 * The user's choice whether pages show their instructions (help text under the title), kept with the
 * user's data so it holds across sessions. Pages show instructions until the user hides them.
 */
public final class UserPageInstructionsSettingUtil
{
  /** Key of the setting in the user's data. */
  public static final String SHOW_PAGE_INSTRUCTIONS_KEY = "blackboard.servlet.showPageInstructions";

  private UserPageInstructionsSettingUtil()
  {
  }

  /**
   * @return true when the current user wants the page instructions shown (the default)
   */
  public static boolean getShowPageInstructions()
  {
    // The permanent scope keeps the choice across sessions; the "true" default shows instructions
    // to users who never chose.
    String value = UserDataServiceFactory.getInstance().getString(SHOW_PAGE_INSTRUCTIONS_KEY, UserDataService.Scope.PERMANENT,
                                                                   "true");
    // Any stored value other than "true", ignoring case, hides the instructions.
    return Boolean.parseBoolean(value);
  }
}
