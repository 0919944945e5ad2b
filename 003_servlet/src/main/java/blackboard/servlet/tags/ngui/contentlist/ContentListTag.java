/*
 * A JSP tag that turns Content objects into ContentListItem view models and writes them out
 * through renderers from ContentListRendererFactory and ContentListItemRendererFactory. doStartTag
 * checks the attributes and, when paging is off, builds items through processContentItems.
 * doEndTag then picks the display mode, builds the paging controls and the drag-and-drop scripts,
 * renders the list, and calls reset so the next use of the instance starts from defaults. With
 * paging on, init creates a PagedListHelper keyed by getSessionKey, which doEndTag relies on. In
 * that case items reach _contentListItems only through the public addContentListItem.
 */
package blackboard.servlet.tags.ngui.contentlist;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.content.Link;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.blti.util.BasicLTIPlacementLegacyUtil;
import blackboard.platform.content.ContentUserManagerFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.servlet.JspResourceHelper;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.helper.PagedListHelper;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.ngui.PagedRendererDelegate;
import blackboard.servlet.renderer.ngui.contentlist.ContentListItemRendererFactory;
import blackboard.servlet.renderer.ngui.contentlist.ContentListRendererFactory;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;
import blackboard.servlet.tags.ngui.list.ListOptionsTag;
import blackboard.servlet.util.ContentRendererUtil;
import blackboard.servlet.util.DisplayModeUtil;
import blackboard.servlet.util.IExternalTagAdaptor;
import blackboard.servlet.util.PagingInfo;
import blackboard.text.content.ContentUtil;
import blackboard.util.AllyUtilCore;
import blackboard.util.BundleUtil;
import blackboard.util.CdnUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.HostUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * This tag will render the content list in the course
 */

public class ContentListTag extends BaseListContainerTag implements PagedRendererDelegate
{

	/**
	 * Construct a key for storing/fetching pager info from the session
	 */
	public static String getSessionKey(String strListId)
	{
		// Prefixes the list id, so the default id gives "contentList::content_listContainer". init
		// uses this as the session key base for the paging helper.
		return "contentList::" + strListId;
	}

	/**
	 * To completely represent the inner elements of the Content. There are three parts, icon, name, and body. DisplayMode specify which one is to be displayed.
	 */
	public enum DisplayMode
	{
		/**
		 * setDisplayMode maps a string onto these names with valueOf, so the attribute must match
		 * exactly, for example "icon". doEndTag overrides the value from the current view mode
		 * whenever _contentItems is set.
		 */
		iconAndText, text, icon
	}

	/**
	 * Passed to both renderer factories to choose item and list markup. setType ignores empty
	 * strings, which keeps Content.
	 */
	public enum Type
	{
		Content, StaffInfo
	}

	/**
	 * The html element name of the elements in the list.
	 */
	public static final String CONTENT_LIST_DEFAULT_NAME = "content_listContainer";

	/**
	 * Designer mode requires reorderType for full lists and enables reordering unless disabled. It
	 * keeps folders from launching in a new window and skips the syllabus title clearing and the
	 * reviewed link.
	 */
	private boolean _designer = false;

	private DisplayMode _displayMode = DisplayMode.iconAndText;

	/**
	 * Caller-supplied source list. A non-empty list is rejected when paging is on. Any non-null
	 * value makes doEndTag take the display mode from the session view mode.
	 */
	private List<Content> _contentItems = null;

	/**
	 * Only forwarded to ContentRendererUtil.renderHeaders for each item.
	 */
	private List<Id> _contentIdsWithRules = null;

	/**
	 * Built list; stays null until the first addContentListItem. Null or empty makes doEndTag
	 * render the empty-list variant.
	 */
	private List<ContentListItem> _contentListItems = null;

	private boolean _displayIndividualContent = false;

	private Type _type = Type.Content;

	/**
	 * When non-null, every item gets collapse/expand controls, and the member's hidden items under
	 * this folder decide which start collapsed.
	 */
	private Id _collapseExpandFolderId = null;

