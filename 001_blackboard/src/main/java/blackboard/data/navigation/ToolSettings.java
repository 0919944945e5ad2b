/*
 * Holds the availability settings of one navigation tool or content handler: whether it is
 * enabled, whether guests may use it and whether observers may use it, each as a SettingsAttribute
 * that pairs an Availability with an institutional-hierarchy node id. Instances are built from a
 * NavigationApplication plus a Type, or from a ContentHandler. Private setup helpers fill the
 * label, identifier, id and type first, and the three settings are then attached, usually at the
 * hierarchy's root node. Guest and observer settings start as the shared INAPPLICABLE_SETTING and
 * are replaced only when an application allows them. Two static sets of identifiers decide
 * isToolLockedOnInUltra, and the nested enums supply bundle keys for display text and loaders for
 * the setting navigation items.
 */
package blackboard.data.navigation;

import blackboard.base.NameValue;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, rationale = "This API is still under development, but will be available in a future release")
public class ToolSettings
{
  /**
   * Application-built instances leave _contentHandler null, and handler-built ones leave
   * _application null; the copy constructor copies both references as they are.
   */
  private final NavigationApplication _application;
  private final ContentHandler _contentHandler;

  protected Type _type;
  protected String _applicationLabel;
  protected LocalizableMessage _applicationLabelAsMessage;
  protected String _identifier;
  protected Id _applicationId;
  protected boolean _isGroupTool;

  protected SettingsAttribute _enabled;
  /**
   * Starts as the single shared INAPPLICABLE_SETTING instance. The setters keep it when
   * _application is null or disallows guests, so content-handler settings always keep it.
   */
  protected SettingsAttribute _guestAllowed = SettingsAttribute.INAPPLICABLE_SETTING;
  protected SettingsAttribute _observerAllowed = SettingsAttribute.INAPPLICABLE_SETTING;

  // Tools that are locked on in Ultra
  private static final Set<String> TOOLS_LOCKED_ON_IN_ULTRA = new HashSet<>(Arrays.asList(
      "calendar",
      "discussion_board",
      "course_roster",
      "messages",
      // VTBE tools
      "bb-vtbe-tinymce-matheditor",
      "bb-vtbe-tinymce-spellcheck",
      // Grade tools
      "student_gradebook",
      "instructor_gradebook",
      // Rubrics
      "bb-rubric",
      "blti",
      "bbgs-partner-cloud-app"));

  // Content handlers that are locked on in Ultra
  private static final Set<String> CONTENT_HANDLERS_LOCKED_ON_IN_ULTRA = new HashSet<>(Arrays.asList(
      "resource/x-bb-forumlink",
      "resource/x-bb-assignment",
      "resource/x-bb-externallink",
      "resource/x-bb-blti-link",
      "resource/x-bbgs-partner-cloud"));

  /**
   * Reads the statuses that match the type from the application. System uses the system statuses,
   * Course the course ones, and any other type the organization ones, because the ternaries test
   * only for Course. For example, Type.Organization takes getOrgEnabledStatus,
   * getOrgGuestAccessEnabledStatus and getOrgObserverAccessEnabledStatus.
   */
  public ToolSettings(NavigationApplication application, Type type)
  {
    // Must be assigned before the setters run, because setGuestAllowedSetting and
    // setObserverAllowedSetting consult _application.
    _application = application;
    _contentHandler = null;

    setupCoreApplicationAttributes(application, type);

    // The root node is loaded once, and all three settings below are anchored at its id.
    Node rootNode = NodeManagerFactory.getHierarchyManager().loadRootNode();

    if (type == Type.System)
    {
      setToolEnabledSetting(new SettingsAttribute(application.getSystemEnabledStatus(),
          rootNode.getNodeId()));
      setGuestAllowedSetting(new SettingsAttribute(application.getSystemGuestAccessEnabledStatus(),
          rootNode.getNodeId()));
      setObserverAllowedSetting(new SettingsAttribute(application.getSystemObserverAccessEnabledStatus(),
          rootNode.getNodeId()));
    }
    else
    {
      // Set the enabled, guest, and observer settings as set on the application.
      // On input these are assumed to be set top level.
      setToolEnabledSetting(
          new SettingsAttribute(type == Type.Course ? application.getCourseEnabledStatus() : application.getOrgEnabledStatus(),
              rootNode.getNodeId()));
      setGuestAllowedSetting(new SettingsAttribute(
          type == Type.Course ? application.getCourseGuestAccessEnabledStatus()
              : application.getOrgGuestAccessEnabledStatus(),
          rootNode.getNodeId()));
      setObserverAllowedSetting(new SettingsAttribute(
          type == Type.Course ? application.getCourseObserverAccessEnabledStatus()
              : application.getOrgObserverAccessEnabledStatus(),
          rootNode.getNodeId()));
    }
  }

