package blackboard.platform.security;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.platform.ultra.UltraUiManager;

import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class SecurityDbUtil
{
  private static final String BUNDLE_KEY = "security";

  /**
   * Defines key for system registry item which governs whether or not new accounts may be created.
   */
  public static final String ACCOUNT_CREATION = "user_creation";

  /**
   * system registry key for url to request password
   */
  public static final String PASSWORD_URL = "url_to_request_password";

  /**
   * Key used to set the {@link Context} attribute to disable promotion to guest user.
   */
  @VisibleForTesting
  protected static final String DISABLE_PROMOTION_TO_GUEST = "disable.promotion.to.guest";

  public static final String SYSTEM_REGISTRY_KEY_FOR_LINK_EXPIRATION_TIME = "blackboard.platform.servlet.PasswordManagerServlet-linkExpirationTimeInMilliseconds";
  /**
   * Stored in the registry as a decimal string of milliseconds: 900000 = 15 * 60 * 1000.
   */
  public static final long DEFAULT_FORGOT_PASSWORD_LINK_EXPIRATION_TIME_IN_MILLISECONDS = 900000; // default value is 15 minutes

  /**
   * Retrieve the default loader for the EntitlementDb.
   * A {@link PersistenceException} is rethrown as a {@link PersistenceRuntimeException}.
   */
  public static EntitlementDbLoader getEntitlementDbLoader()
  {
     try
    {
      return(EntitlementDbLoader.Default.getInstance());
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

  }

  /**
   * Binds a context to req only for the product name lookup. Any exception becomes a
   * RuntimeException with the localized context-manager-unavailable message. A null product name
   * falls back to a fixed default title.
   */
  public static String getSoftwareTitle(HttpServletRequest req)
  {
    String softwareTitle = null;
    ContextManager ctxMgr = null;
    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctxMgr.setContext(req);
      softwareTitle = LicenseManagerFactory.getInstance()
        .getLongProductName();
    }
    catch(Exception e)
    {
      throw new RuntimeException(
        BundleManagerFactory.getInstance()
        .getBundle(BUNDLE_KEY)
        .getString("security.context.mgr.unavailable")
      );
    }
    finally
    {
      // ctxMgr stays null when ContextManagerFactory.getInstance() itself throws, so there is then
      // nothing to release; otherwise the context is released even when the lookup failed.
      if (ctxMgr != null)
      {
        ctxMgr.releaseContext();
      }
    }

    if (softwareTitle == null)
    {
      //use default
      softwareTitle = "Blackboard";
    }

    return softwareTitle;
  }

  public static boolean getPortalDirectEntry()
  {
    // With the Ultra UI enabled, direct portal entry is always off and the registry is never read.
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      return false;
    }

    // Registry failures are logged and read as false instead of propagating.
    try
    {
      return SystemRegistryUtil.getBoolean("portal_direct_entry", false);
    }
    catch (Exception pe)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", pe);
      return false;
    }
  }

  /**
   * Returns false when no context is bound or when the context carries the attribute set by
   * disablePromotionToGuest; only then is the registry flag read, defaulting to false. Any
   * exception, including a ClassCastException from a non-Boolean attribute, is rethrown as a
   * RuntimeException with the localized message.
   */
  public static boolean getGuestAllowed()
  {

    ContextManager ctxMgr = null;

    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      Context ctx = ctxMgr.getContext();
      if (ctx == null)
      {
        return false;
      }

      Boolean disablePromotion = (Boolean) ctx.getAttribute(DISABLE_PROMOTION_TO_GUEST);
      if (Boolean.TRUE.equals(disablePromotion))
      {
        return false;
      }


      return SystemRegistryUtil.getBoolean("ovr_allow_guest", false);
    }
    catch(Exception exc)
    {
      throw new RuntimeException(
        BundleManagerFactory.getInstance()
          .getBundle(BUNDLE_KEY)
          .getString("security.context.mgr.unavailable")
      );
    }
  }

  /**
   * Returns boolean indicating whether or not builtin account creation form is to be exposed.
   */
  public static boolean getCreateAccountAllowed()
  {
    return ( SystemRegistryUtil.getBoolean( ACCOUNT_CREATION, false) );
  }

  public static boolean getRetrievePasswordAllowed()
  {
    ContextManager ctxMgr = null;
    Context ctx = null;

    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctx = ctxMgr.getContext ();
      // With no bound context the result is false and the registry flag is not read.
      if (ctx == null)
      {
        return false;
      }
      return SystemRegistryUtil.getBoolean("inst_lost_password_ind", false);
    }
    catch (Exception exc)
    {
      throw new RuntimeException(
        BundleManagerFactory.getInstance()
          .getBundle(BUNDLE_KEY)
          .getString("security.context.mgr.unavailable")
      );
    }

  }

  /**
   * Returns URL which directs users to a location where they may reset their password.
   * This property specifies the URL to which the user will be redirected if the user
   * specifies that a new password should be generated.
   */
  public static String getForgotPasswordUrl()
  {
    ContextManager ctxMgr = null;
    Context ctx = null;

    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctx = ctxMgr.getContext();

      // Null is returned both when no context is bound and when the registry holds no URL, so
      // callers cannot tell the two cases apart.
      if (ctx == null)
      {
        return null;
      }
      return ( SystemRegistryUtil.getString(PASSWORD_URL, null) );
    }
    catch (Exception exc)
    {
      throw new RuntimeException(
        BundleManagerFactory.getInstance()
          .getBundle(BUNDLE_KEY)
          .getString("security.context.mgr.unavailable")
      );
    }
  }

/**
 * Returns expiration time for forgot password url in milliseconds.
 * Default value for expiration time is 15 min.
 * If there is no system registry value for the forgot password expiration time,
 * then default value is set in the system registry and returned as result.
 * 
 * @return expiration time in milliseconds of forgot password link
 */
  @VisibleForTesting
  public static long getLinkExpirationTime()
  {
    long linkExpirationTime = DEFAULT_FORGOT_PASSWORD_LINK_EXPIRATION_TIME_IN_MILLISECONDS;
    
    Optional<String> valueFromRegistry = Optional
        .ofNullable(SystemRegistryUtil.getString(SYSTEM_REGISTRY_KEY_FOR_LINK_EXPIRATION_TIME, null));

    // A value that is not a plain decimal long makes Long.parseLong throw NumberFormatException,
    // which is not caught here. An absent key is written once, so later calls take the first
    // branch.
    if (valueFromRegistry.isPresent()) {
      // value is found in the system registry then it is parsed to long
      linkExpirationTime = Long.parseLong(valueFromRegistry.get());
    } else {
      // value is not found in the system registry then the default value is stored there
      SystemRegistryUtil.setString(SYSTEM_REGISTRY_KEY_FOR_LINK_EXPIRATION_TIME,
          Long.toString(linkExpirationTime));
    }
    
    return linkExpirationTime;
  }
  
  /**
   * Sets the {@link Boolean#TRUE} context attribute which keeps the current user
   * from being promoted to the "guest" role.
   */
  public static void disablePromotionToGuest()
  {
    // Requires a current context. The attribute lives on that Context object only, so it affects
    // getGuestAllowed only while the same context is current.
    ContextManagerFactory.getInstance().getContext()
      .setAttribute(DISABLE_PROMOTION_TO_GUEST, Boolean.TRUE);
  }
}
