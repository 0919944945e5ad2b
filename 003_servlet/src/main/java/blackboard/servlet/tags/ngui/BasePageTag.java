package blackboard.servlet.tags.ngui;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.PersonalStyleHelper;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.HttpAuthUtil;
import blackboard.platform.servlet.HtmlSnippet;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.tinymce.TinyMceService;
import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.ui.strategy.UiStrategy;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.servlet.data.Breadcrumb;
import blackboard.servlet.helper.BreadcrumbHelper;
import blackboard.servlet.helper.InlineReceiptHelper;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.GoogleAnalyticsTemplateFactory;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.ngui.ActionControlBarRendererDelegate;
import blackboard.servlet.renderer.ngui.BasePageComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.BreadcrumbBarRenderer;
import blackboard.servlet.renderer.ngui.DrawerRenderer;
import blackboard.servlet.renderer.ngui.HtmlDocumentRenderer;
import blackboard.servlet.renderer.ngui.InlineReceiptRenderer;
import blackboard.servlet.renderer.ngui.PageHeaderRenderer;
import blackboard.servlet.renderer.ngui.actioncontrol.ActionControlBarRenderer;
import blackboard.servlet.tags.ngui.ext.BasePageResourceProvider;
import blackboard.servlet.util.TagUtil;
import blackboard.util.CrossCourseNavHelper;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * The base page tag is an abstract class from a page tag can be developed.
 *
 */
public abstract class BasePageTag extends BodyTagSupport implements BasePageComponentRendererDelegate, ActionControlBarRendererDelegate {
	/**
	 * Java serialVersionUID
	 */
	private static final long serialVersionUID = -6811722570003094065L;

	/**
	 * The default code that calls editor initialization code
	 */
	private static final String ONLOAD_DEFAULT = "if (typeof(initEditors) == 'function') { initEditors(); }; ";

	/**
	 * The default code that calls initialize the ESAPI, if it is present.
	 */
	private static final String ONLOAD_ESAPI_DEFAULT = "if (window['org'] && window['org']['owasp']) { org.owasp.esapi.ESAPI.initialize(); }; ";