  /**
   * Takes settings the caller has already built. Null arguments are skipped by the setters, so a
   * null toolSetting leaves _enabled null and a null guest or observer setting leaves
   * INAPPLICABLE_SETTING in place.
   */
  public ToolSettings(NavigationApplication application, Type type, SettingsAttribute toolSetting, SettingsAttribute guestSetting, SettingsAttribute observerSetting)
  {
    _application = application;
    _contentHandler = null;

    setupCoreApplicationAttributes(application, type);

    setToolEnabledSetting(toolSetting);
    setGuestAllowedSetting(guestSetting);
    setObserverAllowedSetting(observerSetting);
  }

  /**
   * Assigns _enabled directly rather than through setToolEnabledSetting, so a null argument is
   * stored as given. Guest and observer stay inapplicable.
   */
  public ToolSettings(ContentHandler cHandler, SettingsAttribute enabled)
  {
    _application = null;
    _contentHandler = cHandler;

    _enabled = enabled;
    setupCoreContentHandlerAttributes(cHandler);
  }

  public ToolSettings(ContentHandler cHandler)
  {
    _application = null;
    _contentHandler = cHandler;

    setupCoreContentHandlerAttributes(cHandler);
    // The enabled setting takes the handler's own availability and is placed at the root node.
    _enabled = new SettingsAttribute(cHandler.getAvailability(),
        NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId());
  }

  /**
   * Shallow copy: the three SettingsAttribute objects are shared with the source, so
   * setAvailability or setNode on one is seen through both.
   */
  public ToolSettings(ToolSettings toolSettings)
  {
    _application = toolSettings.getApplication();
    _contentHandler = toolSettings.getContentHandler();

    _type = toolSettings.getType();
    _applicationLabel = toolSettings.getApplicationLabel();
    _applicationLabelAsMessage = toolSettings.getApplicationLabelAsMessage();
    _identifier = toolSettings.getIdentifier();
    _applicationId = toolSettings.getApplicationId();
    _isGroupTool = toolSettings.isGroupTool();

    _enabled = toolSettings.getToolEnabledSetting();
    _guestAllowed = toolSettings.getGuestAllowedSetting();
    _observerAllowed = toolSettings.getObserverAllowedSetting();
  }

  public SettingsAttribute getToolEnabledSetting()
  {
    return _enabled;
  }

  public SettingsAttribute getGuestAllowedSetting()
  {
    return _guestAllowed;
  }

  public SettingsAttribute getObserverAllowedSetting()
  {
    return _observerAllowed;
  }

  protected void setToolEnabledSetting(SettingsAttribute value)
  {
    // A null value is ignored and the current setting is kept.
    if (null != value)
    {
      _enabled = value;
    }
  }

  protected void setGuestAllowedSetting(SettingsAttribute guestAllowed)
  {
    // Replaced only when there is an application, that application allows guests and the value is
    // non-null; otherwise the previous value, by default INAPPLICABLE_SETTING, stays.
    if (null != _application && _application.getCanAllowGuest() && null != guestAllowed)
    {
      _guestAllowed = guestAllowed;
    }
  }

  protected void setObserverAllowedSetting(SettingsAttribute observerAllowed)
  {
    // Same three conditions as the guest setter, with the application's observer permission in
    // place of the guest one.
    if (null != _application && _application.getCanAllowObserver() && null != observerAllowed)
    {
      _observerAllowed = observerAllowed;
    }
  }

  public Type getType()
  {
    return _type;
  }

  public String getApplicationLabel()
  {
    return _applicationLabel;
  }

  public LocalizableMessage getApplicationLabelAsMessage()
  {
    return _applicationLabelAsMessage;
  }

  public String getIdentifier()
  {
    return _identifier;
  }

  public Id getApplicationId()
  {
    return _applicationId;
  }

  public boolean isGroupTool()
  {
    return _isGroupTool;
  }

