package blackboard.platform.branding;

import blackboard.data.registry.UserRegistryUtil;
import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the personal style a user chose for the user interface, kept in the user's registry.
 */
public final class PersonalStyleHelper
{
  /**
   * User registry key holding the personal style.
   */
  public static final String PERSONAL_STYLE_KEY = "personal_style";

  /**
   * Personal style value that asks for the high-contrast palette.
   */
  public static final String HIGH_CONTRAST = "highContrast";

  /**
   * Request attribute that caches the answer for the rest of the request.
   */
  private static final String REQUEST_ATTRIBUTE = PersonalStyleHelper.class.getName() + ".highContrast";

  private PersonalStyleHelper()
  {
  }

  /**
   * @return true when the user of the current context chose the high-contrast style; false for
   *         guests and when the setting cannot be read
   */
  public static boolean isHighContrast(HttpServletRequest request)
  {
    Object cached = request.getAttribute(REQUEST_ATTRIBUTE);
    // The answer is computed once per request, false included, so later calls skip the registry.
    if (cached instanceof Boolean)
    {
      return (Boolean) cached;
    }
    boolean highContrast = false;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User user = ctx.getUser();
    if (user != null)
    {
      try
      {
        highContrast = HIGH_CONTRAST.equals(UserRegistryUtil.getString(user.getId(), PERSONAL_STYLE_KEY, null));
      }
      catch (Exception e)
      {
        // Any read failure is logged and treated as the normal style, so the page still renders.
        LogServiceFactory.getInstance().logError("Could not read the personal style of " + user.getId(), e);
      }
    }
    // Cached even after a failure, so one request logs the error at most once.
    request.setAttribute(REQUEST_ATTRIBUTE, highContrast);
    return highContrast;
  }
}