	/**
	 * Get the current page tag from a context.
	 *
	 * @param child
	 * @return BasePageTag
	 */
	public static BasePageTag getParentPageTag(JspTag child) {
    // Any failure in the ancestor lookup is rethrown unchecked, so callers only handle the null
    // case of no ancestor.
    try {
      return (BasePageTag)SimpleTagSupport.findAncestorWithClass(child, BasePageTag.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

	/**
	 * Helper for getting current connection. This ensures a single connection is handed out for a request.
	 *
	 * @param child
	 * @return Connection
	 */
  public static Connection getConnection(JspTag child) {
  	try {
	    BasePageTag parent = getParentPageTag(child);
	    if (null == parent) {
	      return null;
	    }
	    return parent.getConnection();
  	} catch (ConnectionNotAvailableException e) {
	    LogServiceFactory.getInstance().logWarning("Unable to get connection", e);
  		return null;
  	}
  }

  /**
   * Set the breadcrumb bar renderer.
   *
   * @param breadcrumbBarRenderer
   */
  @Override
  public void setBreadcrumbBarRenderer(BreadcrumbBarRenderer breadcrumbBarRenderer) {
    _breadcrumbBarRenderer = breadcrumbBarRenderer;
  }

  /**
   * Set the page header renderer.
   *
   * @param pageHeaderRenderer
   */
  @Override
  public void setPageHeaderRenderer(PageHeaderRenderer pageHeaderRenderer) {
    _pageHeaderRenderer = pageHeaderRenderer;
  }

  @Override
  public void setInlineReceiptRenderer(InlineReceiptRenderer inlineReceiptRenderer) {
    _inlineReceiptRenderer = inlineReceiptRenderer;
  }

  @Override
  public void setActionControlBarRenderer(ActionControlBarRenderer actionControlBarRenderer) {
    _actionControlBarRenderer = actionControlBarRenderer;
  }

  public void setDrawerRenderer(DrawerRenderer drawerRenderer) {
    _drawerRenderer = drawerRenderer;
  }

  //
  // Protected Variables
  //

  /** Skip core css **/
  protected boolean _skipCoreCss = false;

  /**
	 * Flag set to true if page should be skipped.
	 */
	protected boolean _skipPage = false;

	/** Skip Tracking **/
	protected boolean _skipTracking = false;

	/**
	 * Allow scaling on mobile devices
	 */
	protected boolean _allowScale = false;

	/** Cache of page title */
	protected String _title;

	/** JS code associated with page load */
	protected String _onLoad;

  /**
	 * The class attribute on body tag, used to enable our css selectors.
	 */
	protected String _bodyClass;

	/** Whether to output copyright in the renderer. */
	protected boolean _outputCopyright = false;

	//
	// Private Variables
	//

	/**
	 * Database connection, memoized for this tag instance.
	 */
	private Connection _connection = null;

	/** Array of entitlements cached on parse */
	private String[] _entitlements;

	/** Name of NavigationItemControl on page */
	private String _navItem;

	/** Cache of license attribute */
	private String _license;

  /** cache of entitlement attribute */
  private String _entitlement;

	/** Cache of authentication attribute */
	private String _authentication;

	/** Cache of context override attribute */
	private String _contextOverride;

	/** Should we check guest */
	private String _checkGuest;

	/** Ctx ID */
	private String _ctxId;

	/** Do we flush? */
	private boolean _flush;

	/** Encoding charset */
	private String _charset;

	/** Locale */
	private String _locale;

	/** Whether to output the body tags */
	private boolean _outputBodyTags = true;

	/**
	 * If true, display the breadcrumb nav bar, else suppress the breadcrumb nav bar.
	 */
	private boolean _breadcrumbBarDisplayed = true;

	/**
	 * If true this instance supports rendering widgets such as headers and breadcrumbs.
	 */
	protected boolean _renderWidgets = false;

	/**
	 * The renderer that will render the breadcrumb bar.
	 */
	protected BreadcrumbBarRenderer _breadcrumbBarRenderer;

	/**
	 * The renderer that will render the page header.
	 */
	protected PageHeaderRenderer _pageHeaderRenderer;

	/**
	 * The renderer that will render the inline receipt.
	 */
	protected InlineReceiptRenderer _inlineReceiptRenderer;

	/**
	 * The renderer that will render the action control bar.
	 */
	protected ActionControlBarRenderer _actionControlBarRenderer;

	/**
	 * The renderer that will render the drawer.
	 */
	protected DrawerRenderer _drawerRenderer;

  /**
   * The navigation item control for the current page.
   */
  protected NavigationItemControl _nic;

  /**
	 * The CSS class that will be used by the PageHeaderRenderer.
	 */
	protected String _pageClass;

  /**
   * The CSS class be added to the content wrapper div.
   */
	protected String _containerClass;

	/** Current UI strategy */
  protected UiStrategy _uiStrategy;

  @Override
  public int doStartTag() throws JspException {
  	try {
  		// The skip flag is cleared here because setupContext may set it again during this request.
  		_skipPage = false;
  		int result = setupContext();


  		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

     	String requestMethod = request.getMethod();

  		// Set up resource includer
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      resourceIncludeUtil.setEnabled(true);

      if (!_skipPage) {
	      if (_renderWidgets) {
		      // add bb css
		      if (!_skipCoreCss) {
		        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		        Context ctx = ContextManagerFactory.getInstance().getContext();

		        // try to get css for current course, for branding
		        Course courseCssToAdd = Context.OverrideType.ADMIN_PANEL.name().equals(_contextOverride) ? null : ctx.getCourse();
		        List<String> cssFiles = BrandingUtil.getCssUrls(req,
		                                                        ctx.getUser(),
		                                                        courseCssToAdd,
		                                                        ctx.getGroup(),
		                                                        PersonalStyleHelper.isHighContrast(req),
		                                                        !TagUtil.isLeftToRight());
		        for (String css : cssFiles) {
		          resourceIncludeUtil.addCssFile(css);
		        }
		      }

		      // If Ultra is enabled and the layout is right-to-left, add the ultra-login RTL css
		      if (UltraUiManager.Factory.getInstance().isUltraUiEnabled() && !TagUtil.isLeftToRight()) {
		        resourceIncludeUtil.addCssFile("/common/ultra-login_rtl.css");
		      }

		      // Include necessary JS
		      resourceIncludeUtil.addJsFile("/javascript/prototype.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/jquery/jquery.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/jquery/jquery-noconflict.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/fastinit.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/ngui/page.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/validateForm.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/numberLocalizer.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/popup.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/cookie.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/lz-string.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/client_cache.js", "global");
		      resourceIncludeUtil.addJsFile("/javascript/ngui/globalNavigation.js", "global");

		      // Add needed JS messages
		      BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
		      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "inlineconfirmation.close");
		      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "inlineconfirmation.refresh");
		      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "hidden.link.close.menu");
		      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "hidden.link.close.form");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "lightbox.loading");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.stopped");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.playing");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.cued");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.buffering");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.paused");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.ended");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.play");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.pause");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.mute");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "yt.unmute");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "lightbox.overlay");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.playerControls");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.videoPlayerControls");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.play");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.stop");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.volumeUp");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.volumeDown");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.mute");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.videoStatus");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.closePlayerControls");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.embeddedVideoPlayer");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.of");
		      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "display.view.on.flickr");
		      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "mashups.content.data.msg");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "contextmenu.frame.title");
		      BbResourceBundle brandingBundle = BundleManagerFactory.getInstance().getBundle("branding");
		      resourceIncludeUtil.addJsBundleMessage(brandingBundle, "frameset.contentframe.title");
		      BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
		      resourceIncludeUtil.addJsBundleMessage(commonBundle, "common.pair.paren");
	      }

	      // include the DWR JS
	      resourceIncludeUtil.addJsFile("dwr_open/interface/UserDataDWRFacade.js");
	      resourceIncludeUtil.addJsFile("dwr_open/interface/MashupDWRFacade.js");

	      resourceIncludeUtil.addJsFile("/javascript/esapi4js/esapi-compressed.js", "global");
				resourceIncludeUtil.addJsFile("/javascript/esapi4js/resources/i18n/ESAPI_Standard_en_US.properties.js", "global");
				resourceIncludeUtil.addJsFile("/javascript/esapi4js/resources/Base.esapi.properties.js", "global");

	      // In flushing mode the charset and locale are computed here and then reused in doEndTag.
	      // In non-flushing mode they are computed here as well, because the start tag always runs
	      // first.
	      _charset = ConfigurationServiceFactory.getInstance().getDefaultEncoding().trim();
	      HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
	      String currentContentType = response.getContentType();
	      // An existing UTF-8 content type is kept. Any other or missing type is replaced with the
	      // configured encoding.
	      if (currentContentType == null || !currentContentType.contains("UTF-8")) {
	        response.setContentType("text/html; charset=" + _charset);
	      }

	      // Set our locale onto the response.
	      BbLocale bbLocale = LocaleManagerFactory.getInstance().getLocale();
	      response.setLocale(bbLocale.getLocaleObject());
	      // The locale is turned into HTML language-tag form; for example, "en_US" becomes
	      // "en-US".
	      _locale = bbLocale.getLocale().replace('_', '-');

	      // Only flushing pages that render widgets write the document head now. Everything else
	      // writes the whole document in doEndTag.
	      if (isFlushingEnabled() && _renderWidgets) {
	        // Add all of our widget related JS, CSS, and HTML snippets
	        addExtensionResources(resourceIncludeUtil);
	        setGoogleAnalyticsHtmlSnippet();
	        addQuickLinksSnippet();
	        resourceIncludeUtil.addJsFile("/javascript/browserSpecificBehavior.js", "global");
	        Map<String, String> jsFiles = resourceIncludeUtil.getJsFiles();
	        List<String> jsResourceBlocks = resourceIncludeUtil.getJsResourceBlocks();

	        // Render start of document
	        HtmlDocumentRenderer renderer = new HtmlDocumentRenderer(getDisplayTitle(),
																																	null, // onLoadJsSnippets
																																	null, // onLoadJsSnippetsNotInDWRBatch
																																	null, // onLoadUniqueJsSnippets
																																	null, // jsBlocks
																																	jsResourceBlocks,
																																	null, // cssBlocks
																																	null, // bodyHtml
																																	_charset,
																																	_locale,
																																	resourceIncludeUtil.getCssFiles(),
																																	jsFiles,
																																	null, // htmlSnippets
																																	_bodyClass,
																																	_outputBodyTags,
																																	requestMethod,
																																	resourceIncludeUtil.getPrintCssFile(),
																																	_allowScale);

	        renderer.renderStart(pageContext.getOut());

	        Map<String, String> jsMsgs = resourceIncludeUtil.getJsMessages();
	        // The include util is swapped for a fresh thread instance once the head is written, so
	        // files and CSS already emitted are not repeated at the end; only the JS messages
	        // carry over, copied out first and re-added after the swap.
	        JspResourceIncludeUtil.releaseThreadInstance();
	        JspResourceIncludeUtil.getThreadInstance().setEnabled(true);
	        JspResourceIncludeUtil.getThreadInstance().addJsBundleMessages(jsMsgs);
	      }

	  		if (_renderWidgets){
	  			doSetupPage();
	  		}
	      }

      // This return value comes from setupContext and is either SKIP_BODY or a choice between
      // inclusion and buffering.
      return result; // if flushing, let the body tags do the work
  	} catch (Exception e) {
  		// The thread instance is released on failure so the next request on this thread does not
  		// pick up stale includes.
  		JspResourceIncludeUtil.releaseThreadInstance();
      throw new JspException(e.getMessage(), e);
  	}
  }

  /**
   * Each provider adds CSS, messages, JS files and onload snippets in that order.
   */
  private void addExtensionResources(JspResourceIncludeUtil jriu) {
    Collection<BasePageResourceProvider>  resourceExtensions = BasePageResourceProvider.Factory.getInstances();
    for (BasePageResourceProvider ext: resourceExtensions) {
      ext.addCssFiles(jriu);
      ext.addJsBundleMessages(jriu);
      ext.addJsFiles(jriu);
      ext.addOnLoadJsSnippets(jriu);
    }
  }

  @Override
  public int doEndTag() throws JspException {
  	try {
  		if (!_skipPage)
  		{
  			Context ctx = ContextManagerFactory.getInstance().getContext();

  	    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

  	    String requestMethod = request.getMethod();

        if (isFlushingEnabled()) {
        	// Finish assembling page, do any necessary work in subclass.
          doFinishPage(null);

          // A flushing page that does not render widgets drops any renderers set during the body,
          // so no widgets are drawn.
          if (!_renderWidgets) {
            resetRenderers();
          }

          // Assemble everything in order.
          JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

          if (_breadcrumbBarRenderer != null) {
            BbResourceBundle ngtagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
            resourceIncludeUtil.addJsBundleMessage(ngtagsBundle, "breadcrumbs.expand");
          }

          // add the js bundle messages to jsBlocks
          Map<String, String> jsMessages = resourceIncludeUtil.getJsMessages();
          List<String> jsBlocks = resourceIncludeUtil.getJsBlocks();
          if (jsMessages.size() > 0) {
            // The bundle message script goes at the front of the JS blocks so its keys are defined
            // before any later block reads them.
            jsBlocks.add(0, processMessages(jsMessages));
          }

          // Always add this call to to initialize any prototype editor fields. This is safe for
          // non-prototype editors as it checks to make sure the method exists.
          resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_DEFAULT);

          // Always add this initialize ESAPI if the ESAPI global object is found.
          resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_ESAPI_DEFAULT);

          // Load listeners for external links to open links in a new window/tab, etc.
          resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch("BrowserSpecific.registerListeners();");

          if (StringUtil.notEmpty(_onLoad)) {
          	resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch(_onLoad);
          }
          addExtensionResources(resourceIncludeUtil);
          setGoogleAnalyticsHtmlSnippet();
          addQuickLinksSnippet();
          Map<String, String> jsFiles = resourceIncludeUtil.getJsFiles();
          List<String> jsResourceBlocks = resourceIncludeUtil.getJsResourceBlocks();
          // A null title, charset and locale are passed here because renderEnd only writes the
          // tail of a document whose head was already written.
          HtmlDocumentRenderer renderer1 = new HtmlDocumentRenderer(null,
	            resourceIncludeUtil.getOnLoadJsSnippets(),
	            resourceIncludeUtil.getOnLoadJsSnippetsNotInDWRBatch(),
	            resourceIncludeUtil.getOnLoadUniqueJsSnippets(),
	            jsBlocks,
	            jsResourceBlocks,
	            resourceIncludeUtil.getCssBlocks(),
	            null,
	            null,
	            null,
	            resourceIncludeUtil.getCssFiles(),
	            jsFiles,
	            resourceIncludeUtil.getHtmlSnippets(),
	            _bodyClass,
	            _outputBodyTags,
	            requestMethod,
	            resourceIncludeUtil.getPrintCssFile(),
	            _allowScale);
            // Tracking runs before the end is written, so a tracking failure, which is only
            // logged, never cuts the output short.
            track(_nic, ctx, _breadcrumbBarRenderer);
            renderer1.renderEnd(pageContext.getOut());
        } else {
        	// Children are available, so grab them.
        	// Do a quick scan of the body, looking for things that need to be converted into images
        	BodyContent bc = getBodyContent();
        	String content = null;
        	if(bc!= null)
	        {
	        	content = bc.getString();
	        	TinyMceService service = TinyMceServiceFactory.getInstance();
	        	try
	        	{
	        		content = service.getImageForMathml(content);
	        	}
	        	catch(Exception e)
	        	{
	        		LogServiceFactory.getInstance().logError("Exception occured while converting mathml to image", e);
	        		// If MathML conversion fails, the raw body is used instead so the page still
	        		// renders.
	        		content = bc.getString();
	        	}
	        }

	      	if (_inlineReceiptRenderer == null && _renderWidgets) {
	      	  InlineReceiptHelper inlineReceiptHelper = new InlineReceiptHelper((HttpServletRequest)pageContext.getRequest());
	      	  _inlineReceiptRenderer = new InlineReceiptRenderer(inlineReceiptHelper.getMessages());
	      	}

        	// A default breadcrumb bar is built only when none was set by a child tag, a
        	// navigation item exists, and widgets are rendered.
        	if (isBreadcrumbBarDisplayed() && _breadcrumbBarRenderer == null && _nic != null && _renderWidgets) {
        	  boolean suppressCourse = Context.OverrideType.ADMIN_PANEL.name().equals(_contextOverride);
        	  BreadcrumbHelper bcHelper = new BreadcrumbHelper(_nic, null /* compactLevel */,
            		  null /* exclude */, null /* stopAt */, suppressCourse, false, (HttpServletRequest)pageContext.getRequest());
            List<Breadcrumb> breadcrumbs = bcHelper.generateBreadcrumbs();
            _breadcrumbBarRenderer = new BreadcrumbBarRenderer(pageContext, breadcrumbs,
                null,
                null,  // breadcrumbLinkClass
            	false, //isCompactBreadcrumbsEnabled
            	null,  // expandBreadcrumbsTooltip
                false, // showDropdown
                true,  // showLastIcon
              	"", // lastIconCssClass
              	null, // dropdownCssClass
              	false, // forceAnchor
              	_navItem,
                suppressCourse);
          }
        	if (_pageHeaderRenderer == null && _nic != null && _renderWidgets) {
        	  _pageHeaderRenderer = new PageHeaderRenderer(_nic);
        	}

        	track(_nic, ctx, _breadcrumbBarRenderer);

					// Finish assembling body, do any necessary work in subclass.
	      	Renderer bodyRenderer = doFinishPage(content);
	      	String bodyHtml = bodyRenderer.render();

	        // Assemple everything in order.
	        JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

	        if (_breadcrumbBarRenderer != null && _renderWidgets) {
	          BbResourceBundle ngtagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
	          resourceIncludeUtil.addJsBundleMessage(ngtagsBundle, "breadcrumbs.expand");
	        }

	        // add the js bundle messages to jsBlocks
	        Map<String, String> jsMessages = resourceIncludeUtil.getJsMessages();
	        List<String> jsBlocks = resourceIncludeUtil.getJsBlocks();
	        if (jsMessages.size() > 0) {
	          jsBlocks.add(0, processMessages(jsMessages));
	        }

	        // Always add this call to to initialize any editors. This is safe for non-prototype
	        // editors as it checks to make sure the method exists.
	        resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_DEFAULT);

	        // Always add this initialize ESAPI if the ESAPI global object is found.
          resourceIncludeUtil.addOnLoadJsSnippet(ONLOAD_ESAPI_DEFAULT);

          // Load listeners for external links to open links in a new window/tab, etc.
          resourceIncludeUtil.addJsFile("/javascript/browserSpecificBehavior.js", "global");
	        resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch("BrowserSpecific.registerListeners();");

	        if (StringUtil.notEmpty(_onLoad)) {
	        	resourceIncludeUtil.addOnLoadJsSnippetNotInDWRBatch(_onLoad);
	        }
	        addExtensionResources(resourceIncludeUtil);
          setGoogleAnalyticsHtmlSnippet();
          addQuickLinksSnippet();
	        Map<String, HtmlSnippet> htmlSnippets = resourceIncludeUtil.getHtmlSnippets();
	        Map<String, String> cssFiles = resourceIncludeUtil.getCssFiles();
	        Map<String, String> jsFiles = resourceIncludeUtil.getJsFiles();
	        List<String> jsResourceBlocks = resourceIncludeUtil.getJsResourceBlocks();
	        List<String> cssBlocks = resourceIncludeUtil.getCssBlocks();
	        List<String> onLoadJsSnippets = resourceIncludeUtil.getOnLoadJsSnippets();
	        List<String> onLoadJsSnippetsNotInDWRBatch = resourceIncludeUtil.getOnLoadJsSnippetsNotInDWRBatch();
	        List<String> onLoadUniqueJsSnippets = resourceIncludeUtil.getOnLoadUniqueJsSnippets();
	        HtmlDocumentRenderer documentRenderer = new HtmlDocumentRenderer(getDisplayTitle(),
	                                                                        onLoadJsSnippets,
	                                                                        onLoadJsSnippetsNotInDWRBatch,
	                                                                        onLoadUniqueJsSnippets,
	                                                                        jsBlocks,
	                                                                        jsResourceBlocks,
	                                                                        cssBlocks,
	                                                                        bodyHtml,
	                                                                        _charset,
	                                                                        _locale,
	                                                                        cssFiles,
	                                                                        jsFiles,
	                                                                        htmlSnippets,
	                                                                        _bodyClass,
	                                                                        _outputBodyTags,
	                                                                        requestMethod,
	          															resourceIncludeUtil.getPrintCssFile(),
	          															_allowScale);
	        documentRenderer.render(pageContext.getOut());
        }
        if (_uiStrategy != null) {
        	_uiStrategy.endPage();
        }
        // reset clears every attribute and releases the connection. The tag instance may be
        // reused, so nothing may carry over into the next use.
        reset();
        return EVAL_PAGE;
  		} else {
  			reset();
  			return SKIP_PAGE;
  		}
    } catch (Exception e) {
      reset();
      throw new JspException(e);
    } finally {
      // The thread instance is always released, both when the page is skipped and on error.
      JspResourceIncludeUtil.releaseThreadInstance();
    }

  }

  /**
   * Restore all variables to initial state.
   *
   */
  public void reset() {
    _authentication = null;
    _checkGuest = null;
    _contextOverride = null;
    _ctxId = null;
    _entitlement = null;
    _entitlements = null;
    _license = null;
    _navItem = null;
    _nic = null;
    _onLoad = null;
    _title = null;
    _flush = false;
    _pageClass = null;
    _containerClass = null;
    _outputBodyTags = true;
    _outputCopyright = false;
    _breadcrumbBarDisplayed = true;
    _locale = null;
    _charset = null;
    _bodyClass = null;
    _skipPage = false;
    _renderWidgets = false;
    _skipCoreCss = false;
    _skipTracking = false;
    _allowScale = false;
    _uiStrategy = null;
    resetRenderers();
    resetConnection();
  }

  /**
   * Obtain a connection from the connection manager, or return a memoized one.
   *
   * @return Connection
   * @throws ConnectionNotAvailableException
   */
  private synchronized Connection getConnection() throws ConnectionNotAvailableException {
    // A connection that is inside a transaction goes back to the caller without being stored.
    // Storing it would have resetConnection roll back and release a connection this tag does not
    // own.
    if (null == _connection) {
      ConnectionManager mgr = ConnectionManager.getDefaultInstance();
      Connection connection =  mgr.getConnection();
      if (mgr.isInTransaction(connection)) {
        // We must not memoize transient connections.
        return connection;
      }
      _connection = connection;
    }
    return _connection;
  }

  /**
   * Reset the connection on the page.
   */
  private synchronized void resetConnection() {
    // The memoized connection is rolled back before release, so uncommitted work done through it
    // is discarded when the tag resets.
    if (null != _connection) {
      DbUtil.rollbackConnection(_connection);
      ConnectionManager.getDefaultInstance().releaseConnection(_connection);
      _connection = null;
    }
  }

  /**
   * Reset all renderers to null.
   */
  public void resetRenderers() {
  	_breadcrumbBarRenderer = null;
  	_pageHeaderRenderer = null;
  	_inlineReceiptRenderer = null;
  	_actionControlBarRenderer = null;
  	_drawerRenderer = null;
  }

  //
  // Abstract Methods
  //

  protected void doSetupPage() throws JspException {
  	// To be implemented by subclasses.
  }

	/**
	 * Sub-classes must override this to finish assembling the page.
	 *
	 * @return Renderer
	 * @throws JspException
	 */
	protected abstract Renderer doFinishPage(String body) throws JspException;

	/**
	 * Do all pages supported by this tag support flushing? (on redirects, error messages, etc )
	 *
	 * @return boolean
	 */
	protected abstract boolean supportsFlushing();

	//
	// JavaBean Properties
	//

	/**
	 * Get the navigation item control for the page.
	 *
	 * @return NavigationItemControl
	 */
	public NavigationItemControl getNavigationItemControl() {
		return _nic;
	}

	/**
	 * Set the javascript to execute on page load.
	 *
	 * @param onLoad javascript to execute on page load
	 */
	public void setOnLoad(String onLoad) {
		_onLoad = onLoad;
	}

	/**
	 * Set the page title.
	 *
	 * @param title
	 */
	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * Set the navigation item rendered on this page.
	 *
	 * @param navItem
	 */
	public void setNavItem(String navItem) {
		_navItem = navItem;
	}

	/**
	 * Set the license feature that must be found in the license(s) to process page
	 *
	 * @param license Feature name
	 */
	public void setLicense(String license) {
		_license = license;
	}

	/**
	 * Set the entitlement(s) that are required to process this page
	 *
	 * @param entitlements
	 */
	public void setEntitlements(String[] entitlements) {
		if (null == entitlements) {
			_entitlements = null;
		} else {
			// The array is cloned so later changes to the caller's array do not affect the access
			// check.
			_entitlements = entitlements.clone();
		}
	}

  /**
   * Set the entitlement that is required to process this page
   *
   * @param entitlement
   */
  public void setEntitlement(String entitlement) {
    _entitlement = entitlement;
  }

	/**
	 * Set whether authentication is required for this page.
	 *
	 * @param authentication Y, N
	 */
	public void setAuthentication(String authentication) {
		_authentication = authentication;
	}

	/**
	 * Set whether to check for guest.
	 *
	 * @param checkGuest 'Y' 'N'
	 */
	public void setCheckGuest(String checkGuest) {
		_checkGuest = checkGuest;
	}

	/**
	 * Set the context override to use for the page.
	 * @param contextOverride
	 */
	public void setContextOverride(String contextOverride) {
		_contextOverride = contextOverride;
	}

	/**
	 * Set the page attribute name for the context.
	 *
	 * @param ctxId The attribute name for the context.
	 */
	public void setCtxId(String ctxId) {
		_ctxId = ctxId;
	}

	/**
	 * Set the flush value.
	 *
	 * @param flush
	 */
	public void setFlush(String flush) {
		// flush="true" takes effect only if the subclass supports flushing; otherwise it stays
		// false.
		_flush = Boolean.parseBoolean(flush) && supportsFlushing();
	}

	/**
	 * Set outputBodyTags
	 * @param outputBodyTags
	 */
  public void setOutputBodyTags(String outputBodyTags) {
  	_outputBodyTags = Boolean.parseBoolean(outputBodyTags);
	}

	/**
	 * Set outputCopyright
	 * @param outputCopyright
	 */
	public void setOutputCopyright(String outputCopyright) {
		_outputCopyright = Boolean.parseBoolean(outputCopyright);
	}

	/**
	 * Set the flag as to whether to show the breadcrumb bar for this page's title area.
	 *
	 * @param breadcrumbBarDisplayed if true, display the breadcrumb bar, else suppress the breadcrumb bar
	 */
	public void setShowBreadcrumbBar(boolean breadcrumbBarDisplayed) {
	  _breadcrumbBarDisplayed = breadcrumbBarDisplayed;
	}

	/**
	 * @return true if the breadcrumb bar is displayed for this page.
	 */
	public boolean isBreadcrumbBarDisplayed() {
	  return _breadcrumbBarDisplayed;
	}

	public void setBodyClass(String bodyClass) {
	  _bodyClass = bodyClass;
	}

	public void setSkipCoreCss(boolean skipCoreCss) {
	  _skipCoreCss = skipCoreCss;
	}

	public boolean isSkipCoreCss() {
	  return _skipCoreCss;
	}

	 public void setSkipTracking(boolean skipTracking) {
	  _skipTracking = skipTracking;
	}

	/**
	 * @return true if flushing is enabled and supported for this tag. Subclass must overwrite 'supportsFlusing()' to return true.
	 *         Then in their jsp, set flush="true" in this tag.
	 */
	public boolean isFlushingEnabled()
	{
	  return _flush;
	}

	/**
	 * Allow this page to be scaled
	 */
	public void setAllowScale(boolean allowScale) {
		this._allowScale = allowScale;
	}

	public boolean getAllowScale(){
		return _allowScale;
	}

	public void setContainerClass(String containerClass) {
		this._containerClass = containerClass;
	}

	public void addPageClass(String pageClass) {
		_pageClass = appendCssClass(_pageClass, pageClass);
	}

	public void addBodyClass(String bodyClass) {
		_bodyClass = appendCssClass(_bodyClass, bodyClass);
	}

	public void addContainerClass(String containerClass) {
		_containerClass = appendCssClass(_containerClass, containerClass);
	}

	public void setUiStrategy(UiStrategy strategy, String navItem) throws BbSecurityException {
		if (strategy == null) {
			return;
		}
		_uiStrategy = strategy;
		// checkEntitled runs before startPage, so a BbSecurityException stops the call before the
		// page starts. The strategy is already stored at that point, and doEndTag will still call
		// endPage on it.
		strategy.checkEntitled();

		// Fake a NavigationItemControl just to create the context
		try {
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			_nic = NavigationItemControl.createInstance(navItem, request.getParameter("tab_id"));
			_nic.setUiStrategy(strategy);
			pageContext.setAttribute("blackboard.servlet.tags.data.ContextTag:NavigationItemControl", _nic, PageContext.REQUEST_SCOPE);
		} catch (Exception e) {
			// Ignore any exceptions
		}
		strategy.startPage();
	}

	/**
	 * @param allClasses
	 * @param classToAppend
	 * @return String
	 */
	private static String appendCssClass(String allClasses, String classToAppend) {
		if (StringUtil.notEmpty(classToAppend)) {
			if (StringUtil.isEmpty(allClasses)) {
				allClasses = classToAppend;
			} else if (!allClasses.contains(classToAppend)) {
				allClasses += " " + classToAppend;
			}
		}
		return allClasses;
	}

	/**
   * Generate a Javascript block of messages
   * @param jsMessages
   * @return String
   */
  protected String processMessages(Map<String, String> jsMessages) {
    // Values arrive already JavaScript-encoded (JspResourceIncludeUtil.addJsBundleMessage), so keys
    // and values are written between single quotes as they are.
    StringBuilder jsMessagesStr = new StringBuilder("<script type=\"text/javascript\">");
    for (Map.Entry<String, String> entry : jsMessages.entrySet()) {
      jsMessagesStr.append("page.bundle.addKey(")
        .append("'")
        .append(entry.getKey())
        .append("'")
        .append(",'")
        .append(entry.getValue())
        .append("');");
    }
    jsMessagesStr.append("</script>");

    return jsMessagesStr.toString();
  }

	//
	// Protected Methods
	//

	/**
   * Common code for both the start and end tag processing to do context establishment.
   * May update _skipPage as an object side effect, return SKIP_BODY / EVAL_BODY_INCLUDE / EVAL_BODY_BUFFERED for subclass to use.
   *
   * @return constant for SKIP_BODY / EVAL_BODY_INCLUDE / EVAL_BODY_BUFFERED, as appropriate for how far along we are.
	 * @throws JspException
	 */
  protected int setupContext() throws JspException {
    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    String licenseError = bundle.getString("error.msg.license");
    String defaultError = bundle.getString("error.default");

  	// Check if we're in AJAX mode. If yes, we do not
  	// need to render our widgets in the page because
  	// they already exist.
  	JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
  	// In AJAX mode renderWidget returns false, and headers, breadcrumbs and tracking are skipped
  	// because the page already has them.
  	resourceIncludeUtil.setInAjaxMode((JspResourceIncludeUtil.AjaxUtil.isPageRequestInAjaxMode(request)));
  	_renderWidgets = resourceIncludeUtil.renderWidget();

  	try {
  		ContextManager cm = ContextManagerFactory.getInstance();
  		Context ctx = cm.getContext();

  		// Handle the context override, e.g., administrator or editing a course.
			if (StringUtil.notEmpty(_contextOverride)) {
				try {
					// An unknown override name is only logged at info level, and the page goes on
					// without an override.
					ctx.setContextOverride(Context.OverrideType.valueOf(_contextOverride));
				} catch (Exception e) {
			    LogServiceFactory.getInstance().logInfo("Context override invalid: " + _contextOverride, e);
				}
			}

			// See that the license is valid.
			if (StringUtil.notEmpty(_license)) {
				try {
					LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(_license);
				} catch (Exception e) {
					throw new LicenseException(licenseError, e);
				}
			}

			// Check if the user is authenticated.
	  	boolean skipPage = ctx == null || ctx.getUser() == null || (ctx.getUser().isGuest() && "Y".equalsIgnoreCase(_authentication));
			if ("N".equalsIgnoreCase(_authentication)) {
				skipPage = false;
			}

			if (skipPage) {
		    // After the login redirect, _skipPage makes doStartTag skip all rendering and doEndTag
		    // return SKIP_PAGE.
		    HttpAuthUtil.sendLoginRedirect(request, response);
		    _skipPage = true;
		    return SKIP_BODY;
			}

			if (ctx != null) {
				if (_ctxId != null) {
					// The context is published under the ctxId attribute when one is given;
					// otherwise it is published as "bbContext".
					pageContext.setAttribute(_ctxId, ctx);
				} else {
					pageContext.setAttribute("bbContext", ctx);
				}
			}

			if (StringUtil.notEmpty(_navItem)) {
				_nic = NavigationItemControl.createInstance(_navItem, request.getParameter("tab_id"));
				pageContext.setAttribute("blackboard.servlet.tags.data.ContextTag:NavigationItemControl", _nic, PageContext.REQUEST_SCOPE);
			} else {
				_nic = null;
			}

	    // Check if the user has access.
	    checkAccess();

  	} catch (BbSecurityException e) {
      String redirectUrl = CrossCourseNavHelper.getFailureRedirectUrl(request, null);
      if (redirectUrl != null) {
        // Redirect to the failure page.
        try {
        	response.sendRedirect(redirectUrl);
        	_skipPage = true;
        	return SKIP_BODY;
				} catch (IOException e1) {
			    LogServiceFactory.getInstance().logError("Failed to redirect", e1);
				}
      }
      throw new JspTagException(e.getMessage(), e);
  	} catch (LicenseException e) {
  		throw new JspTagException(e);
  	} catch (Exception e) {
  		throw new JspTagException(defaultError, e);
    }
    // Flushing pages write the body straight through (EVAL_BODY_INCLUDE) because the document head
    // was already sent; otherwise the body is buffered so doEndTag can wrap it in the full
    // document.
    return isFlushingEnabled() ? EVAL_BODY_INCLUDE : EVAL_BODY_BUFFERED;
  }

	/**
	 * Implementing classes can override in order to insert their own security behavior.
	 *
	 * @throws BbSecurityException
	 */
	protected void checkAccess() throws BbSecurityException
	{
		Context ctx = ContextManagerFactory.getInstance().getContext();
		User user = ctx.getUser();
		CourseMembership membership = ctx.getCourseMembership();

    // For a guest in a course with checkGuest "Y", the course tool setting can let the guest in,
    // and that return skips every later navigation and entitlement check. This path uses _nic
    // without a null check, so it expects navItem to be set.
    if ("Y".equalsIgnoreCase(_checkGuest) && GuestUtil.isGuest(user, membership) && ctx.hasCourseContext())
    {
      try
      {
      	CourseToolSettings toolSettings = ToolSettingsManagerFactory.getInstance().loadCourseToolSettings(ctx.getCourseId(), _nic.getNavigationItem().getApplication(), CourseToolSettings.CourseToolType.Application);
        if (toolSettings.getGuestAllowedSetting().isAvailable())
        {
          return;
        }
      }
      catch (ToolSettingsException tse)
      {
        // Guest not allowed.
      }
      catch (PersistenceException pe)
      {
      	String msg = "Failed to load course tool settings for nav item: ";
      	LogServiceFactory.getInstance().logError(msg + _nic.getHandle(), pe);
      }
    }

    if (_nic != null) {
    	boolean isAvailable = _nic.isAvailable();

  		// Check if user has access.
  		boolean userHasAccess = _nic.userHasAccess();

  		// With authentication "N", an unavailable item or a user without access is still let
  		// through. Only the entitlement checks below apply.
  		if (!"N".equalsIgnoreCase(_authentication) && (!isAvailable || !userHasAccess)) {
  			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

  			String accessError;
  			if (!isAvailable) {
  				BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("content");
  				// The message key depends on the item type. For example, an organization item
  				// reads "content.courselink.unavailable.org.nohtml".
  				String strLType = _nic.isForOrganization() ? "org." : "course.";
  				accessError = bundle.getString("content.courselink.unavailable." + strLType + "nohtml");
  			} else {
  				BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
  				accessError = bundle.getString("error.msg.access_denied");
  			}



  			throw new BbSecurityException(accessError, request);
  		}
    }

		// If several entitlements are set, having any one of them is enough. A single entitlement
		// attribute, when set, replaces that result rather than adding to it.
		boolean isEntitled = true;
		if (_entitlements != null && _entitlements.length > 0) {
			isEntitled = Arrays.stream(_entitlements)
												 .map(SecurityUtil::getEntitlement)
												 .anyMatch(IEntitlement::isEntitled);
		}

		// See if entlement specific
		if (StringUtil.notEmpty(_entitlement)) {
			isEntitled = SecurityUtil.getEntitlement(_entitlement).isEntitled();
		}

		if (!isEntitled) {
  		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

  		BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
  		String accessError = bundle.getString("error.msg.access_denied");

  		throw new BbSecurityException(accessError, request);
  	}
	}

	/**
	 * Record the event to the tracking service.
	 * @param nic
	 * @param ctx
	 * @param breadcrumbRenderer
	 */
  private void track(NavigationItemControl nic, Context ctx, BreadcrumbBarRenderer breadcrumbRenderer) {
  	if (!_renderWidgets || _skipTracking)
  	  return;

  	try {
      boolean isCourse = ctx.getCourse() != null;
      // Try to detect admin and fix isCourse. Unfortunately there isn't a cleaner way with the current Context api.
      if (breadcrumbRenderer != null && ("portal".equals(breadcrumbRenderer.getEnvironment()) || "sys_admin".equals(breadcrumbRenderer.getEnvironment()))) {
        isCourse = false;
      }
      TrackingEvent.Type type = TrackingEvent.Type.PAGE_ACCESS;
      if (isCourse) {
        type = TrackingEvent.Type.COURSE_ACCESS;
      }
      TrackingEventManagerFactory.getInstance().postWebTrackingEvent(_navItem, nic, ctx, pageContext, type);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Event tracking failure", e);
    }
  }

  /**
   * Retrieve Goole Analytics snippet template and store as a HtmlSnippet
   */
  private void setGoogleAnalyticsHtmlSnippet() {
    try {
      StringWriter writer = new StringWriter();
      RendererTemplate template = GoogleAnalyticsTemplateFactory.getInstance().loadTemplate("googleAnalyticsSnippet.vm");
      template.evaluate(writer);
      JspResourceIncludeUtil.getThreadInstance().addHtmlSnippet("google.analytics.script", writer.toString(), false);
    }catch(Exception e){
      // Failure here is logged only at debug level, and the page is rendered without the analytics
      // snippet.
      String msg = "Exception thrown while trying to generate Google Analytics Snippet. HTML pages will NOT contain the analytics script.";
      LogServiceFactory.getInstance().logDebug(msg, e);
    }
  }

  private void addQuickLinksSnippet() {
    JspResourceIncludeUtil jriu = JspResourceIncludeUtil.getThreadInstance();
    jriu.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js", "global");
    jriu.addJsFile("/javascript/ngui/lightbox.js", "global");
    jriu.addJsFile("/javascript/scriptaculous/effects.js", "global");
    jriu.addJsFile("/javascript/quick_links.js", "global");
    jriu.addOnLoadJsSnippet("quickLinks.createHelper();");
  }

	/**
	 * Get the page specific title for this page. This can be null if there is no page specific title.
	 *
	 * @return the page specific title for this page.
	 */
	protected String getPageSpecificTitle() {
		String pageTitle = _title;
		if (StringUtil.isEmpty(pageTitle) && _nic != null) {
			pageTitle = _nic.getLabel();
		}

		return pageTitle;
	}

	/**
	 * Get the display title for this page.
	 * This will be the page specific title if there is a page specific title.
	 * If there is no page specific title then the default title will be returned.
	 *
	 * @return the display title for this page.
	 */
	protected String getDisplayTitle() {
		// Get or generate the page title.
		String pageTitle = _title;
		if (StringUtil.isEmpty(pageTitle) && _nic != null) {
			pageTitle = _nic.getLabel();
		}

		return TagUtil.getDisplayTitle(pageTitle);
	}

}