  public NavigationApplication getApplication()
  {
    return _application;
  }

  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }

  public static Set<String> getToolsLockedOnInUltra()
  {
    // Read-only view over the static set, so callers cannot change which tools count as locked on.
    return Collections.unmodifiableSet(TOOLS_LOCKED_ON_IN_ULTRA);
  }

  public static Set<String> getContentHandlersLockedOnInUltra()
  {
    return Collections.unmodifiableSet(CONTENT_HANDLERS_LOCKED_ON_IN_ULTRA);
  }

  public boolean isToolLockedOnInUltra()
  {
    // A null identifier or type yields false. A ContentHandler type is checked against the handler
    // handles, for example "resource/x-bb-blti-link", and the other three types against the tool
    // identifiers, for example "calendar".
    if ((null != _identifier) && (null != _type))
    {
      if (Type.ContentHandler.equals(_type))
      {
        return CONTENT_HANDLERS_LOCKED_ON_IN_ULTRA.contains(_identifier);
      }
      else if (Type.System.equals(_type) || Type.Course.equals(_type) || Type.Organization.equals(_type))
      {
        return TOOLS_LOCKED_ON_IN_ULTRA.contains(_identifier);
      }
    }

    return false;
  }

  /**
   * Encodes two flags, on/off and locked/default. isLocked is true for LockedOn and LockedOff,
   * isOn for LockedOn and DefaultOn, and getAvailability maps the flags back, e.g. (true, false)
   * gives DefaultOn.
   */
  public enum Availability
  {
    LockedOn(new NameValue("tool_links", "tool.availability.alwayson")), DefaultOn(new NameValue("tool_links", "tool.availability.defaulton")), LockedOff(
                                                   new NameValue("tool_links", "tool.availability.alwaysoff")), DefaultOff(
                                                                     new NameValue("tool_links", "tool.availability.defaultoff"));

    private final NameValue _displayAvailabilityNameKey;

    private Availability(NameValue displayAvailabilityNameKey)
    {
      _displayAvailabilityNameKey = displayAvailabilityNameKey;
    }

    public String getDisplayAvailability()
    {
      // Resolves the display text from the "tool_links" bundle using the stored key.
      return BundleUtil.getMessage(_displayAvailabilityNameKey.getName(), _displayAvailabilityNameKey.getValue());
    }

    public boolean isLocked()
    {
      return (equals(LockedOn) || equals(LockedOff));
    }

    public boolean isOn()
    {
      return (equals(LockedOn) || equals(DefaultOn));
    }

    public static Availability getAvailability(boolean isOn, boolean isLocked)
    {
      if (isOn)
      {
        return isLocked ? LockedOn : DefaultOn;
      }
      else
      {
        return isLocked ? LockedOff : DefaultOff;
      }
    }

  }

  /**
   * Type of entity the settings belong to, each with a "tool_links" bundle key for its display
   * name.
   */
  public enum Type
  {
    System(new NameValue("tool_links", "tool.type.system")), Course(new NameValue("tool_links", "tool.type.course")), Organization(
                                                   new NameValue("tool_links", "tool.type.org")), ContentHandler(
                                                                     new NameValue("tool_links", "tool.type.content"));

    private final NameValue _displayTypeNameKey;

    private Type(NameValue displayTypeNameKey)
    {
      _displayTypeNameKey = displayTypeNameKey;
    }

    public String getDisplayType()
    {
      return BundleUtil.getMessage(_displayTypeNameKey.getName(), _displayTypeNameKey.getValue());
    }
  }

  /**
   * Returns null when there is no application, when its placement id is not valid, or when no
   * placement is found for that id, in which case the error is logged.
   */
  public BasicLTIPlacement getBLTIPlacement()
  {
    if (_application != null && Id.isValid(_application.getBasicLTIPlacementId()))
    {
      try
      {
        return BasicLTIPlacementManager.Factory.getInstance().loadById(_application.getBasicLTIPlacementId(), false);
      }
      catch (KeyNotFoundException knfe)
      {
        LogServiceFactory.getInstance().logError("BLTI Placement not found", knfe);
      }
    }

    return null;
  }

  /**
   * An availability tied to one hierarchy node. _node is an optional loaded copy of that node and
   * must carry the same id as _nodeId.
   */
  public static class SettingsAttribute
  {
    private static final NodeLockOverrideProfile DEFAULT_NLO_PROFILE = new NodeLockOverrideProfile(false, false);
    /**
     * Built through the private constructor with isApplicable false and LockedOff. It loads the
     * root node when the class initializes, so the hierarchy manager must be usable by then.
     */
    public static final SettingsAttribute INAPPLICABLE_SETTING = new SettingsAttribute(Availability.LockedOff,
        NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId(), false);

    protected Availability _availability;
    protected Id _nodeId;
    protected Node _node;
    protected boolean _isApplicable = true;
    /**
     * Default profile: neither a node lock override nor a descendant of one.
     */
    private NodeLockOverrideProfile _nodeLockOverrideProfile = DEFAULT_NLO_PROFILE;

    public SettingsAttribute(Availability availability, Id nodeId)
    {
      this(availability, nodeId, true);
    }

    private SettingsAttribute(Availability availability, Id nodeId, boolean isApplicable)
    {
      _availability = availability;
      _nodeId = nodeId;
      _isApplicable = isApplicable;
    }

    public boolean isAvailable()
    {
      // Only LockedOff counts as unavailable; DefaultOff is still reported as available.
      return (Availability.LockedOff != _availability);
    }

    public boolean isLocked()
    {
      return _availability.isLocked();
    }

    public boolean isApplicable()
    {
      return _isApplicable;
    }

    public Availability getAvailability()
    {
      return _availability;
    }

    public void setAvailability(Availability availability)
    {
      _availability = availability;
    }

    public Id getNodeId()
    {
      return _nodeId;
    }

    public void setNodeId(Id nodeId)
    {
      _nodeId = nodeId;
    }

    public Node getNode()
    {
      return _node;
    }

    public void setNode(Node node)
    {
      // A null node just clears _node. A non-null node must match _nodeId, or an
      // IllegalArgumentException is thrown, and _nodeId must be non-null for the comparison to
      // run.
      if ((null != node) && (! _nodeId.equals(node.getNodeId())))
      {
          throw new IllegalArgumentException("Id of node doesn't match existing nodeId");
      }

      _node = node;
    }

    public String getNodeName()
    {
      // Gives an empty string rather than null when no node has been set.
      return (_node != null) ? _node.getName() : "";
    }

    public NodeLockOverrideProfile getNodeLockOverrideProfile()
    {
      return _nodeLockOverrideProfile;
    }

    public void setNodeLockOverrideProfile(NodeLockOverrideProfile profile)
    {
      _nodeLockOverrideProfile = profile;
    }
  }

  /**
   * Describes how a setting relates to a node lock override: the node is the override itself, lies
   * below one, or neither. It can also hold the overridden node for display.
   */
  public static class NodeLockOverrideProfile
  {
    private boolean _isNodeLockOverride;
    private boolean _isNodeLockOverrideDescendant;
    private Node _nodeLockOverriddenNode;

    /**
     * A null context gives both flags false. The descendant test excludes the override case, so at
     * most one flag is true. The overridden node is not set here.
     */
    public NodeLockOverrideProfile(NodeAffiliateContext context)
    {
      _isNodeLockOverride = isNodeLockOverride(context);
      _isNodeLockOverrideDescendant = isNodeLockOverrideDescendant(context);
    }

    public NodeLockOverrideProfile(boolean isOverride, boolean isOverrideDescendant)
    {
      // Rejects both flags true, which keeps the same exclusivity as the context-based
      // constructor.
      if (isOverride && isOverrideDescendant)
      {
        throw new IllegalArgumentException("A setting cannot be both a node lock override and a node lock override descendant.");
      }

      _isNodeLockOverride = isOverride;
      _isNodeLockOverrideDescendant = isOverrideDescendant;
    }

    public boolean isOverride()
    {
      return _isNodeLockOverride;
    }

    public boolean isOverrideDescendant()
    {
      return _isNodeLockOverrideDescendant;
    }

    public Node getOverriddenNode()
    {
      return _nodeLockOverriddenNode;
    }

    public void setOverriddenNode(Node nodeLockOverriddenNode)
    {
      _nodeLockOverriddenNode = nodeLockOverriddenNode;
    }

    public String getOverriddenNodeName()
    {
      return (_nodeLockOverriddenNode != null) ? _nodeLockOverriddenNode.getName() : "";
    }

    public boolean isOverrideOrDescendant()
    {
      return _isNodeLockOverride || _isNodeLockOverrideDescendant;
    }

    public static boolean isNodeLockOverride(NodeAffiliateContext context)
    {
      // A context is the override itself when its own id equals its node lock override id.
      return (null != context) && context.getId().equals(context.getNodeLockOverrideId());
    }

    private static boolean isNodeLockOverrideDescendant(NodeAffiliateContext context)
    {
      // A descendant has a valid override id that points at some other node. For example, an
      // override id that is valid but differs from the context's id gives true.
      return (null != context) && Id.isValid(context.getNodeLockOverrideId()) && !isNodeLockOverride(context);
    }
  }

  /**
   * Navigation item families used for the setting nav items
   */
  public enum SettingNavItemFamily
  {
    /**
     * Each constant holds the navigation-item family string that getNavItems passes to the loader.
     */
    courseSetting("course_settings"), organizationSetting("comm_settings");

    private String _navItemFamily;

    private SettingNavItemFamily(String navItemFamily)
    {
      _navItemFamily = navItemFamily;
    }

    public String getNavItemFamily()
    {
      return _navItemFamily;
    }

    public List<NavigationItem> getNavItems() throws PersistenceException
    {
      return NavigationItemDbLoader.Default.getInstance().loadByFamily(_navItemFamily);
    }
  }

  /**
   * Setting navigation items, looked up by internal handle
   */
  public enum SettingNavItem
  {
    /**
     * Each constant holds the internal handle that getNavItem looks up.
     */
    systemTools("tool_manager"), systemCourseTools("admin_course_enable_tools"), systemOrgTools("admin_club_enable_tools");

    private String _navItemHandle;

    private SettingNavItem(String navItemHandle)
    {
      _navItemHandle = navItemHandle;
    }

    public String getNavItemHandle()
    {
      return _navItemHandle;
    }

    public NavigationItem getNavItem() throws PersistenceException
    {
      return NavigationItemDbLoader.Default.getInstance().loadByInternalHandle(_navItemHandle);
    }

  }

  private void setupCoreApplicationAttributes(NavigationApplication application, Type type)
  {
    _type = type;

    // Organization labels use the COMMUNITY service level, and System and Course use FULL, so the
    // same application can show a different label per type.
    Course.ServiceLevel serviceLevel = Type.Organization == type ? Course.ServiceLevel.COMMUNITY : Course.ServiceLevel.FULL;

    _applicationLabel = application.getLabel(serviceLevel);
    _applicationLabelAsMessage = application.getLabelAsMessage(serviceLevel);
    _applicationId = application.getId();
    // The application name becomes the identifier that isToolLockedOnInUltra checks against
    // TOOLS_LOCKED_ON_IN_ULTRA.
    _identifier = application.getApplication();
    _isGroupTool = application.isGroupTool();
  }

  @Override
  public String toString()
  {
    return "ToolSettings [_application=" + _application + ", _contentHandler=" + _contentHandler + ", _type=" + _type + ", _applicationLabel=" + _applicationLabel
        + ", _applicationLabelAsMessage=" + _applicationLabelAsMessage + ", _identifier=" + _identifier + ", _applicationId=" + _applicationId + ", _isGroupTool="
        + _isGroupTool + "_enabled=" + _enabled + ", _guestAllowed=" + _guestAllowed + ", _observerAllowed=" + _observerAllowed + "]";
  }

  private void setupCoreContentHandlerAttributes(ContentHandler cHandler)
  {
    _applicationLabel = cHandler.getName();
    _applicationLabelAsMessage = cHandler.getNameAsMessage();

    // Replace the service level placeholder in the label with the undetermined service level label
    String parameterizedServiceLevelLabel = "@X@course.service_level_label@X@";
    // The placeholder is replaced only in the plain label; _applicationLabelAsMessage keeps it as
    // returned by the handler. The handler's name must be non-null for this check.
    if(_applicationLabel.contains(parameterizedServiceLevelLabel))
    {
      String serviceLevelLabel = BundleManagerFactory.getInstance().getBundle(
          "tool_links").getString("service.level.undetermined.label");
      _applicationLabel =  StringUtil.replace(_applicationLabel, parameterizedServiceLevelLabel,  serviceLevelLabel);
    }

    // The handler's handle becomes the identifier that is checked against
    // CONTENT_HANDLERS_LOCKED_ON_IN_ULTRA.
    _identifier = cHandler.getHandle();
    _applicationId = cHandler.getId();
    // Set last and fixed to ContentHandler, which routes isToolLockedOnInUltra to the handler set.
    _type = Type.ContentHandler;
  }
}
