package blackboard.platform.servlet;

import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.UrlParameterLock;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.session.BbSession;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Util class to help with inline receipts.
 *
 */

@PublicAPI
public class InlineReceiptUtil
{

  /**
   * Inline Receipt Base.
   */
  public static final String INLINE_RECEIPT_BASE = "inline_receipt";

  /**
   * Core Warnings Receipt Key.
   */
  private static final String CORE_WARNING_RECEIPT_KEY = "inline_receipt_core_warnings";

  /**
   * The key of the Receipt Options object.
   */
  public static final String RECEIPT_KEY = "inline_receipt_options";

  /**
   * Simple string key.
   */
  public static final String SIMPLE_STRING_KEY = "inline_receipt_message";

  /**
   * Simple error message key.
   */
  public static final String SIMPLE_ERROR_KEY = "inline_receipt_error_msg";

  /**
   * Simple bundle name.
   */
  public static final String SIMPLE_BUNDLE_NAME = "inline_receipt_bundle";

  /**
   * Simple resource key.
   */
  public static final String SIMPLE_RESOURCE_KEY = "inline_receipt_key";

  /**
   * Flag parameter marking that several receipt messages are in the URL.
   */
  public static final String MULTIPLE_RECEIPT_PARAMS = "inline_receipt_multiparam_msg";

  /**
   * The key of the parameter that has a count of the number of error mesages
   * in the URL.
   */
  public static final String MULTIPLE_ERROR_RECEIPT_PARAMCT = "inline_receipt_multiparam_err_msg_ct";

  public static final String MULTIPLE_SUCCESS_RECEIPT_PARAMCT = "inline_receipt_multiparam_success_msg_ct";

  /**
   * Get an array of NameValuePair from a ReceiptOptions object.  This can be used
   * to create an Inline Receipt URL
   *
   *  @deprecated This method should be removed and all components should get the InlineReceiptUtil
   * directly create the URL using addReceiptToUrl.
   */
  @Deprecated
  public static List<NameValuePair> getUrlParamsFromReceiptOptions (ReceiptOptions ro)
  {
    return getUrlParamsFromReceiptOptions(ro, true);
  }

