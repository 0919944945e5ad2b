package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.ExtendedData;
import blackboard.data.GranularlyEntitled;
import blackboard.data.HasExtendedData;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.event.EventBus;
import blackboard.persist.event.PersistEvent;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.security.AccessException;
import blackboard.platform.utils.SupplierUtils;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Class to represent basic course content object
 */
@PublicAPI
public class Content extends BbObject implements Available, GranularlyEntitled<Content>, HasExtendedData, Positionable
{
	private static final long serialVersionUID = 7679864431886590884L;
	/** The Constant DATA_TYPE. */
	public static final DataType DATA_TYPE = new DataType( Content.class);
	
	/** The Constant RESOURCE_BUNDLE. */
	public static final String RESOURCE_BUNDLE = "design_template_item";
	
	/** The Constant ICON_URL. */
	public static final String ICON_URL = "icon_url";
	
	/** Course Link content handler. */
	public static final String COURSELINK_HANDLER = "resource/x-bb-courselink";

  /** Tool Link content handler. */
  public static final String TOOLLINK_HANDLER = "resource/x-bb-toollink";
	
	/** The Constant COURSELINK_ICON_ON. */
	public static final String COURSELINK_ICON_ON = "course_link_on.gif";

    /** The Constant DESCRIPTION_LENGTH. */
	public static final int DESCRIPTION_LENGTH = 250;

    private BbList<ContentFile> _contentFiles = null;

    private BbList<Id> _removedFiles = null;

    Map<String, Map<String, ?>> _extensionAttributes;

    public Map<String, Map<String, ?>> getExtensionAttributes() {
        return _extensionAttributes;
    }

    public void setExtensionAttributes(Map<String, Map<String, ?>> extensionAttributes) {
        _extensionAttributes = extensionAttributes;
    }

	/**
	 * Super housekeeping for the bean
	 */
	public Content() {
	  // Defaults for a new item: a regular item at position -1 (not yet placed), available, open
	  // to guests and observers, black title, and data version 3.
	  _bbAttributes.setString( "ContentHandler", ContentHandlerInfo.Item.getHandle());
	  _bbAttributes.setBbEnum( "RenderType", Content.RenderType.REGULAR);
	  _bbAttributes.setInteger( "Position", -1);
	  _bbAttributes.setString( "TitleColor", "#000000");
	  _bbAttributes.setString( "MainData", null);
	  _bbAttributes.setBbEnum( "TextFormat", FormattedText.Type.DEFAULT);
	  _bbAttributes.setString( "OfflineName", null);
	  _bbAttributes.setString( "OfflinePath", null);
	  _bbAttributes.setCalendar( "StartDate", null);
	  _bbAttributes.setId( "CourseId", Id.UNSET_ID);
	  _bbAttributes.setCalendar( "EndDate", null);
	  _bbAttributes.setBoolean( "IsLesson", false);
	  _bbAttributes.setBoolean( "IsSequential", false);
	  _bbAttributes.setBoolean( "LaunchInNewWindow", false);
	  _bbAttributes.setBoolean( "IsTracked", false);
	  _bbAttributes.setBoolean( "Folder", false);
	  _bbAttributes.setBoolean( "IsDescribed", false);
	  _bbAttributes.setBoolean( "IsFromCartridge", false);
	  _bbAttributes.setBoolean( "IsAvailable", true);
	  _bbAttributes.setBoolean("IsGroupContent", false);
      _bbAttributes.setBoolean("IsReviewable", false);
      _bbAttributes.setBbEnum( "ViewMode", Content.ContentView.DEFAULT);
	  _bbAttributes.setString( "LinkRef", null);
	  _bbAttributes.setString( "Url", null);
	  _bbAttributes.setString( "UrlHost", null);
	  _bbAttributes.setBoolean( "AllowGuests", true);
	  _bbAttributes.setBoolean( "AllowObservers", true);
	  _bbAttributes.setString( "Title", null);
	  _bbAttributes.setString( "Description", null);
	  _bbAttributes.setId( "ParentId", Id.UNSET_ID);
	  _bbAttributes.setInteger( "DataVersion", 3);
	  _bbAttributes.setObject( "ExtendedData", null);
	  _bbAttributes.setBoolean( "IsSampleContent", false);
	  _bbAttributes.setBoolean( "PartiallyVisible", false);
	  _bbAttributes.setJavaEnum( "Visibility", null);
      _bbAttributes.setBbEnum( "FolderType", null);
      _bbAttributes.setId( "CopyFromId", Id.UNSET_ID);
      _bbAttributes.setBbObject( "ContentStatus", null);
      _bbAttributes.setBbObject( "Metadata");
      _bbAttributes.setObject("Custom", null);
      _bbAttributes.setObject("AssociatedGradableItem", null);
      _bbAttributes.setObject("AssociatedLinks", null);
      _bbAttributes.setObject("AssociatedGroupAssignments", null);
      // Both lists start empty and are never null.
      _contentFiles = new BbList<ContentFile>();
      _removedFiles = new BbList<Id>();
	}

	/**
	 * Get the id of the course the content item belongs to
	 *
	 * @return The courseId value
	 */
	public Id getCourseId()
	{
	  return _bbAttributes.getId( "CourseId");
	}

	
	/**
	 * Set the id of the course the content item belongs to.
	 * 
	 * @param iCourseId -
	 */
	public void setCourseId( Id iCourseId)
	{
	  _bbAttributes.setId( "CourseId", iCourseId);
	}

	/**
	 * Get the value of the id of the parent content item
	 *
	 * @return The parentId value
	 */
	public Id getParentId()
	{
	  // getSafeId is used here, while getCourseId and getCopyFromId read the attribute directly.
	  return _bbAttributes.getSafeId( "ParentId");
	}

	
	/**
	 * Set the value of the id of the parent content item.
	 * 
	 * @param iParentId -
	 */
	public void setParentId( Id iParentId)
	  {
	    _bbAttributes.setId("ParentId", iParentId);
	}

	/**
	 * Get the value of the id of the source content item
	 * 
	 * @return the Id of the source content item
	 */
	public Id getCopyFromId()
	  {
	    return _bbAttributes.getId( "CopyFromId");
	}

	
	/**
	 * Set the value of the id of the source content item
	 * 
	 * @param srcId -
	 */
	public void setCopyFromId( Id srcId)
	  {
	    _bbAttributes.setId( "CopyFromId", srcId);
	}

	/**
	 * Get the value of the title of the content. This is the exact value that updated by setTitile
	 * with out any modification.
	 * 
	 * @return String persitent title of the content.
	 */
	public String getPersistentTitle(){
        return _bbAttributes.getSafeString( "Title");
    }

