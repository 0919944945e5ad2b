/*
 * Prepares the attributes a page needs to show the cookie disclosure plug-in, and reports whether
 * disclosure is enabled and whether the consent cookie was sent. setLoginPageSupport looks up the
 * plug-in and, if it exists, stores its URI stem and a nonce parameter on the PageContext. It then
 * sets the enabled flag, which stays false if the plug-in is absent or any step throws.
 */
package blackboard.platform.security;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.session.CookieUtil;

import javax.servlet.jsp.PageContext;

public class CookieDisclosureHelper
{
  public static final String HANDLE = "cookie-disclosure";
  public static final String VENDOR = "bb";
  public static final String NONCE_ID = "blackboard.plugin.cookieDisclosure";
  public static final String COOKIE_DISCLOSURE_ENABLED_KEY = "PRIVACY_POLICY_ENABLED_KEY";

  public static final String COOKIE_CONSENT_COOKIE_NAME = "COOKIE_CONSENT_ACCEPTED";

  public static void setLoginPageSupport(PageContext pageContext)
  {
    boolean cookieDisclosureEnabled = false;

    try {

      PlugIn plugIn =
        PlugInManagerFactory.getInstance().getPlugIn(VENDOR, HANDLE);

      if(null != plugIn) {

        Context ctxt =
          ContextManagerFactory.getInstance().getContext();

        cookieDisclosureEnabled = isCookieDisclosureEnabled();

        String b2URLBase = PlugInUtil.getUriStem(plugIn, ctxt.getVirtualInstallation());
        pageContext.setAttribute("b2URLBase", b2URLBase);

        String nonceIdParameter;
        // Unboxing throws if "isloginPage" is not set; the catch below logs it and the flag stays
        // false.
        if((Boolean)pageContext.getAttribute("isloginPage")) {
          nonceIdParameter = NonceUtil.NONCE_KEY + "=login";
        } else {
          // Drops the stem's last character, so "abc/" becomes "abc", before it is bound into the
          // session nonce.
          String uri = b2URLBase.substring(0, b2URLBase.length() - 1);
          nonceIdParameter = NonceUtil.NONCE_KEY + "=" + NonceUtil.create(ctxt.getSession(), NONCE_ID, uri);
        }
        pageContext.setAttribute("nonceIdParameter", nonceIdParameter);

      }

    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Error during cookie disclosure components setting.", e);
    }
    // Set outside the try so the page gets a value even when setup failed.
    pageContext.setAttribute("isCookieDisclosuredEnabled", Boolean.valueOf(cookieDisclosureEnabled));
  }

  public static boolean isCookieDisclosureEnabled()
  {
    // Treated as enabled when the registry holds no value for the key.
    return SystemRegistryUtil.getBoolean(COOKIE_DISCLOSURE_ENABLED_KEY, true);
  }

  public static boolean isCookieSet()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Consent counts only when the cookie's value is "true".
    return CookieUtil.isCookiePresent(ctx.getRequest(), COOKIE_CONSENT_COOKIE_NAME, "true", false);
  }
}