  /**
   * Get an array of NameValuePair from a ReceiptOptions
   * @deprecated This method should be removed and all components should get the InlineReceiptUtil
   * directly create the URL using addReceiptToUrl.
   */
  @Deprecated
  public static List<NameValuePair> getUrlParamsFromReceiptOptions(ReceiptOptions ro, boolean secureReceipt)
  {
    logReceiptErrors(ro);

    List<NameValuePair> nvPairList = new ArrayList<NameValuePair>();

    List<ReceiptMessage> messages = ro.getMessages();

    // With two or more messages each one gets an indexed key, numbered separately per kind; for
    // example two errors and one success give inline_receipt_error_msg0, inline_receipt_error_msg1
    // and inline_receipt_message0, plus the flag and both counts.
    if (messages.size() > 1) //there's a need for multiple parameters now
    {
      int numErrors = ro.getErrorCount();
      int numSuccess = ro.getSuccessCount();
      int errorIndex = 0;
      int successIndex = 0;

      // getMessagesFromRequestParameters reads these three parameters to decide how many indexed
      // keys to look for, so the counts must match the indexes written below.
      nvPairList.add(new NameValuePair(MULTIPLE_RECEIPT_PARAMS, "true"));
      nvPairList.add(new NameValuePair(MULTIPLE_ERROR_RECEIPT_PARAMCT, Integer.toString(numErrors)));
      nvPairList.add(new NameValuePair(MULTIPLE_SUCCESS_RECEIPT_PARAMCT, Integer.toString(numSuccess)));

      String paramKey = "";

      for (ReceiptMessage msg : messages)
      {
        if (msg.isSuccess())
        {
          paramKey = SIMPLE_STRING_KEY + successIndex;
          successIndex++;
        }
        else
        {
          paramKey = SIMPLE_ERROR_KEY + errorIndex;
          errorIndex++;
        }

        nvPairList.add(new NameValuePair(paramKey, msg.getMessage()));
      }

    }
    else
    {
      try
      {
        // A single message uses the unindexed key; no messages yield no receipt parameters, and no
        // lock parameter either when secureReceipt is set.
        if (!messages.isEmpty())
        {
          ReceiptMessage message = ro.getMessages().get(0);

          if (message.isSuccess())
          {
            nvPairList.add(new NameValuePair(SIMPLE_STRING_KEY, message.getMessage()));
          }
          else
          {
            nvPairList.add(new NameValuePair(SIMPLE_ERROR_KEY, message.getMessage()));
          }
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException(e.getMessage(), e);
      }
    }

    // Each pair is followed directly by its lock parameter, so a secured list is twice as long as
    // the plain one, in order value then lock.
    if (secureReceipt)
    {
      List<NameValuePair> paramList = new ArrayList<NameValuePair>();

      for (NameValuePair nvPair : nvPairList)
      {
        paramList.add(nvPair);
        paramList.add(UrlParameterLock.getInstance().getSecureUrlParameter(nvPair));

      }
      nvPairList = paramList;
    }

    return nvPairList;
  }

  /**
   * Anything we know has an exception we will log here.  Not sure if we care about these
   * but it is something we do not loose!
   */
  private static void logReceiptErrors (ReceiptOptions ro)
  {
    // A null options object is accepted here, as addCoreReceipts may pass one through.
    if (ro != null)
    {
      for (ReceiptMessage message : ro.getMessages())
      {
        if (message.hasException())
        {
          LogServiceFactory.getInstance().logError(message.getMessage(), message.getException());
        }
      }
    }
  }

  /**
   * Take the messages from the ReceiptOptions object and add them to the session.
   *
   * @param request is now obsolete. It really should have been placed in the session
   */
  @Deprecated
  public static void addReceiptToRequest(HttpServletRequest request, ReceiptOptions ro)
  {
    addReceiptToRequest(ro);
  }

  /**
   * Take the messages from the ReceiptOptions object, together with any core
   * warnings from the Context, and store them in the BbSession.
   */
  public static void addReceiptToRequest(ReceiptOptions ro)
  {
    // Core warnings from the Context are merged in first and then cleared from it, so they reach
    // the session only once.
    ro = addCoreReceipts(ro);

    Context context = ContextManagerFactory.getInstance().getContext();
    BbSession session = context.getSession();
    // Messages are appended to whatever receipt is already stored in the session.
    ReceiptOptions existing = loadReceipt(session);
    if (existing != null && ro != null && existing != ro)
    {
      existing.addMessages(ro.getMessages());
      ro = existing;
    }
    storeReceipt(session, ro);
  }

  /**
   * Appends the messages to the core warnings kept in the current Context.
   */
  public static void addCoreReceiptToContext(ReceiptOptions ro)
  {
    logReceiptErrors(ro);

    Context context = ContextManagerFactory.getInstance().getContext();
    ReceiptOptions coreRo = (ReceiptOptions) context.getAttribute(CORE_WARNING_RECEIPT_KEY);

    // Repeated calls within one Context accumulate into the first options object stored, which
    // then absorbs later messages.
    if (coreRo != null)
    {
      coreRo.addMessages(ro.getMessages());
      ro = coreRo;
    }

    context.setAttribute(CORE_WARNING_RECEIPT_KEY, ro);
  }

  /**
   * Put a single message into the session as an inline success receipt.
   * This should only be used in BB code.  If 3rd party code wants to add
   * messages to the inline receipt they should add them to the URL and
   * to the ReceiptOptions object.
   */
  @Deprecated
  public static void addSuccessReceiptToRequest(HttpServletRequest request, String message)
  {
    addSuccessReceiptToRequest(message);
  }

  /**
   * Add a success message to the 'inline receipt' stored in the session.
   */
  public static void addSuccessReceiptToRequest(String message)
  {
    addReceiptToRequest(new ReceiptOptions(message));
  }

  /**
   * Put a single message into the session as an inline warning receipt.
   *  This should only be used in BB code.  If 3rd party code wants to add
   *  messages to the inline receipt they should add them to the URL and
   *  to the ReceiptOptions object.
   * @deprecated Use {@link #addWarningReceiptToRequest(String)} instead
   */
  @Deprecated
  public static void addWarningReceiptToRequest(HttpServletRequest request, String message)
  {
    addWarningReceiptToRequest(message);
  }

  /**
   * Add a warning to the BB Session which can be retrieved by the page with the inline receipt.
   * @param message the warning message to add.
   */
  public static void addWarningReceiptToBbSession(String message)
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    try
    {
      BbSession session = context.getSession();
      int i = 0;
      // Finds the first free indexed slot, so earlier warnings are kept; getMessagesFromBbSession
      // reads from index 0 up to the first null, so slots must stay contiguous.
      while (session.getGlobalKey(SIMPLE_STRING_KEY + i) != null)
      {
        i++;
      }

      context.getSession().setGlobalKey(SIMPLE_STRING_KEY + i, message);
    }
    catch (Throwable th)
    {
      // Very last chance to log something that is going to get lost.
      ExceptionUtil.checkForThreadDeath(th);
      LogServiceFactory.getInstance().logError("Losing a receipt", th);
    }
  }