	private boolean _disableReorderable = false;
	private String _listUrl = null;
	private boolean _enablePaging = false;
	/**
	 * -1 means unset for both counts; doStartTag rejects paging while either one is still -1.
	 */
	private int _pagedRecordCount = -1;
	private int _fullRecordCount = -1;
	private boolean _displayPagingControls = true;
	/**
	 * Base URL for paging links; required when paging is enabled.
	 */
	private String _url = null;
	// this is a helper that can be used to interact with the PagingInfo object
	private PagedListHelper _pagedListHelper = null;
	// this is the pagingInfo object supplied by the calling servlet
	private PagingInfo _pagingInfo = null;
	
	/**
	 * Handed unchanged to the list renderer.
	 */
	private String _cssClass;


	/**
	 * The helper is created only when _enablePaging is already true. This means the paging
	 * attributes and _listId must be set before init runs, and _listUrl stays null otherwise.
	 */
	public void init()
	{
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		String sesionKeyBase = ContentListTag.getSessionKey(_listId);
		if (_enablePaging)
		{
			_pagedListHelper = new PagedListHelper(_pagingInfo, _pagedRecordCount, _fullRecordCount, sesionKeyBase, false, false, request);

			_listUrl = _pagedListHelper.getListUrl(_url, request, null, true);
		}
		super.init();
	}

	public int doStartTag() throws JspException
	{
		try
		{
			// The default id is applied before super.doStartTag so that the base tag and
			// getSessionKey both see a non-empty id.
			if (StringUtil.isEmpty(_listId))
			{
				_listId = CONTENT_LIST_DEFAULT_NAME;
			}
			super.doStartTag();
			// A designer list of many items cannot be reordered without a label for what is being
			// moved; single-item display is exempt.
			if (_designer && !_displayIndividualContent && StringUtil.isEmpty(_reorderType))
				throw new IllegalArgumentException("Must specify a label for the type of item being reordered (reorderType).");

			if (_enablePaging)
			{
				// Both counts must be given, so a page count of 25 with a full count left at -1
				// fails here.
				if (_pagedRecordCount == -1 || _fullRecordCount == -1)
				{
					throw new IllegalArgumentException("If paging is enabled, you must specify both of the paging parameters: pagedRecordCount and fullRecordCount");
				}
				if (StringUtil.isEmpty(_url))
				{
					throw new IllegalArgumentException("If paging is enabled, you must specify the url parameter");
				}
				// With paging, items must come through addContentListItem, because
				// processContentItems is skipped in this branch.
				if (CollectionUtils.notEmpty(_contentItems))
				{
					throw new IllegalArgumentException("You can't use the 'contentItems' parameter if paging is enabled");
				}
			}
			else
			{
				processContentItems();
			}
			// The body is buffered and evaluated, so nested content can still add items before
			// doEndTag.
			return EVAL_BODY_BUFFERED;
		}
		catch (Exception e)
		{
			// All failures, including the IllegalArgumentException checks above, reach the page as
			// a JspException.
			throw new JspException(e);
		}
	}

