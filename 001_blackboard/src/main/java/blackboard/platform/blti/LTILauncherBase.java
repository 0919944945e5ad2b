package blackboard.platform.blti;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.util.UuidFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * State shared by the LTI launchers: the tool URL and host, the LTI version, the launch and custom
 * parameters being built, and what the launch is about (user, course, placement, deep-linking
 * target) and where it comes from (administration pages, the Ultra interface).
 */
public abstract class LTILauncherBase
{
  /** Host of the tool URL, as given before any rewriting. */
  protected String _host;

  /** The tool URL the launch posts to. */
  protected String _url;

  /** LTI version of the launch, e.g. "LTI-1p0". */
  protected String _ltiVersion;

  /** Resource link id of the launch. */
  protected String _resourceLinkId;

  /** The LTI launch parameters. */
  protected final Map<String, String> _parameters = new HashMap<>();

  /** The custom parameters, sent with the "custom_" prefix. */
  protected final Map<String, String> _customParameters = new HashMap<>();

  /** Whether the tool opens in a new window. */
  protected boolean _openInNewWindow;

  /** Whether the launch starts from the Ultra interface. */
  protected boolean _fromUltra;

  /** Whether the launch starts from the administration pages. */
  protected boolean _isFromAdmin;

  /** The launching user, once added. */
  protected User _user;

  /** The course of the launch, once added. */
  protected Course _course;

  /** The placement launched, once set. */
  protected BasicLTIPlacement _placement;

  /** Content folder that deep-linked items are created in. */
  protected Id _parentId;

  /** Position in the folder of deep-linked items. */
  protected Integer _position;

  /**
   * Made once by getDeepLinkNonce and never reset, so every call on this launcher returns the same
   * value.
   */
  private String _deepLinkNonce;

  public boolean isOpenInNewWindow()
  {
    return _openInNewWindow;
  }

  public void setOpenInNewWindow(boolean openInNewWindow)
  {
    _openInNewWindow = openInNewWindow;
  }

  public boolean isFromAdmin()
  {
    return _isFromAdmin;
  }

  public void setIsFromAdmin(boolean fromAdmin)
  {
    _isFromAdmin = fromAdmin;
  }

  public boolean isFromUltra()
  {
    return _fromUltra;
  }

  public void setIsFromUltra(boolean fromUltra)
  {
    _fromUltra = fromUltra;
  }

  /**
   * Sets where items returned by a deep-linking launch are created.
   *
   * @param parentId the content folder
   * @param position position in the folder, or null for the end
   */
  public void setDeepLinkingTarget(Id parentId, Integer position)
  {
    // Both are stored as given; a null position means the end of the folder.
    _parentId = parentId;
    _position = position;
  }

  /**
   * @return the nonce that ties a deep-linking return to this launch; made on first call
   */
  protected synchronized String getDeepLinkNonce()
  {
    // Created under the lock so that concurrent callers on one launcher all get the same nonce.
    if (_deepLinkNonce == null)
    {
      _deepLinkNonce = UuidFactory.createFormattedUuid();
    }
    return _deepLinkNonce;
  }

  /**
   * Adds the launch's origin to a return URL, so the page the tool returns to knows whether the
   * user came from the administration pages or the Ultra interface.
   *
   * @param oldUrl the return URL
   * @return the URL with "fromAdmin=true" and "fromUltra=true" added as they apply
   */
  protected String getNewUrl(String oldUrl)
  {
    StringBuilder url = new StringBuilder(oldUrl);
    if (_isFromAdmin)
    {
      // Checks the URL built so far, so the second parameter joins with "&": "/r" becomes
      // "/r?fromAdmin=true&fromUltra=true".
      url.append(url.indexOf("?") < 0 ? '?' : '&').append("fromAdmin=true");
    }
    if (_fromUltra)
    {
      url.append(url.indexOf("?") < 0 ? '?' : '&').append("fromUltra=true");
    }
    return url.toString();
  }

  /**
   * Puts what the launch page needs besides the parameters on the request: the tool URL, whether
   * a splash screen comes first and its message, and the window the tool opens in.
   *
   * @param request the launching request
   * @param url the tool URL the launch form posts to
   * @param useSplashScreen true to show the splash screen before launching
   * @param splashScreenMessage the splash screen text; may be null
   */
  protected void setCommonAttributes(HttpServletRequest request, String url, boolean useSplashScreen,
                                     FormattedText splashScreenMessage)
  {
    request.setAttribute("bltiUrl", url);
    request.setAttribute("bltiUseSplashScreen", useSplashScreen);
    // May be null; it is stored as given.
    request.setAttribute("bltiSplashScreenMessage", splashScreenMessage);
    // The window flag comes from this launcher's state, not from the arguments.
    request.setAttribute("bltiOpenInNewWindow", _openInNewWindow);
  }
}