	/**
	 * Get the title of the content
	 *
	 * @return The title value
	 */
    @Length(max = 333, message = "title.length")
	public String getTitle()
	{
        return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle());
	}

	
	/**
	 * Set the title of the content.
	 * 
	 * @param strTitle -
	 */
	public void setTitle( String strTitle)
	{
	  _bbAttributes.setString( "Title", strTitle);
	}

	/**
	 * Get the value of the short, non-formatted description
	 *
	 * @return the short description of this content item
	 */
    @Length(max = DESCRIPTION_LENGTH, message = "description.length")
	public String getShortDescription()
	{
	  return _bbAttributes.getSafeString( "Description");
	}

	
	/**
	 * Set the value of the short, non-formatted description.
	 * 
	 * @param strDescription -
	 */
	public void setShortDescription( String strDescription)
	{
	  _bbAttributes.setString( "Description", strDescription);
	}

	/**
	 * Get the value of the formated text of the body of the content item
	 *
	 * @return The body value
	 */
	public FormattedText getBody()
	{
        // Assignment bodies are returned with everything from the internal-artifact marker onward
        // removed. The stored MainData keeps the marker.
        if(ContentHandlerInfo.Assignment.getHandle().equalsIgnoreCase(getContentHandler()))
        {
          return this.getRealBody();
        }
        return 
                new FormattedText(_bbAttributes.getSafeString( "MainData"),
                                  (FormattedText.Type)_bbAttributes.getBbEnum( "TextFormat") );
	}

	
	/**
	 * Set the value of the formated text of the body of the content item.
	 * 
	 * @param text -
	 */
	public void setBody( FormattedText text)
	{
	  // A null argument throws here. The type is stored separately from the text, so both are
	  // replaced together.
	  _bbAttributes.setString( "MainData", text.getText());
	  _bbAttributes.setBbEnum( "TextFormat", text.getType());
	}

	/**
	 * Returns the body of the assignment without internal artifacts.
	 * 
	 * @return The real assignment body.
	 */
    private FormattedText getRealBody()
    {
      FormattedText originalBody = 
          new FormattedText(_bbAttributes.getSafeString("MainData"),
                            (FormattedText.Type)_bbAttributes.getBbEnum("TextFormat"));
      String realBody = removeInternalArtifacts(originalBody.getText());
      return new FormattedText(realBody, originalBody.getType());
    }

    /**
	 * Get the value of the title color. A non-empty value that does not start with "#" is returned
	 * with a "#" prefix.
	 * @return The titleColor value
	 */
    @Length(max = 10, message = "titlecolor.length")
	public String getTitleColor()
	  {
	    String titleColor = _bbAttributes.getSafeString("TitleColor");
	    // Only a non-empty value without a leading hash is changed. For example, "FF0000" becomes
	    // "#FF0000". "#000000" and "" are returned unchanged. The stored value keeps its original
	    // form.
	    if (StringUtil.notEmpty(titleColor) && !titleColor.startsWith("#"))
	    {
	      titleColor = "#" + titleColor;
	    }

	    return titleColor;
	}

	
	/**
	 * Set the value of the title color.
	 * 
	 * @param strTitleColor -
	 */
	public void setTitleColor( String strTitleColor)
	{
	  _bbAttributes.setString( "TitleColor", strTitleColor);
	}

	/**
	 * Returns whether this content is available
	 *
	 * @return True if the content item is available
	 */
	public boolean getIsAvailable()
	{
	  return _bbAttributes.getSafeBoolean( "IsAvailable");
	}

	
	/**
	 * Set whether this content is available. Making it available also clears the sample content flag.
	 */
	public void setIsAvailable( boolean bIsAvailable)
	{
	  _bbAttributes.setBoolean( "IsAvailable", bIsAvailable);
	  // Making the item available clears the sample flag. Making it unavailable leaves the sample
	  // flag as it is.
	  if (bIsAvailable)
	  {
	    setIsSampleContent(false);
	  }
	}
	
	public void setIsGroupContent(boolean bIsGroupContent)
    {
        _bbAttributes.setBoolean( "IsGroupContent", bIsGroupContent);
    }

    
    public boolean supportGroupAssignment() {
        return !ContentHandlerInfo.DiscussionBoard.getHandle().equals(this.getContentHandler());
    }
    
    public boolean getIsGroupContent()
    {
        return _bbAttributes.getSafeBoolean( "IsGroupContent");
    }
    
    /**
     * Get the ViewType of the content
     * 
     * @return content view
     */
    public ContentView getViewMode() {
    	return (ContentView) _bbAttributes.getBbEnum("ViewMode");
    }
    
    /**
     * Set the ViewType of the content.
     * @param eViewContent -
     */
    public void setViewMode( ContentView eViewContent) {
    	_bbAttributes.setBbEnum( "ViewMode", eViewContent);
    }
    
    /**
     * Return whether this content item came from a cartridge
     *
     * @return the isFromCartridge
     */
    public boolean getIsFromCartridge() {
        return _bbAttributes.getSafeBoolean("IsFromCartridge");
    }

    /**
     * Sets whether the content item came from a XML cartridge
     *
     * @param from	true if from cartridge, otherwise false
     */
    public void setIsFromCartridge(boolean from) {
        _bbAttributes.setBoolean("IsFromCartridge", from);
    }
    
    public boolean getIsTracked()
    {
        return _bbAttributes.getSafeBoolean( "IsTracked");
    }
    
    public void setIsTracked(boolean bIsTracked)
    {
        _bbAttributes.setBoolean( "IsTracked", bIsTracked);
    }

    public boolean getIsReviewable()
    {
        return _bbAttributes.getSafeBoolean( "IsReviewable");
    }

    public void setIsReviewable(boolean bIsReviewable) {
        _bbAttributes.setBoolean( "IsReviewable", bIsReviewable);
    }

    public boolean getIsDescribed() {
        return _bbAttributes.getSafeBoolean( "IsDescribed");
    }
    
    public void setIsDescribed(boolean bIsDescribed)
    {
        _bbAttributes.setBoolean( "IsDescribed", bIsDescribed);
    }


	/**
	 * Return the name of the offline content item
	 *
	 * @return the offlineName
	 */
    @Length(max = 255, message = "offlinename.length")
	public String getOfflineName()
	  {
	    return _bbAttributes.getSafeString( "OfflineName");
	  }

	/**
	 * Set the name of the offline content item
	 *
	 * @param strOfflineName The offlineName to set
	 */
	public void setOfflineName( String strOfflineName)
	{
	  _bbAttributes.setString( "OfflineName", strOfflineName);
	}

	/**
	 * Return the path to where the content is stored in the file system
	 *
	 * @return the offlinePath
	 */
    @Length(max = 255, message = "offlinepath.length")
	public String getOfflinePath()
	  {
	    return _bbAttributes.getSafeString( "OfflinePath");
	  }

	/**
	 * Set the path to where the content is stored in the file system
	 *
	 * @param strOfflinePath The offlinePath to set
	 */
	public void setOfflinePath( String strOfflinePath)
	{
	  _bbAttributes.setString( "OfflinePath", strOfflinePath);
	}

	/**
	 * Return the position of the item within its folder
	 *
	 * @return the position
	 */
	public int getPosition()
	{
	  return _bbAttributes.getSafeInteger( "Position");
	}

	/**
	 * Set the position of the item within its folder
	 *
	 * @param nPos The position to set
	 */
	public void setPosition( int nPos)
	{
	  _bbAttributes.setInteger( "Position", nPos);
	}

	/**
	 * Return whether this content item is a content folder
	 *
	 * @return true if this content item is a content folder, otherwise false
	 */
	public boolean getIsFolder()
	{
	  return _bbAttributes.getSafeBoolean( "Folder");
	}

	/**
	 * Set whether this content is a content folder
	 *
	 * @param isFolder true if this content is a content folder, otherwise false
	 */
	public void setIsFolder( boolean isFolder) 
	{
	  _bbAttributes.setBoolean( "Folder", isFolder);
	}

	/**
	 * Return whether this content item a lesson plan
	 *
	 * @return true if this content item is a lesson plan, otherwise false
	 */
	public boolean getIsLesson()
	{
	  return _bbAttributes.getSafeBoolean( "IsLesson");
	}

	/**
	 * Set whether this content is a lesson plan
	 *
	 * @param isLesson true if this content is a lesson plan, otherwise false
	 */
	public void setIsLesson( boolean isLesson)
	{
	  _bbAttributes.setBoolean( "IsLesson", isLesson);
	}

	/**
	 * Return whether students must complete lesson plan in sequential order
	 *
	 * @return true if sequential is required for this lesson plan, otherwise false
	 */
	public boolean getIsSequential()
	{
	  return _bbAttributes.getSafeBoolean( "IsSequential");
	}

	/**
	 * Set whether students must complete lesson plan in sequential order
	 *
	 * @param sequential true if this lesson plan required sequential completion, otherwise false
	 */
	public void setIsSequential( boolean sequential)
	{
	  _bbAttributes.setBoolean( "IsSequential", sequential);
	}

	/**
	 * Return whether course content is displayed in a new window
	 *
	 * @return true if course content will be launched in a new windiw, otherwise false
	 */
	public boolean getLaunchInNewWindow()
	{
	  return _bbAttributes.getSafeBoolean( "LaunchInNewWindow");
	}

	/**
	 * Set whether course content is displayed in a new window
	 *
	 * @param newWindow true if course content should be launched in a new window, otherwise false
	 */
	public void setLaunchInNewWindow( boolean newWindow)
	{
	  _bbAttributes.setBoolean( "LaunchInNewWindow", newWindow);
	}

	/**
	 * Return the URL associated with the course content
	 *
	 * @return the url
	 */
    @Length(max = 1024, message = "url.length")
    public String getUrl()
	{
	  return _bbAttributes.getSafeString( "Url");
	}

	/**
	 * Return the URL's host if there is one (null otherwise). Always lower case.
	 *
	 * @return the url's host
	 */
	public String getUrlHost() {
	  return _bbAttributes.getSafeString( "UrlHost");
	}

	/**
	 * Set the URL associated with the course content
	 *
	 * @param strUrl The url to set
	 */
	public void setUrl(final String strUrl) {
	  String url = null;
	  if (StringUtil.notEmpty(strUrl)) {
	    url = strUrl.trim();
	  }
	  // Url is stored before parsing, so an unparseable url is still kept.
	  _bbAttributes.setString("Url", url);
	  try {
	    if (StringUtil.notEmpty(url)) {
	      final URI uri = new URI(url);
        final String host = uri.getHost();
        if (StringUtil.notEmpty(host)) {
	        _bbAttributes.setString("UrlHost", host.toLowerCase());
        } else {
          // A parseable url with no host, such as a relative path, clears UrlHost.
          _bbAttributes.setString("UrlHost", null);
        }
      } else {
	      _bbAttributes.setString("UrlHost", null);
	    }
    } catch (final URISyntaxException e) {
	    LogServiceFactory.getInstance().logDebug("URL not a valid url, not setting hostname.", e);
    }
  }

	/**
	 * Return whether guest users are allowed to access this content item
	 *
	 * @return true if guests are allowed access this content, otherwise false
	 */
	public boolean getAllowGuests()
	{
	  return _bbAttributes.getSafeBoolean( "AllowGuests");
	}

	/**
	 * Set whether guest users are allowed to access this content item
	 *
	 * @param bAllowGuests true if guests are allowed access this content, otherwise false
	 */
	public void setAllowGuests( boolean bAllowGuests)
	{
	  _bbAttributes.setBoolean( "AllowGuests", bAllowGuests);
	}

	/**
	 * Return whether observers of students are allowed to access this content item
	 *
	 * @return true if observers are allowed access this content, otherwise false
	 */
	public boolean getAllowObservers()
	{
	  return _bbAttributes.getSafeBoolean( "AllowObservers");
	}

	/**
	 * Set whether observers of students are allowed to access this content item
	 *
	 * @param bAllowObservers true if observers are allowed access this content,
	 *            otherwise false
	 */
	public void setAllowObservers( boolean bAllowObservers)
	{
	  _bbAttributes.setBoolean( "AllowObservers", bAllowObservers);
	}

	/**
	 * Return the earliest start date for availability for this content item
	 *
	 * @return the startDate
	 */
	public Calendar getStartDate()
	{
	  return _bbAttributes.getCalendar( "StartDate");
	}

	/**
	 * Set the earliest start date for availability for this content item
	 *
	 * @param cal The startDate to set
	 */
	public void setStartDate( Calendar cal)
	{
	  _bbAttributes.setCalendar( "StartDate", cal);
	}

	/**
	 * Return the end date for availability for this content item
	 *
	 * @return the endDate
	 */
	public Calendar getEndDate()
	{
	  return _bbAttributes.getCalendar( "EndDate");
	}

	/**
	 * Set the end date for availability for this content item
	 *
	 * @param cal The endDate to set
	 */
	public void setEndDate( Calendar cal)
	{
	  _bbAttributes.setCalendar( "EndDate", cal);
	}

	public RenderType getRenderType()
	{
	  return (RenderType) _bbAttributes.getBbEnum( "RenderType");
	}

	
	/**
	 * @param eRenderType -
	 */
	public void setRenderType( RenderType eRenderType)
	  {
	    _bbAttributes.setBbEnum( "RenderType", eRenderType);
	  }

	/**
	 * Get the value of the handler string for this content item.
	 *
	 * @return The contentHandler value
	 */
    @Length(max = 65, message = "contenthandler.length")
	public String getContentHandler()
	{
	  return _bbAttributes.getSafeString( "ContentHandler");
	}

	/**
	 * Set the handler string for this content item.
	 *
	 * @param handler -
	 */
	public void setContentHandler( String handler)
	{
	  _bbAttributes.setString( "ContentHandler", handler);
	}
	
  /**
   * Get the value of the status of the content item.
   *
   * @return The content status value
   */
   public ContentStatus getContentStatus()
   {
     return (ContentStatus) _bbAttributes.getBbObject( "ContentStatus");
   }

   /**
    * Set the status of the content item.
    *
    * @param status -
    */
   public void setContentStatus( ContentStatus status)
   {
     _bbAttributes.setBbObject( "ContentStatus", status);
   }
	
	/**
	 * Return the id or title of an associated Link Ref
	 *
	 * @return the id / title of the link ref
	 */
    @Length(max = 255, message = "linkref.length")
	public String getLinkRef() {
		// Uses getString rather than getSafeString, unlike the other string getters.
		return _bbAttributes.getString("LinkRef");
	}

	/**
	 * Set the id or title of an associated Link Ref
	 *
	 * @param strLinkRef -
	 */
	public void setLinkRef(String strLinkRef) {
		_bbAttributes.setString("LinkRef", strLinkRef);
	}
	
	/**
	 * Return a list of links associated with this content item.
	 *
	 * @return a list of associated links
	 */
	public List<Link> getLinks()
	{
	  // Returns whatever is stored under this key, which is null unless it has been set.
	  return ((List<Link>) _bbAttributes.getObject("AssociatedLinks"));
	}

    /**
     * Overrides the Links loader / memoization with the supplied provider.
     * Do not call Supplier.get() within the scope of a transaction if you use this method.
     *
     * @param supplier
     */
    public void overrideLinksSupplier(final Supplier<List<Link>> supplier) {
      Preconditions.checkNotNull(supplier);
      // The supplier is stored under the same key that getLinks reads.
      _bbAttributes.setObject("AssociatedLinks", supplier);
    }

	/**
	 * Return a list of group assignments associated with this content item.
	 *
	 * @return a list of associated group assignment
	 */
	public List<GroupAssignment> getGroupAssignments()
	{
	  return ((List<GroupAssignment>) _bbAttributes.getObject("AssociatedGroupAssignments"));
	}

	/**
     * Overrides the Group Assignments loader / memoization with the supplied provider.
     * 
     * @param supplier
     */
    public void overrideGroupAssignmentsSupplier(final Supplier<List<GroupAssignment>> supplier) {
      Preconditions.checkNotNull(supplier);
      _bbAttributes.setObject("AssociatedGroupAssignments", supplier);
    }

   
    /**
     * Derived from getAncestors at first use and then fixed. Replacing the ancestors supplier
     * after this has run does not reset it.
     */
    private Supplier<Boolean> _inLessonSupplier = Suppliers.memoize(() -> getAncestors()
              .stream()
              .anyMatch(c -> c.getIsLesson()));
      
    
    /**
     * @return whether any ancestor is a lesson
     */
    public Boolean getInLesson() {
        return _inLessonSupplier.get();
    }
    
    private Supplier<Boolean> _inSequenceSupplier = Suppliers.memoize(() -> getAncestors()
            .stream()
            .anyMatch(c -> c.getIsSequential()));
    /**
     * @return whether any ancestor is a sequence
     */
    public Boolean getInSequence() {
        return _inSequenceSupplier.get();
    }

    /**
     * Memoized for the life of this object. A later setParentId does not change the ancestors, the
     * in-lesson value or the in-sequence value that have already been computed.
     */
    private Supplier<List<Content>> _ancestorsSupplier = Suppliers.memoize(() -> {
        try
        {
            if(!Id.isValid(getParentId()))
            {
                // A root item has no ancestors. In that case getInLesson and getInSequence are
                // false.
                return Collections.emptyList();
            }
            
            return ContentDbLoader.Default.getInstance().loadContentPath(getParentId());
        }
        catch(PersistenceException pe)
        {
          // Wrapped in a runtime exception because Supplier.get cannot throw checked exceptions.
          // The memoizing supplier does not cache a failure, so a later call retries.
          throw new PersistenceRuntimeException( pe);
        }        
    });
    /**
     * Get the list of content item's ancestors, loaded as the content path of the parent item.
     *
     * If the current content item has no valid parent id, this call returns an empty list.
     *
     * @return the list of items in the content item's hierarchy or an empty list if the content item is a root content item
     */
    public List<Content> getAncestors() {
        return _ancestorsSupplier.get();
    }
    
    /**
     * Overrides the Ancestors loader / memoization with the supplied provider.
     * Do not call Supplier.get() within the scope of a transaction if you use this method.
     * 
     * @param supplier
     */
    public void overrideAncestorsSupplier(final Supplier<List<Content>> supplier) {
        _ancestorsSupplier = supplier;
    }
    
    /**
     * Memoized until a persist event is emitted, so a save elsewhere forces a reload on the next
     * call.
     */
    private Supplier<CourseToc> _courseTocSupplier = SupplierUtils.memoizeUntilPersistEventEmitted(() -> {
        try
        {
            // A root item (no valid parent) looks up its own id. Any other item uses the first
            // entry of the ancestor path. This needs getAncestors to be non-empty whenever the
            // parent id is valid.
            return CourseTocDbLoader.Default.getInstance().loadByContentId(
                    !Id.isValid(getParentId()) ?
                    getId() :
                    getAncestors().get(0).getId());
            
        }
        catch(PersistenceException pe)
        {
          throw new PersistenceRuntimeException( pe);
        }
    });
    /**
     * Gets the {@link CourseToc} associated with this {@link Content}.
     * 
     * @return the corresponding {@link CourseToc} or {@code null}
     */
	public CourseToc getCourseToc() {
	    return _courseTocSupplier.get();
    }
	/**
	 * Overrides the course toc loader / memoization with the supplied provider.
	 * Do not call Supplier.get() within the scope of a transaction if you use this method.
	 * 
	 * @param supplier
	 */
	public void overrideCourseTocSupplier(final Supplier<CourseToc> supplier) {
        _courseTocSupplier = supplier;
    }
	
	/**
	 * Not memoized: each call to getAvailabilityRules queries the loader again.
	 */
	private Supplier<List<AvailabilityRule>> _availabilityRulesSupplier = () -> {
	    List<AvailabilityRule> list = null;
        try
        {
            AvailabilityRuleDbLoader ruleLoader = AvailabilityRuleDbLoader.Default.getInstance();
            
            list = ruleLoader.loadByContentId(getId(), true, null);
        }
        catch(PersistenceException p)
        {
            // On a load failure the error is logged and null is returned instead of an empty list.
            // Callers must handle null.
            String msg = String.format("Failed to get rules for content id : %s, content handler : %s ",
                    getId().toExternalString(), getContentHandler());
            LogServiceFactory.getInstance().logError(msg, p);
        }
        
        return list;
    };
    /**
	 * Gets the {@link AvailabilityRule}s applicable to this {@link Content}
	 * 
	 * @return the applicable {@link AvailabilityRule}s, or {@code null} if they could not be loaded
	 */
	public List<AvailabilityRule> getAvailabilityRules() {
	    return _availabilityRulesSupplier.get();
    }
	/**
   * Overrides the availability rules loader with the supplied
   * provider.
   * Do not call Supplier.get() within the scope of a transaction if you use this method.
   * 
   * @param supplier
   */
    public void overrideAvailabilityRulesSupplier(final Supplier<List<AvailabilityRule>> supplier) {
      _availabilityRulesSupplier = supplier;
	}

   /**
    * The path to the icon image for this content link target.
    * If this content is not a link to course/ tool, return null.
    * A looked-up icon is cached in the extended data unless it is the default on icon.
    * @return icon url of the link target.
    */
    public String getLinkTargetIconUrl()
    {
      // getContentHandler is compared with equals, case-sensitively. Any other handler returns
      // null at once.
      if (!getContentHandler().equals(COURSELINK_HANDLER) &&
          !getContentHandler().equals(TOOLLINK_HANDLER))
      {
        return null;
      }

      // Only course and tool links reach this point. getExtendedData creates empty extended data
      // if none is set, so this never sees null extended data.
      String iconUrl = getExtendedData().getValue(ICON_URL);
      if (StringUtil.isEmpty(iconUrl))
      {
        // The lookup runs only on a cache miss. A cached value is returned with no query.
        LookupIconUrlQuery query = new LookupIconUrlQuery(getId());
        try
        {
          query.run();
          iconUrl = query._result;
        }
        catch (PersistenceException pe)
        {
          // On failure iconUrl stays empty and is returned as is, so the caller falls back to a
          // generic icon.
          LogServiceFactory.getInstance().logError("Not able to find icon for course/tool link " +
              getTitle() + ", use generic icon.", pe);
        }

        // Caches only a non-empty result where the reported link length is at most 1 and the icon
        // is not the default "on" icon. Any other result is looked up again on every call.
        if (StringUtil.notEmpty(iconUrl) &&
            query._linkLength <= 1 &&
            !iconUrl.equals(COURSELINK_ICON_ON))
        {
          getExtendedData().setValue(ICON_URL, iconUrl);
          try
          {
            // Persisting writes the whole item, not just the icon. A failure is only logged, and
            // the icon is still returned for this call.
            ContentDbPersister.Default.getInstance().persist(this);
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Not able to cache icon for course/tool link " + getTitle(), e);
          }
        }
      }
      return iconUrl;
    }

  /**
   * Returns the extended data of this item, creating an empty one if none is set
   *
   * @return the extended data
   */
	public ExtendedData getExtendedData()
	{
	    ExtendedData ed = (ExtendedData)_bbAttributes.getObject( "ExtendedData");
          
	    if(ed == null)
	    {
	        ed = new ExtendedData();
	        this.setExtendedData(ed);
	    }
	    
	    return ed;
	}

  /**
   * Sets additional extended data to the item
   *
   * @param ed
   *            the additional extended data
   */
	public void setExtendedData( ExtendedData ed)
	{
	  _bbAttributes.setObject( "ExtendedData", ed);
	}
	
	public boolean getIsBbPage() {
      return this.getIsFolder() && this.getFolderType() == FolderType.BB_PAGE;
    }
    
    public void setIsBbPage(boolean isBbPage) throws IllegalStateException {

      // On a non-folder, asking for a page throws. Clearing it resets the folder type to null. On
      // a folder, false means a plain folder.
      if (this.getIsFolder()) {
        if (isBbPage) {
          _bbAttributes.setBbEnum("FolderType",FolderType.BB_PAGE);
        }
        else {
          _bbAttributes.setBbEnum("FolderType", FolderType.BB_FOLDER);
        }
      }
      else {
        if (isBbPage) {
          throw new IllegalStateException("Content item has to be a folder first so that it could be set as BbPage.");
        }
        // reset folder type if not a folder
        _bbAttributes.setBbEnum("FolderType", null);
      }    
    }
    
    public FolderType getFolderType() {
      FolderType folderType = null;
      // Non-folders always report null. A folder with no stored type reports a plain folder.
      if (this.getIsFolder()) {
        FolderType type = (FolderType) _bbAttributes.getBbEnum("FolderType");
        folderType = (type != null) ? type : FolderType.BB_FOLDER;
      }
      return folderType;
    }
    
    /*
     * The folder type is only set on folders.
     */    
    public void setFolderType(FolderType folderType) {
                  
      // On a non-folder this call is silently ignored, so set the folder flag first.
      if (this.getIsFolder()) {
        _bbAttributes.setBbEnum("FolderType", folderType);        
      }
      
    }
    
    /**
   * Returns whether this item is part of a course or SampleCourse.
   */
   public boolean getIsSampleContent()
   {
     return _bbAttributes.getSafeBoolean( "IsSampleContent");
   }

   /**
    * Sets whether the item is part of a course or SampleCourse
    *
    * @param sampleContent
    *            true if the item is part of a sample course or false if part
    *            of a course
    */
    public void setIsSampleContent( boolean sampleContent)
   {
     _bbAttributes.setBoolean( "IsSampleContent", sampleContent);
   }

    /**
    * Returns the value of the Partially Visible flag.
    *
    * @return The partial Visible value
    */
    public boolean getIsPartiallyVisible()
    {
      return _bbAttributes.getSafeBoolean( "PartiallyVisible");
    }


    /**
    * Sets whether the item is Partially Visible
    *
    * @param isPartiallyVisible
    */
    public void setIsPartiallyVisible( boolean isPartiallyVisible)
    {
      _bbAttributes.setBoolean( "PartiallyVisible", isPartiallyVisible);
    }


    /**
     * Enumeration for Content visibility State.
     */
    @EnumValueMapping(values = { "Y", "N", "P"})
    public enum ContentVisibility
    {
      VISIBLE,
      HIDDEN,
      PARTIALLY_VISIBLE;

      public static ContentVisibility fromDb(String dbValue) {
        // A null dbValue throws from the string switch. Any value other than Y, N or P gives null.
        switch(dbValue) {
          case "Y":
              return VISIBLE;
          case "N":
              return HIDDEN;
          case "P":
              return PARTIALLY_VISIBLE;
        }
        return null;
      }
    }

   /**
    * Returns the item's visibility state
    *
    * @return the visibility state of the item
    */
   public ContentVisibility getVisibility()
   {
     return ContentVisibility.class.cast( _bbAttributes.getJavaEnum( "Visibility"));
   }

   /**
    * Sets the item's visibility state
    *
    * @param visibility
    *            the visibility state of the item
    */
   public void setVisibility( ContentVisibility visibility)
   {
     _bbAttributes.setJavaEnum( "Visibility", visibility);
   }

   /**
    * One map per request context, shared by every Content in that context and keyed by content id.
    * Weak keys let entries go once the Id objects are no longer referenced.
    */
   protected Map<Id, ContentVisibility> getHierarchyVisibilityContextCache() {
     final String cacheKey = "ContextHierarchyVisibilityCache";
     Map<Id, ContentVisibility> cache = (Map<Id, ContentVisibility>)ContextManagerFactory.getInstance().getContext().getAttribute(cacheKey);
     if (cache == null) {
       cache = new WeakHashMap<Id, ContentVisibility>();
       ContextManagerFactory.getInstance().getContext().setAttribute(cacheKey, cache);
     }
     return cache;
   }

   /**
    * Allow to set the hierarchy visibility value - used to avoid calls to checkVisibility
    * @param visibility
    */
   public void setHierarchyVisibility(final ContentVisibility visibility) {
     // Lets callers fill the context cache so that getHierarchyVisibility skips checkVisibility.
     // The value is trusted as given, not checked against the hierarchy.
     getHierarchyVisibilityContextCache().put(this.getId(), visibility);
   }

   /**
    * Gets Hierarchy Visibility by deriving this object's Visibility from its ancestors
    * @return the hierarchy visibility, cached in the current context
    */
   public ContentVisibility getHierarchyVisibility() {
     ContentVisibility hierarchyVisibility = getHierarchyVisibilityContextCache().get(this.getId());
     // A cached null cannot be told apart from a miss, so a null result from checkVisibility is
     // recomputed on every call.
     if (hierarchyVisibility == null) {
       try {
         hierarchyVisibility = ContentManager.checkVisibility(getId(), null, true);
         // store in cache for future use
         setHierarchyVisibility(hierarchyVisibility);
       } catch (PersistenceException pe) {
         throw new PersistenceRuntimeException(pe);
       }
     }
     return hierarchyVisibility;
   }

    /**
     * Adds a content file to the list associated with this content object
     *
     * @param cf
     *            the file to add to the list
     */
    public void addContentFile(ContentFile cf) {
        // The file takes this item's current id. If this item has not been saved yet, that id is
        // whatever getId returns at this moment.
        cf.setContentId(this.getId());
        this._contentFiles.add(cf);        
    }
    
    public BbList<Id> getRemovedFiles(){
        return this._removedFiles; 
    }

    /**
     * Removes the given content file from this content object's list of associated
     * {@link ContentFile}s if it exists in the list.
     *
     * @param cf -
     */

    public void removeContentFile(ContentFile cf) {
        this.removeContentFile(cf.getId());
    }

    public void removeContentFile(Id id)
    {
        ContentFile file = null;
        // Only the first matching file is removed. Its id is recorded so that removals can be
        // applied later. An id that is not in the list changes nothing.
        for (int i = 0; i < this._contentFiles.size(); i++) {
            file = this._contentFiles.get(i);
            if (file.getId().equals(id))
            {
                this._contentFiles.remove(i);
                this._removedFiles.add(id);
                break;
            }
        }
    }
    
    /**
     * Getter method to return the list of ContentFile objects associated with this
     * Content item.
     *
     * @return the list of ContentFile objects
     */
    public BbList<ContentFile> getContentFiles() {
        return _contentFiles;
    }

    public static final void traverseContent(ContentVisitor visitor, Content item)
  {
    // Visit is called before the children and leave after all of them, so visitors see a
    // depth-first enter and exit pair for each item. Only Folder instances are descended into.
    visitor.visitContent( item);
    if( item instanceof Folder)
    {
      List<Content> children = ((Folder)item).getChildren();
      int len = children.size();
      for( int i=0; i<len; i++)
      {
        traverseContent( visitor, children.get( i));
      }
    }
    visitor.leaveContent( item);
  }

  public final void printTree()
  {
    traverseContent( new DebugContentVisitor(), this);
  }

    @Override
    public DataType getDataType() {
        return DATA_TYPE;
    }
    
    /**
     * Returns the bundle used for data validation messages.
     *
     * @return the bundle
     */
    private BbResourceBundle getDataValidationBundle()
    {
      return BundleManagerFactory.getInstance().getBundle( "data_validation");
    }


    @Override
    public void validate() throws ValidationException {
         ValidationException ve = new ValidationException();

      ConstraintViolation[] violations = ValidatorFactory.getInstance().validate( this);
      ve.addConstraintViolations( "maxlength", violations, getDataValidationBundle());

      Calendar calStartDate = _bbAttributes.getCalendar( "StartDate");
      Calendar calEndDate = _bbAttributes.getCalendar( "EndDate");
      // Dates are checked only when both are set. A missing start date or end date is never
      // reported. Equal dates pass.
      if (calStartDate != null && calEndDate != null && calStartDate.after( calEndDate))
      {
        ve.addWarning(
            new ValidationWarning(
                getDataValidationBundle().getString( "invalid.dates"),
                getDataValidationBundle().getString( "dates.order")));
      }

      // Only warnings cause a throw, so whatever addConstraintViolations records counts only if it
      // appears among the warnings.
      if (ve.getWarnings().size() > 0)
      {
        throw ve;
      }
    }


    private static class LookupIconUrlQuery extends StoredProcedureQuery
    {
      Id _contentId;
      String _result;
      int _linkLength;

      LookupIconUrlQuery(Id contentId)
      {
        // The parameter names must match the stored procedure's signature: one input (the content
        // id) and two outputs (the icon url and the link length).
        super("lookup_link_target_icon_url");
        _contentId = contentId;
        addInputParameter("p_content_pk1");
        addOutputParameter("p_icon_url");
        addOutputParameter("p_link_length");
      }

      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, getColumnPosition("p_content_pk1"), _contentId);
        stmt.registerOutParameter(getColumnPosition("p_icon_url"), Types.VARCHAR);
        stmt.registerOutParameter(getColumnPosition("p_link_length"), Types.INTEGER);
      }

      @Override
      public void processResults(CallableStatement stmt) throws SQLException
      {
        _result = stmt.getString(getColumnPosition("p_icon_url"));
        // getInt returns 0 for an SQL NULL, which passes the "length at most 1" test in
        // getLinkTargetIconUrl.
        _linkLength = stmt.getInt(getColumnPosition("p_link_length"));
      }

      @Override
      public boolean getUseResultSet()
      {
        // Results come back through output parameters, not a result set.
        return false;
      }
    }

    /**
     * GradableItem is related to a Content via a lazy loading process.
     * This override allows to replace the default supplier with a custom one, avoiding unnecessary DB queries.
     * Do not call Supplier.get() within the scope of a transaction if you use this method.
     *
     * @param supplier
     */
    public void overrideGradebookItemSupplier(Supplier<GradableItem> supplier) {
        // A null supplier is rejected here rather than on first read.
        Preconditions.checkNotNull(supplier);

        // The supplier is called twice when it returns a non-null value, so it should be cheap or
        // memoized. A null result becomes an empty list, which getGradebookItem turns into null.
        Supplier<List<GradableItem>> listSupplier = () ->
                supplier.get() == null ?
                        Collections.emptyList() :
                        Arrays.asList(supplier.get());

        _bbAttributes.setObject("AssociatedGradableItem", listSupplier);
    }

    /**
     * Gets the {@link GradableItem} that is linked to
     * this {@link Content}, if any, or {@code null}.
     *
     * @return the {@link GradableItem}, if any, or {@code null}
     */
    public GradableItem getGradebookItem() {
        Object items = _bbAttributes.getObject("AssociatedGradableItem");

        // Installs the loader only when nothing has been stored yet: both the resolved value and
        // the raw stored value must be null. Once a supplier or list is stored, this branch is
        // skipped. That also covers a supplier set by overrideGradebookItemSupplier.
        if(items == null && _bbAttributes.getBbAttribute("AssociatedGradableItem").getValue() == null) {
            // Installs a fresh memoized loader. Running it again throws away any cached result, so
            // the next read queries the DAO again.
            Runnable fn = () ->
                    _bbAttributes.setObject("AssociatedGradableItem", Suppliers.memoize(() -> {
                        GradableItem g = GradableItemDAO.get().loadByContentId(this.getId());
                        return g == null ? Collections.emptyList() : Arrays.asList(g);
                    }));
            // Each time a GradableItem is persisted whose course content id equals this item's id,
            // the memoized loader is replaced. The next read then reflects the saved item. A
            // listener is registered once per first-time load of this object.
            EventBus.on(new PersistEvent(GradableItem.DATA_TYPE), ev -> {
                if(Objects.equals(((GradableItem) ev.getPayload()).getCourseContentId(), this.getId())) {
                    fn.run();
                }
            });
            fn.run();

            // Reads again through the supplier just installed. It cannot loop, because the stored
            // value is no longer null.
            return this.getGradebookItem();
        }

        // Anything that does not resolve to a List gives null rather than a cast failure.
        if(!(items instanceof List)) {
            return null;
        }

        // Only the first item is returned. An empty list gives null.
        return ((List<GradableItem>)items).stream()
            .findFirst()
            .orElse(null);
    }

    /**
     * Gets a nullable GradebookItem id
     *
     * @return a nullable GradebookItem id
     */
    public Id getGradebookItemId() {
        return Optional.ofNullable(this.getGradebookItem())
                      .map(GradableItem::getId)
                      .orElse(null);
    }

    /**
     * Gets the content for the purpose of figuring out the specific notification behaviour.
     * This is the content's parent if that parent is a BbPage.
     * @return Content - The content for the purpose of figuring out the specific notification behaviour.
     */
    public Content getParentContentForSpecificNotificationBehaviour() {

        Content parentContentForNotifications = null;
        // Only the direct parent counts. A BbPage further up the tree is not considered.
        final Content parent = getParent();
        if (parent != null && parent.getIsBbPage())
            parentContentForNotifications = parent;

        return parentContentForNotifications;
    }

    /**
     * Is the content within a BbPage
     * @return true if the content's parent is a BbPage
     */
    public boolean isInBbPage() {
        boolean contentInBbPage = false;
        final Content parent = getParent();
        if (parent != null)
            contentInBbPage = parent.getIsBbPage();

        return contentInBbPage;
    }

    /**
     * Load the parent of this content
     * @return the parent Content
     */
    public Content getParent() {
        // Returns null for a root item and also when loading fails. Failures are logged, not
        // thrown, so isInBbPage is then false.
        Content parent = null;
        try {
            if(Id.isValid(getParentId()))
                parent = ContentDbLoader.Default.getInstance().loadById(getParentId());
        } catch (final Exception e) {
            final String message = "Error loading parent content for content " + getId().toExternalString() + ".";
            LogServiceFactory.getInstance().logError(message, e);
        }
        return parent;
    }
    
    /**
	 * Marker after which internal artifacts appear in the body of an assignment.
	 */
    public static final String INTERNAL_ARTIFACT_INDICATOR = 
        "<!--BB ASSIGNMENT INTERNALS: SKIP REST-->";
    
    /**
     * Removes from the input body text string the internal artifacts if exists.
     * These artifacts begin with @link INTERNAL_ARTIFACT_INDICATOR and continue 
	 * to the end of the string.
	 * 
     * @param bodyText
     * @return the input body text stripped of any internal artifacts
     */
    public static String removeInternalArtifacts(String bodyText) {
        // Cuts at the first marker. For example, "abc" followed by the marker and then "xyz" gives
        // "abc", and a body that starts with the marker gives "". A null bodyText throws.
        int skipIndex = bodyText.indexOf(INTERNAL_ARTIFACT_INDICATOR);
        if (skipIndex >= 0) {
          return bodyText.substring(0, skipIndex);
        }
        return bodyText;
    }

    public static final class RenderType extends BbEnum
    {
      public static final RenderType REGULAR = new RenderType( "REG");
      public static final RenderType FILE = new RenderType( "FILE");
      public static final RenderType LINK = new RenderType( "LINK");
      public static final RenderType URL = new RenderType( "URL");
      /**
       * REGULAR is also the default, and the constructor sets it for new items.
       */
      public static final RenderType DEFAULT = (RenderType) defineDefault( RenderType.REGULAR);

      private RenderType( String enumFieldName)
      {
        super( enumFieldName);
      }

      public static RenderType[] getValues()
      {
        return (RenderType[])BbEnum.getValues( RenderType.class);
      }

      public static RenderType fromExternalString( String externalString)
          throws IllegalArgumentException
      {
        return (RenderType) BbEnum.fromExternalString( externalString, RenderType.class);
      }
    }
    
    /**
     * Content View Type
     */
    public static final class ContentView extends BbEnum
    {
      public static final ContentView ICON_ONLY = new ContentView("ICON_ONLY");
      public static final ContentView TEXT_ONLY = new ContentView("TEXT_ONLY");
      public static final ContentView TEXT_ICON_ONLY = new ContentView("TEXT_ICON_ONLY");
      /**
       * TEXT_ICON_ONLY is also the default.
       */
      public static final ContentView DEFAULT = (ContentView) defineDefault( ContentView.TEXT_ICON_ONLY);

      private ContentView( String enumContentView)
      {
        super( enumContentView);
      }

      public static ContentView[] getValues()
      {
        return (ContentView[])BbEnum.getValues( ContentView.class);
      }

      public static ContentView fromExternalString( String externalString)
          throws IllegalArgumentException
      {
        return (ContentView) BbEnum.fromExternalString( externalString, ContentView.class);
      }
    }

    public static final class FolderType extends BbEnum
    {
      public static final FolderType BB_FOLDER = new FolderType( "BB_FOLDER");
      public static final FolderType BB_PAGE = new FolderType( "BB_PAGE");
      
      private FolderType( String enumFieldName)
      {
        super( enumFieldName);
      }

      public static FolderType[] getValues()
      {
        return (FolderType[])BbEnum.getValues( FolderType.class);
      }

      public static FolderType fromExternalString( String externalString)
          throws IllegalArgumentException
      {
        return (FolderType) BbEnum.fromExternalString( externalString, FolderType.class);
      }
    }

  private static final CourseEntitlement GENERAL_MODIFY = CourseEntitlement.MODIFY_COURSE_CONTENT ;
  private static final String GENERAL_MODIFY_UID = GENERAL_MODIFY.getEntitlementUid();
  
  private static final CourseEntitlement MODIFY_AVAILABILITY = CourseEntitlement.MODIFY_COURSE_CONTENT_AVAILABILITY;
    
  private void checkFieldNotModified(final Object from, final Object into, final String fieldId)
  throws AccessException {
    checkFieldNotModified(from, into, fieldId, GENERAL_MODIFY_UID);
  }
  
  
  /**
   * The availability checks are joined with a short-circuit OR. Once one of them returns true, the
   * rest are not evaluated at all. The other checks throw AccessException on a forbidden change
   * instead of returning false.
   */
  @Override
  public boolean checkUserCanModifyInto(final Content modified) throws AccessException
  {
      // User with general modify permission can do any modification.
      if ( GENERAL_MODIFY.isEntitled() )
          return true;
      
      boolean userCanModify = false;

      checkFieldNotModified(this.getParentId(), modified.getParentId(), "parent id");
      // getTitle returns the localized title, so the comparison is made on localized values, not
      // on the stored titles.
      checkFieldNotModified(this.getTitle(), modified.getTitle(), "title");
      checkFieldNotModified(this.getTitleColor(), modified.getTitleColor(), "title color");
      checkFieldNotModified(this.getShortDescription(), modified.getShortDescription(), "short description");
      // The body is compared as a FormattedText object. For assignments the internal artifacts
      // have already been stripped on both sides.
      checkFieldNotModified(this.getBody(), modified.getBody(), "body");

      final String modifiedContentHandler = modified.getContentHandler();

      checkFieldNotModified(this.getContentHandler(), modifiedContentHandler, "content handler");

      userCanModify = checkUserCanModifyField(this.getStartDate(), modified.getStartDate(), "start date", MODIFY_AVAILABILITY)
          || checkUserCanModifyField(this.getEndDate(), modified.getEndDate(), "end date", MODIFY_AVAILABILITY)
          || checkUserCanModifyField(this.getIsAvailable(), modified.getIsAvailable(), "availability flag", MODIFY_AVAILABILITY)
          || checkUserCanModifyField(this.getIsPartiallyVisible(), modified.getIsPartiallyVisible(), "partially visible flag", MODIFY_AVAILABILITY);

      checkFieldNotModified(this.getLinkRef(), modified.getLinkRef(), "link ref");

      checkFieldNotModified(this.getPosition(), modified.getPosition(), "position");

      // For ultra course, we allow text link to be tracked
      boolean isUltraCourse = ContextManagerFactory.getInstance().getContext().getCourse().getUltraStatus().isUltra();
      boolean modifiedIsTracked = modified.getIsTracked();
      if (!isUltraCourse && modifiedIsTracked){
          checkFieldNotModified(this.getIsTracked(), modifiedIsTracked, "tracked flag");
      }

      checkFieldNotModified(this.getIsDescribed(), modified.getIsDescribed(), "described flag");
      checkFieldNotModified(this.getIsFromCartridge(), modified.getIsFromCartridge(), "from cartridge flag");

      final ContentHandlerInfo contentHandler = ContentHandlerInfo.fromExternalHandle(modifiedContentHandler);

      final boolean isAssessment = ContentHandlerInfo.Test.equals(contentHandler) ||
          ContentHandlerInfo.Survey.equals(contentHandler) ||
          ContentHandlerInfo.UltraAssignment.equals(contentHandler);
      
      // Users with "MODIFY_ASSESSMENT" are allowed to make changes to the "IsGroupContent" field of assessment items. 
      if (!isAssessment || !CourseEntitlement.MODIFY_ASSESSMENT.isEntitled())
      {
          checkFieldNotModified(this.getIsGroupContent(), modified.getIsGroupContent(), "group content flag");
      }
      
      checkFieldNotModified(this.getIsReviewable(), modified.getIsReviewable(), "reviewable flag");
      checkFieldNotModified(this.getAllowGuests(), modified.getAllowGuests(), "allow guests flag");
      checkFieldNotModified(this.getAllowObservers(), modified.getAllowObservers(), "allow observers flag");
      checkFieldNotModified(this.getLaunchInNewWindow(), modified.getLaunchInNewWindow(), "launch in new window flag");

      return userCanModify;
  }


  @Override
  public String getAccessExceptionMessage(final String fieldId) {
      return String.format("The user is not authorized to modify the Content's %s.", fieldId);
  }
}