	public int doEndTag() throws JspException
	{
		try
		{
			JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
			BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
			addJsFile("/javascript/ngui/inventoryList.js");

			boolean isEmpty = false;
			// Reordering needs designer mode and must not be disabled; each item renderer receives
			// this flag.
			boolean reorderable = _designer && !_disableReorderable;

			// An unset list and an empty one are treated alike and choose the empty renderer
			// below.
			if(_contentListItems == null || _contentListItems.isEmpty()) {
			    isEmpty = true;
			}
			// on the list page we want the display mode to match the content list view selection
			if (_contentItems != null)
			{
				// Only the icon-only and text-only view names map to special modes; any other
				// value, including text-and-icon, falls back to iconAndText.
				String viewMode = DisplayModeUtil.getCurrentContentViewMode();
				if (viewMode.equals(Content.ContentView.ICON_ONLY.toFieldName()))
				{
					_displayMode = DisplayMode.icon;
				}
				else if (viewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName()))
				{
					_displayMode = DisplayMode.text;
				}
				else
				{
					_displayMode = DisplayMode.iconAndText;
				}
			}

			// The base tag finishes its end-tag work before this tag builds its own output.
			super.doEndTag();

			Renderer contentListRenderer = null;
			// Both flags start the same; only showPaging is later cleared when everything fits on
			// one page.
			boolean showPaging = _displayPagingControls && !isEmpty;
			boolean showEditPaging = _displayPagingControls && !isEmpty;
			
			String editPaging = "";

			String editPagingTop = "";
			String top = "";
			String bot = "";
			if (_enablePaging)
			{
				// For id "content_listContainer", 25 per page and page index 0, this yields new
				// inventoryList.PagingController("content_listContainer",25,0, false);
				String jsSnippet = "new inventoryList.PagingController(\"" + _listId + "\"," + _pagedListHelper.getResultsPerPage() + ","
						+ _pagedListHelper.getPageIndex() + ", false);";
				addOnLoadJsSnippet(jsSnippet);
				// Page controls are hidden when results-per-page is negative or when every record
				// fits. For example, 20 records at 25 per page are hidden, while 30 records are
				// shown.
				if (_pagedListHelper.getResultsPerPage() < 0 || _pagedListHelper.getCollectionSize() <= _pagedListHelper.getResultsPerPage())
				{
					showPaging = false;
				}
				
				// Without a caller-supplied list options renderer, a throwaway ListOptionsTag
				// supplies one bound to this tag.
				if (_listOptionsRenderer == null) {
					// go ahead make one
					ListOptionsTag dummy = new ListOptionsTag();
					setListOptionsRenderer(dummy.getRenderer(this));
				 }
				top = _listOptionsRenderer.renderTop(showPaging);
				bot = _listOptionsRenderer.renderBot(showPaging);
				// Edit-paging markup depends only on the controls being enabled and the list being
				// non-empty, not on the page-fit check above.
				if(showEditPaging) {
					editPaging = _listOptionsRenderer.renderEditPaging();
					editPagingTop = _listOptionsRenderer.renderEditPagingTop();
				}
			}
			

			if (!isEmpty)
			{
				if (_designer && !_displayIndividualContent)
				{
					if (!_disableReorderable)
					{
						// Reordering posts to this URL, so a reorderable list without one fails
						// here.
						if (StringUtil.isEmpty(_reorderingUrl)) {throw new IllegalArgumentException(
								"reorderingAction must be specified for a reorderable list");}

						/* Include javascript for drag and drop reordering */
						resourceIncludeUtil.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js");
						resourceIncludeUtil.addJsFile("/javascript/ngui/dragdrop.js");
						resourceIncludeUtil.addJsFile("/javascript/cookie.js");

						// Text views reorder li items by their "item" handle inside a div. Icon
						// view uses the multi-column template with a "reorder" handle and a span.
						// The current time in milliseconds is passed to both as an argument.
						if (_displayMode == DisplayMode.text || _displayMode == DisplayMode.iconAndText)
						{
							// this is for content list text view
							resourceIncludeUtil.addOnLoadJsSnippet("new dragdrop.ListReordering('{0}', '{1}', {2}, '{3}', '{4}', '{5}', '{6}', '{7}', {8}, '{9}', {10});", new String[] {_listId, "pageListReorderControls",
									Boolean.toString(true), "li", "item", "div", _reorderingUrl, _contextParameters,
									String.valueOf(System.currentTimeMillis()), "", String.valueOf(_mayBeNested) });
						}
						else
						{
							// this is for content list icon view
							resourceIncludeUtil.addOnLoadJsSnippet(ICON_DRAG_DROP_INIT_JS_TEMPLATE, new String[] {_listId, "pageListReorderControls",
									Boolean.toString(true), "li", "reorder", "span", _reorderingUrl, _contextParameters,
									String.valueOf(System.currentTimeMillis()) });

						}
						JspResourceHelper.addDragDropMessages(resourceIncludeUtil, ngTagsBundle);
					}

					// Publishes the course id to contentList.courseId; the list also gets the
					// show/hide details messages.
					Context ctx = ContextManagerFactory.getInstance().getContext();
					resourceIncludeUtil.addJsFile("dwr_open/interface/ContentListDWRFacade.js");
					resourceIncludeUtil.addJsFile("/javascript/ngui/contentList.js");
					resourceIncludeUtil.addOnLoadJsSnippet(CONTENT_LIST_INIT_JS_TEMPLATE, new String[] { ctx.getCourseId().toExternalString() });

					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "contentlist.hide.details");
					resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "contentlist.show.details");
				}