  /**
   * Retrieves the current receipt option object from the BbSession
   *
   * @param request fallback source of the receipt options
   * @return Possibly null set of receipt options.
   */
  public static ReceiptOptions getReceiptFromRequest(HttpServletRequest request)
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    BbSession session = context.getSession();
    ReceiptOptions ro = loadReceipt(session);

    // The session copy takes precedence; the request attribute is only consulted when nothing was
    // stored.
    if (null == ro)
    {
      ro = (ReceiptOptions)request.getAttribute(RECEIPT_KEY);
    }

    return ro;
  }

  /**
   * Adds the string from a properties bundle as a success receipt.
   * @return The original URL.
   * @deprecated this method doesn't modify the url, use {@link #addSuccessReceiptToRequest(String)}
   */
  @Deprecated
  public static String addSuccessReceiptToUrl(String url, String bundleName, String messageKey)
  {
    String msg = LocalizationUtil.getBundleString(bundleName, messageKey);
    addSuccessReceiptToRequest(msg);
    return url;
  }

  /**
   * Adds the message as a success receipt.
   * @return The original URL.
   * @deprecated this method doesn't modify the url and returns the original url,
   * use {@link #addSuccessReceiptToRequest(String)}.
   */
  @Deprecated
  public static String addSuccessReceiptToUrl(String url, String message)
  {
    // The URL is returned unchanged; the message goes into the session through addReceiptToUrl.
    return addReceiptToUrl(url, new ReceiptOptions(message));
  }

  /**
   * Adds the message as a warning receipt.
   * @return The original URL.
   * @deprecated this method doesn't modify the url and returns the original url,
   * use {@link #addWarningReceiptToRequest(String)}.
   */
  @Deprecated
  public static String addWarningReceiptToUrl(String url, String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addWarningMessage(message);
    return addReceiptToUrl(url, ro);
  }

  /**
   * Add a warning to the session which can be retrieved by the page with the inline receipt.
   */
  public static void addWarningReceiptToRequest(String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addWarningMessage(message);
    addReceiptToRequest(ro);
  }

  /**
   * Adds the message as an error receipt.
   * @param message The message
   * @return The original URL.
   * @deprecated this method doesn't modify the url and returns the original url,
   * use {@link #addErrorReceiptToRequest(String)}.
   */
  @Deprecated
  public static String addErrorReceiptToUrl(String url, String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addErrorMessage(message);
    return addReceiptToUrl(url, ro);
  }

  /**
   * Add an error message to the session that can be retrieved by the page with the inline receipt.
   */
  public static void addErrorReceiptToRequest(String message)
  {
    addErrorReceiptToRequest(message, null);
  }

  public static void addErrorReceiptToRequest(String message, Exception exception)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addErrorMessage(message, exception);
    addReceiptToRequest(ro);
  }

  /**
   * Stores the messages from the ReceiptOptions object in the session.
   * @return The original URL.
   * @deprecated this method doesn't modify the url and returns the original url,
   * use {@link #addReceiptToRequest(ReceiptOptions)}.
   */
  @Deprecated
  public static String addReceiptToUrl(String url, ReceiptOptions ro)
  {
    return addReceiptToUrl(url, ro, true);
  }

  /**
   * Stores the messages from the ReceiptOptions object in the session.
   * @param secureReceipt not used
   * @return The original URL.
   * @deprecated this method doesn't modify the url and returns the original url, use
   * {@link #addReceiptToRequest(ReceiptOptions)}
   */
  @Deprecated
  public static String addReceiptToUrl(String url, ReceiptOptions ro, boolean secureReceipt)
  {
    // With null options and no core warnings nothing is stored and the session receipt is left as
    // it was.
    ro = addCoreReceipts(ro);
    if(null != ro && null != ro.getMessages())
    {
      // This will store the receipt in the bbsession and will not modify the URL.
      addReceiptToRequest(ro);
    }

    return url;
  }

  /**
   * @param ro originally supplied receipt options
   * @return the supplied options with the core warnings from the context added,
   * or the core warnings if the supplied options are null
   */
  public static ReceiptOptions addCoreReceipts(ReceiptOptions ro)
  {
    logReceiptErrors(ro);

    Context context = ContextManagerFactory.getInstance().getContext();
    ReceiptOptions coreRo = (ReceiptOptions) context.getAttribute(CORE_WARNING_RECEIPT_KEY);

    if (coreRo != null)
    {
      // When the caller passes null, the Context's own options object is returned and later
      // modified by callers.
      if (ro == null)
      {
        ro = coreRo;
      }
      else
      {
        ro.addMessages(coreRo.getMessages());
      }

      // Clearing the attribute stops the same core warnings being merged into a second receipt in
      // this Context.
      context.setAttribute(CORE_WARNING_RECEIPT_KEY, null); // just in case its reused
    }

    return ro;
  }

  /**
   * Copies the inline receipt message parameter of the request into the url and locks it.
   * @deprecated
   */
  @Deprecated
  public static String retainReceiptInUrl(HttpServletRequest request, String url)
  {
    // Only the single success message is carried over; indexed and error parameters are not
    // copied.
    String ssk = request.getParameter("inline_receipt_message");

    if (StringUtil.notEmpty(ssk))
    {
      url = UrlUtil.addParameterToUrl(url, "inline_receipt_message", ssk, false);
      url = UrlParameterLock.getInstance().secureUrlParameter(url, "inline_receipt_message");
    }

    return url;
  }

  /**
   *
   * @return a non-null ReceiptOptions object.  The ReceiptMessages in the options may be empty list.
   * @deprecated the way to use receipts now is to just add the ReceiptOptions object to the session.
   */
  @Deprecated
  public static ReceiptOptions getMessagesFromRequestParameters(ServletRequest srequest)
  {
    ReceiptOptions ro = new ReceiptOptions();

    if (srequest instanceof HttpServletRequest)
    {
      HttpServletRequest request = (HttpServletRequest) srequest;

      // If the lock check fails the receipt parameters are ignored and an empty options object is
      // returned.
      if (!verifyReceiptParam(request))
          return ro;

      String multiparamCheck = request.getParameter(MULTIPLE_RECEIPT_PARAMS);
      if (multiparamCheck != null && multiparamCheck.equals("true"))
      {
        String paramToCheck = "";
        // Integer.valueOf throws NumberFormatException when a count parameter is missing or not a
        // number.
        int errCount = Integer.valueOf(request.getParameter(MULTIPLE_ERROR_RECEIPT_PARAMCT));
        int successCount = Integer.valueOf(request.getParameter(MULTIPLE_SUCCESS_RECEIPT_PARAMCT));

        for (int i = 0; i < errCount; i++)
        {
          paramToCheck = SIMPLE_ERROR_KEY + i;
          String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, paramToCheck), true);
          // Missing indexed parameters are skipped, so gaps in the numbering do not stop the loop.
          if (msg != null)
          {
            ro.addErrorMessage(msg);
          }
        }

        for (int i = 0; i < successCount; i++)
        {
          paramToCheck = SIMPLE_STRING_KEY + i;
          String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, paramToCheck), true);
          if (msg != null)
          {
            ro.addSuccessMessage(msg);
          }
        }
      }
      else
      {
        String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, SIMPLE_STRING_KEY), true);
        if (StringUtil.notEmpty(msg))
        {
          ro.addSuccessMessage(msg);
        }

        String bundleName = request.getParameter(SIMPLE_BUNDLE_NAME);
        String bundleKey = request.getParameter(SIMPLE_RESOURCE_KEY);

        if (StringUtil.notEmpty(bundleName) && StringUtil.notEmpty(bundleKey))
        {
          BundleManager bundleMgr = BundleManagerFactory.getInstance();
          BbResourceBundle bundle = bundleMgr.getBundle(bundleName);
          // The bundle string is not passed through XSSUtil, unlike the parameter values read from
          // the request.
          String bndlmsg = bundle.getString(bundleKey, true);
          if (bndlmsg != null)
          {
            ro.addSuccessMessage(bndlmsg);
          }
        }

        String errMsg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, SIMPLE_ERROR_KEY), true);
        // A present but empty error parameter still adds an error message, unlike the success
        // message checked above.
        if (errMsg != null)
        {
          ro.addErrorMessage(errMsg);
        }
      }

      return ro;
    }
    return ro;
  }

  /**
   * Removes all inline receipts from the current request and the session.
   */
  public static void removeAllReceiptsFromRequest(HttpServletRequest request)
  {
    // To clean up from previous uses of this utlity.
    request.removeAttribute(SIMPLE_STRING_KEY);
    request.removeAttribute(SIMPLE_ERROR_KEY);

    // This removes the actual inline receipt object from the session.
    Context context = ContextManagerFactory.getInstance().getContext();
    BbSession session = context.getSession();
    // An empty options object is stored rather than removing the key, matching what
    // getMessagesFromSession leaves behind.
    storeReceipt(session, new ReceiptOptions());

    ContextManagerFactory.getInstance().getContext().setAttribute(CORE_WARNING_RECEIPT_KEY, null);
  }

  /**
   *
   * @return may be empty ReceiptOptions object with no messages
   */
  public static ReceiptOptions getMessagesFromRequestAttributes(ServletRequest request)
  {
    ReceiptOptions ro = new ReceiptOptions();
    Object roObject = request.getAttribute(RECEIPT_KEY);

    if (roObject instanceof ReceiptOptions)
    {
      ro = (ReceiptOptions) roObject;
    }
    else if (roObject instanceof ReceiptMessage)
    {
      ro.addMessage((ReceiptMessage) roObject);
    }
    else if (null != roObject)
    {
      // Any other non-null attribute type is rejected outright instead of being ignored.
      throw new ClassCastException("The " + RECEIPT_KEY
          + " must either be a ReceiptOptions or ReceiptMessage object");
    }

    // A present but empty success attribute still adds a message, while an empty error attribute
    // is skipped.
    String msg = XSSUtil.filter((String)request.getAttribute(SIMPLE_STRING_KEY), true);
    if (msg != null)
    {
      ro.addSuccessMessage(msg);
    }

    String errmsg = XSSUtil.filter((String)request.getAttribute(SIMPLE_ERROR_KEY), true);
    if (StringUtil.notEmpty(errmsg))
    {
      ro.addErrorMessage(errmsg);
    }

    return ro;
  }

  /**
   * Get any ReceiptOptions objects stored in the session.
   * @param sessionObsolete HttpSession not used - the method signature needs to stay the same for backwards compatibility
   * @return ReceiptOptions
   */
  @Deprecated
  public static ReceiptOptions getMessagesFromSession(HttpSession sessionObsolete)
  {
    return getMessagesFromSession();
  }

  /**
   * Get any ReceiptOptions objects stored in the session.
   */
  public static ReceiptOptions getMessagesFromSession()
  {
    ReceiptOptions ro = new ReceiptOptions();
    Context context = ContextManagerFactory.getInstance().getContext();
    BbSession session = context.getSession();
    ReceiptOptions roObject = loadReceipt(session);

    // Reading consumes the receipt: the stored options are replaced so the next page does not show
    // them again.
    if (roObject != null)
    {
      ro = roObject;
      // clear the inline receipt from the session once it has been read
      storeReceipt(session, new ReceiptOptions());
    }

    return ro;
  }

  /**
   * Pulls the inline receipt warnings from the BbSession.
   *
   * @return receipt options with any of the warning messages
   */
  public static ReceiptOptions getMessagesFromBbSession()
  {
    ReceiptOptions ro = new ReceiptOptions();
    Context context = ContextManagerFactory.getInstance().getContext();
    BbSession session = context.getSession();
    if (null != session)
    {
      try
      {
        String msg;
        int i = 0;
        // Scanning stops at the first index whose key is null; each non-empty slot is cleared as
        // it is read, leaving the key set to null.
        while ( (msg = session.getGlobalKey(SIMPLE_STRING_KEY + i)) != null)
        {
          if (StringUtil.notEmpty(msg))
          {
            session.setGlobalKey(SIMPLE_STRING_KEY + i, null);
            msg = XSSUtil.filter(msg);
          }
          if (msg != null)
          {
            ro.addWarningMessage(msg);
          }
          i++;
        }
      }
      catch (Throwable th)
      {
        // Very last chance to log something that is going to get lost.
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Error pulling receipts from bbsession", th);
      }
    }
    return ro;
  }

  /**
   * Check for tampering around with the inline receipt.
   *
   * @return whether the inline receipt parameter was verified
   * @see blackboard.platform.security.UrlParameterLock
   * @deprecated no longer being used.
   */
  @Deprecated
  public static boolean verifyReceiptParam(HttpServletRequest req)
  {
    try
    {
      UrlParameterLock.getInstance().verifyUrlParameters(req, false);
      return true;
    }
    catch(SecurityException e)
    {
      logInvalidInlineReceipt(e);
      return false;
    }
  }

  /**
   * Check for tampering around with the inline receipt.
   *
   * @return whether the inline receipt parameter was verified
   * @see blackboard.platform.security.UrlParameterLock
   * @deprecated no longer being used.
   */
  @Deprecated
  public static boolean verifyReceiptParam(String url)
  {
    try
    {
      UrlParameterLock.getInstance().verifyUrlParameters(url, false);
      return true;
    }
    catch(SecurityException e)
    {
      logInvalidInlineReceipt(e);
      return false;
    }
  }

  private static void logInvalidInlineReceipt(SecurityException e)
  {
    // Fires a security event as well as logging, so an unverified receipt is recorded, not only
    // stripped.
    SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.InvalidInlineReceipt, "ignored");
    LogServiceFactory.getInstance().logError("Stripping unverified inline receipt", e);
  }

  /**
   * Checks whether the url has an inline receipt parameter.
   *
   * @return true if the query string contains any form of inline receipt parameter
   * @deprecated Use {@link #hasReceiptParam(Map)} if you can.
   */
  @Deprecated
  public static boolean hasReceiptParam(String url)
  {
    // A cheap substring check avoids parsing the query string when no receipt parameter can be
    // present.
    if(url.contains(INLINE_RECEIPT_BASE))
    {
      return hasReceiptParam(UrlUtil.getParameterMapping(url));
    }
    return false;
  }

  /**
   * Checks whether the parameter map has an inline receipt parameter.
   *
   * @return true if the query string contains any form of inline receipt parameter
   * @deprecated use getReceiptFromRequest or isReceiptParam
   */
  @Deprecated
  public static boolean hasReceiptParam(Map<String, List<String>> map)
  {
    for (String key : map.keySet())
    {
      if (isReceiptParam(key))
        return true;
    }

    return false;
  }

  /**
   * @param name is the query param
   * @return true if this is param should be an inline receipt
   * @deprecated No longer used
   */
  @Deprecated()
  public static boolean isReceiptParam(String name)
  {
    // Matches any name beginning with inline_receipt, which covers every key constant in this
    // class.
    return name.startsWith(INLINE_RECEIPT_BASE);
  }

  private static void storeReceipt(BbSession session, ReceiptOptions ro)
  {
    session.setGlobalObject(RECEIPT_KEY, ro);
  }

  private static ReceiptOptions loadReceipt(BbSession session)
  {
    return (ReceiptOptions) session.getGlobalObject(RECEIPT_KEY);
  }
}