				// LinkedHashMap keeps list order for the id-to-title map. With a duplicate id, the
				// later title replaces the earlier one, while the renderer list below still holds
				// both items.
				Map<String, String> listItemsMap = new LinkedHashMap<String, String>();
				for (ContentListItem i : _contentListItems)
				{
					listItemsMap.put(i.getId(), i.getTitle());
				}

				List<Renderer> contentListItemRenderers = new ArrayList<Renderer>();
				for (ContentListItem i : _contentListItems)
				{
					// One renderer per item, in list order, sharing the tag's display mode, type
					// and reorder flag.
					contentListItemRenderers.add(ContentListItemRendererFactory.getContentListItemRenderer(_displayMode, _type, i, reorderable,
							_displayIndividualContent));
				}

				contentListRenderer = ContentListRendererFactory.getContentListRenderer(_listId, _displayMode, _type, contentListItemRenderers,
						reorderable, _reorderType, getEmptyMsg(), listItemsMap, _displayIndividualContent, _listOptionHeaderTopHtml,
						_listOptionHeaderBotHtml, _listActionBarTopHtml, _listActionBarBottomHtml, _enablePaging, top, bot, editPaging, editPagingTop, _cssClass);
			}
			else
			{
				// Empty lists pass no item renderers and no title map, only the empty message and
				// the surrounding header, action bar and paging markup.
				contentListRenderer = ContentListRendererFactory.getContentListRenderer(_listId, _displayMode, _type, null, _designer, _reorderType,
						getEmptyMsg(), null, _displayIndividualContent, _listOptionHeaderTopHtml, _listOptionHeaderBotHtml, _listActionBarTopHtml,
						_listActionBarBottomHtml, _enablePaging, top, bot, editPaging, editPagingTop, _cssClass);
			}
			contentListRenderer.render(pageContext.getOut());
			// Runs only after a successful render; an exception skips it and leaves the fields as
			// they were.
			reset();
			return EVAL_PAGE;
		}
		catch (Exception e)
		{
			throw new JspException(e);
		}
	}

	/**
	 * Restores the attribute defaults and drops the built items so a reused instance does not
	 * carry over the previous list.
	 */
	protected void reset()
	{
		super.reset();
		_contentListItems = null;
		_designer = false;
		_displayMode = DisplayMode.iconAndText;
		_contentItems = null;
		_contentIdsWithRules = null;
		_displayIndividualContent = false;
		_type = Type.Content;
		_collapseExpandFolderId = null;
		_pagedRecordCount = -1;
		_listUrl = null;
		_fullRecordCount = -1;
		_enablePaging = false;
		_disableReorderable = false;
		_displayPagingControls = true;
		_url = null;
	}

	/**
	 * Create ContentListItem objects using the set of _contentItems (the Content objects populated by the caller). These contents could be statically generated
	 * or selected by a loop in the JSP.
	 * 
	 * @throws Exception
	 */
	public void processContentItems() throws Exception
	{
		// Null or empty input adds no items, which leads doEndTag to the empty rendering.
		if ((null == _contentItems) || (_contentItems.isEmpty()))
		{
			return;
		}
		// Turns on the document manager's request cache before the per-item rendering calls below.
		ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().enableRequestCache();

		Context ctx = ContextManagerFactory.getInstance().getContext();
		CourseMembership cm = ctx.getCourseMembership();
		ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getDefaultInstance();

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		String strArea = request.getParameter("area");
		String strTabId = request.getParameter("tab_id");
		String strCourseId = ctx.getCourseId().getExternalString();
		// Tab context holds only when both the area and tab_id request parameters are present; the
		// context menu receives both values.
		boolean isTabContent = RequestUtil.isNotNull(strArea) && RequestUtil.isNotNull(strTabId);

		// The hidden set is fetched once per call and checked for every item in
		// configureCollapseExpandParameters.
		Set<Id> hiddenItems = getHiddenContentItems(cm);

		for (Content content : _contentItems)
		{
			String contentIdStr = content.getId().getExternalString();
			// The title is sanitized before it is placed inside the colored span markup.
			String contentTitleStr = TextFormat.sanitizeHTML(content.getTitle());
			ContentListItem item = new ContentListItem();
			item.setId(contentIdStr);

			// In designer mode folders never open a new window. Every other case asks
			// getLaunchInNewWindow, which also writes the result back onto the content.
			boolean newWindow = !_designer || !content.getIsFolder() ? getLaunchInNewWindow(content) : false;
			item.setIsNewWindow(newWindow);

			ContentRendererUtil.LinkProblem prob = ContentRendererUtil.validateLink(content);
			// A valid link gets a colored title and a URL. Otherwise the problem's bundle message
			// is appended to the title and the URL is left empty.
			if (prob == ContentRendererUtil.LinkProblem.NONE)
			{
				item.setTitle("<span style=\"color:" + content.getTitleColor() + ";\">" + contentTitleStr + "</span>");

				// special handling of content files, let the handler determine the url
				if (ContentHandlerInfo.ContentFile.getHandle().equals(content.getContentHandler()))
				{
					// The first ContentFile for the content supplies the file URL. A
					// KeyNotFoundException becomes a JspTagException, which doStartTag wraps
					// again.
					try
					{
						// re-loading the content file to include extra
						// attributes not available as part of the content
						List<ContentFile> contentFileList = ContentFileDbLoader.Default.getInstance().loadByContentId(content.getId());
						ContentFile contentFile = contentFileList.get(0);
						String srcUrl = ContentUtil.getContentFileUrl(request, content, contentFile);
						item.setUrl(srcUrl);
					}
					catch(KeyNotFoundException key)
					{
						throw new JspTagException(key);
					}
					
					// The href holds the file URL, and on click it is replaced by the URL from
					// renderContentTitle.
					item.setOnClick("this.href='"
							+ ContentRendererUtil.renderContentTitle(request, ctx, content, _designer, _displayIndividualContent, true).toString()
							+ "'");
				}
				else
				{
					item.setUrl(ContentRendererUtil.renderContentTitle(request, ctx, content, _designer, _displayIndividualContent, true).toString());
				}
			}
			else
			{
				String strMessage = BundleUtil.getMessage(prob.getBundleName(), prob.getMessageKey());
				item.setTitle("<span style=\"color:" + content.getTitleColor() + ";\">" + contentTitleStr + strMessage + "</span>");
				item.setUrl("");
			}

			item.setTitleColor(content.getTitleColor());
			item.setIsSampleContent(content.getIsSampleContent());

			/* get headers list for content*/
			String headerHtml = ContentRendererUtil.renderHeaders(request, (HttpServletResponse) pageContext.getResponse(), ctx, content,
					_contentIdsWithRules, _designer);
			item.setHeaderHtml(headerHtml);

			// Kept as a builder because the reviewed toggle link may be appended further down.
			StringBuilder bodyContents = new StringBuilder(ContentRendererUtil.renderMainContentBlock(request,
					(HttpServletResponse) pageContext.getResponse(), ctx, content, _designer));

			// check if the content should render ally related items in context menu
			boolean renderAllyMenuItems = false;
			// Stays empty unless processAxPlaceholders returns an id, and is passed to the context
			// menu either way.
			String xythosIdForSingleContentAttachment = "";
			
			// check if Ally is enabled or not at installation level
			if (AllyUtilCore.isAllyIntegrationAvailable())
			{
				// check if content should render Ally score indicator
				xythosIdForSingleContentAttachment = AllyUtilCore.processAxPlaceholders(request, content, Optional.empty());
				// A non-empty id registers the reference, adds the score indicator element and
				// turns on the related menu items.
				if (StringUtil.notEmpty(xythosIdForSingleContentAttachment))
				{
					AllyUtilCore.addXidReferenceForAx(content.getId().toExternalString(), xythosIdForSingleContentAttachment);
					String axScoreIndElem = AllyUtilCore.getAllyScoreIndicatorElement(xythosIdForSingleContentAttachment);
					item.setAxScoreIndElem(axScoreIndElem);
					renderAllyMenuItems = true;					
				}
			}

			/* get context menu for content*/
			String contentContextMenuHtml = ContentRendererUtil.renderContentContextMenu(request, content, strCourseId, isTabContent, strArea, strTabId,
					_designer, xythosIdForSingleContentAttachment, renderAllyMenuItems);

			// A null menu leaves the item's context menu unset.
			if (null != contentContextMenuHtml)
			{
				item.setContextMenuHtml(contentContextMenuHtml);
			}
			// for syllabus items, clear the title unless in icon display mode
			DisplayMode displayMode = ContentRendererUtil.getDisplayMode();
			if (!_designer)
			{
				if (content.getContentHandler().equals("resource/x-bb-syllabus") && !displayMode.equals(DisplayMode.icon))
				{
					item.setTitle("");
				}
				/* check if the student is allowed to mark item reviewed */
				if (content.getIsReviewable() && cm != null)
				{
					bodyContents.append(ContentRendererUtil.renderContentToggleReviewedLink(content));
				}
			}
			item.setBodyContents(bodyContents.toString());

			// The icon URL is always set; the icon name is set only when a content handler is
			// found.
			item.setIconUrl(contentHandlerWrapper.getIconListUrl(content));

			ContentHandler ch = contentHandlerWrapper.getContentHandler(content);
			if (ch != null)
			{
				item.setIconName(contentHandlerWrapper.getName(ch));
			}

			if (content.getContentHandler().equals("resource/x-bb-courselink"))
			{
				String strLinkIconText = BundleUtil.getMessage("common", "common.link.icon.text");
				String imgClass = "";
				// The item_icon class is added only in the text-and-icon view.
				if (DisplayModeUtil.getCurrentContentViewMode().equals(Content.ContentView.TEXT_ICON_ONLY.toFieldName()))
				{
					imgClass = " class='item_icon'";
				}
				item.setCourseLinkIcon("<img title='"+strLinkIconText+"' alt='"+strLinkIconText+"' src='"+CdnUtil.getCdnURL("/images/ci/icons/file_link_ti.png")+"'"+imgClass+"/>");
			}
			item.setAssociatedToolAvailable(CourseNavigationUtil.isAssociatedToolAvailable(content));

			// extension point: lets the alignment panel adaptor render for this item
			Map<String, Object> attributeMap = new HashMap<String, Object>();
			attributeMap.put("content", content);
			attributeMap.put("displayMode", displayMode);
			attributeMap.put("displayIndividualContent", _displayIndividualContent);
			attributeMap.put("contentListItem", item);
			IExternalTagAdaptor extTagAdaptor = IExternalTagAdaptor.Factory.getInstance("blackboard.plugin.goal.tag.AlignmentPanelExternalTagAdaptor");

			extTagAdaptor.setAttributeMap(attributeMap);
			extTagAdaptor.setPageContext(pageContext);
			extTagAdaptor.render();
			// Collapse settings are applied last, just before the item joins the list.
			configureCollapseExpandParameters(item, content, hiddenItems);
			addContentListItem(item);
		}
	}

	/**
	 * Modifies the launch in new window variable based on if the content can be shown in an iframe
	 * 
	 * @param content
	 * @return the resulting launch in new window setting of the content
	 */
	@VisibleForTesting
	protected boolean getLaunchInNewWindow(Content content)
	{
		/*
		 * LTI placement; check if it can be launched in an iframe
		 */
		if (content.getContentHandler().startsWith("resource/x-bb-bltiplacement-"))
		{
			try
			{
				// The placement launches in a new window when it asks for one or its URL cannot be
				// framed. A PersistenceException is only logged and keeps the content's own flag.
				BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadByContentHandle(content.getContentHandler());

				content.setLaunchInNewWindow(placement.isLaunchNewWindow() || !HostUtil.canBeOpenedInFrame(placement.getUrl(), false));
			}
			catch (PersistenceException pe)
			{
				LogServiceFactory.getInstance().logError(
						"Failed to load placement by content handle (" + content.getContentHandler() + ") - using content setting for launchInNewWindow",
						pe);
			}
		}
		else if (content.getContentHandler().equals(ContentHandlerInfo.Tools.getHandle()))
		{
			try
			{
				// Only links referring to a tool are checked; the navigation item's override is
				// ORed with the existing flag, so it can turn it on but never off.
				Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(content.getId(), Link.ReferrerType.CONTENT);

				if (Link.ReferredToType.TOOL.equals(link.getReferredToType()))
				{
					NavigationItem ni = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId());

					boolean newWindowOverride = BasicLTIPlacementLegacyUtil.getPlacementNewWindowOverrideByNavigationItem(ni);

					content.setLaunchInNewWindow(newWindowOverride || content.getLaunchInNewWindow());
				}
			}
			catch (PersistenceException pe)
			{
				LogServiceFactory.getInstance().logError("Failed to load link or nav item - using content setting for launchInNewWindow", pe);
			}
		}
		else
		{
			// take content "launch in new window" value
			content.setLaunchInNewWindow(content.getLaunchInNewWindow() || !HostUtil.canBeOpenedInFrame(content.getUrl(), false));
		}
		// Every branch leaves the answer on the content object itself, so later readers of the
		// content see the same value.
		return content.getLaunchInNewWindow();
	}

	private Set<Id> getHiddenContentItems(CourseMembership cm)
	{
		// No folder, no membership or an invalid membership id all give an empty set, so nothing
		// starts collapsed.
		if (null == _collapseExpandFolderId || null == cm || !Id.isValid(cm.getId()))
		{
			return Collections.emptySet();
		}
		return ContentUserManagerFactory.getInstance().getHiddenContentItems(cm.getId(), _collapseExpandFolderId);
	}
	
	private void configureCollapseExpandParameters(ContentListItem item, Content content, Set<Id> hiddenItems)
	{
		// Without a collapse folder id the item shows no controls and the remaining fields stay
		// unset.
		item.setShowCollapseExpand(null != _collapseExpandFolderId);
		if (!item.isShowCollapseExpand())
		{
			return;
		}
		item.setCollapsed(hiddenItems.contains(content.getId()));
		if (item.isCollapsed())
		{
			// Collapsed items hide their details with an inline display:none style.
			item.setDetailsExtraStyle("display:none");
		}
	}

	/**
	 * Add ContentListItem to _contentListItem
	 * 
	 * @param contentListItem
	 */
	public void addContentListItem(ContentListItem contentListItem)
	{
		// The list is created on first use; items keep insertion order and duplicates are kept.
		if (_contentListItems == null)
		{
			_contentListItems = new ArrayList<ContentListItem>();
		}
		_contentListItems.add(contentListItem);
	}

	public List<ContentListItem> getContentListItems()
	{
		return _contentListItems;
	}

	public void setContentItems(List<Content> contentItems)
	{
		_contentItems = contentItems;
	}

	public void setContentIdsWithRules(List<Id> contentIdsWithRules)
	{
		_contentIdsWithRules = contentIdsWithRules;
	}

	public void setDisplayMode(String displayMode)
	{
		_displayMode = DisplayMode.valueOf(displayMode);
	}

	/**
	 * Specify whether or not to render a single content item rather than an entire list.
	 * 
	 * @param displayIndividualContentItem
	 */
	public void setDisplayIndividualContentItem(boolean displayIndividualContentItem)
	{
		_displayIndividualContent = displayIndividualContentItem;
	}

	/**
	 * Specify whether or not to render the list in designer mode.
	 * 
	 * @param designer
	 */
	public void setDesigner(String designer)
	{
		// Any value other than "true", ignoring case, including null, gives false.
		_designer = Boolean.parseBoolean(designer);
	}

	/**
	 * Specify whether or not the list is reorderable.
	 * 
	 * @param disableReorderable
	 */
	public void setDisableReorderable(String disableReorderable)
	{
		_disableReorderable = Boolean.parseBoolean(disableReorderable);
	}

        public int getPagedRecordCount()
	{
		return _pagedRecordCount;
	}
        
	/**
	 * Together with setRecordCount, this must be set when paging is on, or doStartTag rejects the
	 * tag.
	 */
	public void setPagedRecordCount(int recordCount)
	{
		_pagedRecordCount = recordCount;
	}
        
        public int getRecordCount()
	{
		return _fullRecordCount;
	}

	public void setRecordCount(int recordCount)
	{
		_fullRecordCount = recordCount;
	}

	/**
	 * The tag never caps the number of items it shows.
	 */
	@Override
	public boolean isLimitMaxNumOfItems()
	{
		return false;
	}
        
	public boolean isEnablePaging()
	{
		return _enablePaging;
	}

	public void setEnablePaging(boolean enablePaging)
	{
		_enablePaging = enablePaging;
	}

	public String getUrl()
	{
		return _url;
	}

	public void setUrl(String url)
	{
		_url = url;
	}

	public void setDisplayPagingControls(boolean val)
	{
		_displayPagingControls = val;
	}

	public boolean getDisplayPagingControls()
	{
		return _displayPagingControls;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(String type)
	{
		if (StringUtil.notEmpty(type))
		{
			_type = Type.valueOf(type);
		}
	}

	public void setCollapseExpandFolderId(Id collapseExpandFolderId)
	{
		_collapseExpandFolderId = collapseExpandFolderId;
	}

	/**
	 * This tag supplies no base list helper; paging state is available through getPagedListHelper
	 * instead.
	 */
	public BaseListHelper getListHelper()
	{
		return null;
	}

	protected String getDefaultEmptyMessage()
	{
		// The default empty text comes from the ng_tags bundle key contentList.emptyMsg.default.
		return BundleManagerFactory.getInstance().getBundle("ng_tags").getString("contentList.emptyMsg.default");
	}

	public String getListUrl()
	{
		return _listUrl;
	}

	public void setPagingInfo(PagingInfo pagingInfo)
	{
		_pagingInfo = pagingInfo;
	}

	public PagedListHelper getPagedListHelper()
	{
		return _pagedListHelper;
	}

	/**
	 * Recalculates the list url for the current paging state
	 */
	public void recalculateListUrl()
	{
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// Requires the helper from init, so it works only with paging enabled. The last argument
		// is false here, where init passes true.
		_listUrl = _pagedListHelper.getListUrl(_url, request, null, false);
	}

        public void setCssClass(String cssClass) {
            this._cssClass = cssClass;
        }
    
        public String getCssClass() {
            return _cssClass;
        }
        
	/**
	 * Each {n} placeholder is filled from the String array passed to addOnLoadJsSnippet, in order;
	 * this template takes nine values.
	 */
	private static final String ICON_DRAG_DROP_INIT_JS_TEMPLATE = "new dragdrop.MultiColumnReordering('{0}', '{1}', {2}, '{3}', '{4}', '{5}', '{6}', '{7}', {8});";
	private static final String CONTENT_LIST_INIT_JS_TEMPLATE = "contentList.courseId = '{0}';";
}
