/*
 * Persisted record of one LTI tool placement, linked to a domain config by _basicLTIDomainConfigId
 * and optionally to an LTI message, with its own name, URL, handle, optional key and secret, and
 * display flags. Fields marked @Column map to blti_placement columns. The application, navigation
 * item and content handler are held in memory only. The handle is the shared root of three derived
 * names (application, nav item and content handler handles), so changing it changes all three.
 * Nullable Boolean flags are read through BooleanUtils so an unset column yields a fixed default.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.blti.util.BasicLTIUtility;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

/**
 * Extension of a {@link BasicLTIDomainConfig}. A placement's content handler shares the same
 * handle prefix, to aid in identifying the placement from the content handler.
 */
@Table(value = "blti_placement")
public class BasicLTIPlacement extends AbstractIdentifiable {

  public static final DataType DATA_TYPE = new DataType(BasicLTIPlacement.class);

  /**
   * Public folder for a placement's icons, where the single %s takes the placement's external id;
   * ICON_URL_FORMAT_STRING appends a second %s for the file name.
   */
  public static final String ICON_FOLDER_FORMAT_STRING = "/public/blti_icons/%s";
  private static final String ICON_URL_FORMAT_STRING = ICON_FOLDER_FORMAT_STRING + "/%s";
  /**
   * Joined to the handle in getContentHandlerHandle, so every placement content handler's handle
   * begins with this prefix.
   */
  public static final String BLTI_PLACEMENT_CONTENT_HANDLER_PREFIX = "resource/x-bb-bltiplacement-";

  /**
   * Type codes are stored as single letters in the type column, listed in the same order as the
   * constants.
   */
  @EnumValueMapping(values = { "A", "C", "I", "S", "M" })
  public static enum Type {
    Application, ContentHandler, ContentItemMessage, System, Administrator
  }

  public BasicLTIPlacement() {}

  public boolean isAllowGrading() {
    return _allowGrading;
  }
  
  public void setAllowGrading(boolean allowGrading) {
    _allowGrading = allowGrading;
  }

  /**
   * A null availableInd, such as a row never given a value, reads as available, while setAvailable
   * always stores an explicit value.
   */
  public boolean isAvailable() {
    return BooleanUtils.toBooleanDefaultIfNull(_availableInd, true);
  }

  public void setAvailable(boolean available) {
    _availableInd = available;
  }

  public Id getBasicLTIDomainConfigId() {
    return _basicLTIDomainConfigId;
  }
  public void setBasicLTIDomainConfigId(Id basicLTIDomainConfigId) {
    this._basicLTIDomainConfigId = basicLTIDomainConfigId;
  }

  public Id getLtiMessageId() {
    return _ltiMessageId;
  }
  public void setLtiMessageId(Id ltiMessageId) {
    this._ltiMessageId = ltiMessageId;
  }

  @Length(min = 1, max = 50, message = "validation.placement.name.length", bundle = "blti")
  public String getName() { return _name; }
  public void setName(String name) { this._name = name; }

  @Length(max = 1000, message = "validation.placement.description.length", bundle = "blti")
  public String getDescription() { return _description; }
  public void setDescription(String description) { this._description = description; }

  /**
   * @return Path to the placement's custom icon, which may be null - intended solely for view
   * tier display.
   */
  public String getIcon() { return _icon; }
  public void setIcon(String icon) { this._icon = icon; }

  public String getIconUrl() {
    if (StringUtil.notEmpty(_icon)) {
      if (_icon.contains("://")) {
        return _icon;
      }
      return String.format(ICON_URL_FORMAT_STRING, this.getId().toExternalString(), _icon);
    }
    return null;
  }

  @Length(min = 1, max = 32, message = "validation.placement.handle.length", bundle = "blti")
  public String getHandle() { return _handle; }
  public void setHandle(String handle) { this._handle = handle; }

  public Type getType() { return _type; }
  public void setType(Type type) { this._type = type; }

  /**
   * Returns the raw flag, which is null when unset, although the setter only takes a primitive.
   */
  public Boolean getAllowStudents() { return _allowStudents; }
  public void setAllowStudents(boolean allowStudents) { this._allowStudents = allowStudents; }

  /**
   * Only Application placements count as instructor or student tools. isInstructorOnly needs
   * allowStudents to be explicitly false, but isStudentTool and allowStudents treat null as true,
   * so an Application with no flag is a student tool and not instructor-only. Those two methods
   * always return the same value.
   */
  public boolean isInstructorTool() { return _type == Type.Application; }
  public boolean isInstructorOnly() {
    return _type == Type.Application && BooleanUtils.isFalse(_allowStudents);
  }
  public boolean isStudentTool() {
    return _type == Type.Application && BooleanUtils.isNotFalse(_allowStudents);
  }
  public boolean allowStudents() {
    return _type == Type.Application && BooleanUtils.isNotFalse(_allowStudents);
  }
  public boolean isSystemTool() { return _type == Type.System; }
  public boolean isAdminTool() { return _type == Type.Administrator; }

  @Length(min = 1, max = 1024, message = "validation.placement.url.length", bundle = "blti")
  public String getUrl() { return _url; }
  public void setUrl(String url) { this._url = url; }

  /**
   * @return the placement-specific OAuth key, which may be null
   */
  @Length(max = 255, message = "validation.key.length", bundle = "blti")
  public String getKey() { return _key; }
  public void setKey(String key) { this._key = key; }

  /**
   * @return the placement-specific OAuth secret, which may be null
   */
  @Length(max = 255, message = "validation.secret.length", bundle = "blti")
  public String getSecret() { return _secret; }
  public void setSecret(String secret) { this._secret = secret; }

  /**
   * The parameters are kept as one encoded string in a LOB column, and each call decodes a new map
   * from it. Edits to the returned map persist only if passed back through setCustomParameters.
   */
  public Map<String, String> getCustomParameters() {
    return BasicLTIUtility.dbValueToMap(_customParameters);
  }

  public void setCustomParameters(Map<String, String> customParameters) {
    _customParameters = BasicLTIUtility.mapToDbValue(customParameters);
  }

  /**
   * @return the content's application, which is set on a placement that is different to the
   * default for the type.
   */
  public NavigationApplication getApplication() { return _application; }
  /**
   * With handle abc this gives blti-placement-abc, and a null handle yields the text null after
   * the prefix; the nav item and content handler handles below follow the same pattern.
   */
  public String getApplicationHandle() { return String.format("blti-placement-%s", _handle); }
  public void setApplication(NavigationApplication application) {
    this._application = application;
  }

  /**
   * @return the content's navItem, which is set on a placement that is different to the
   * default for the type.
   */
  public NavigationItem getNavItem() { return _navItem; }
  public String getNavItemHandle() { return String.format("blti-placement-nav-%s", _handle); }
  public void setNavItem(NavigationItem navItem) { this._navItem = navItem; }

  /**
   * @return the content's content handler, which is set on a placement that is different to the
   * default for the type.
   */
  public ContentHandler getContentHandler() { return _contentHandler; }
  /**
   * For handle abc this is resource/x-bb-bltiplacement-abc, the shared prefix that ties a content
   * handler back to its placement.
   */
  public String getContentHandlerHandle() {
    return BLTI_PLACEMENT_CONTENT_HANDLER_PREFIX + _handle;
  }
  public void setContentHandler(ContentHandler contentHandler) {
    this._contentHandler = contentHandler;
  }

  /**
   * @return true if the placement should launch in a new window rather than a frame
   */
  public boolean isLaunchNewWindow() {
    // An unset launchNewWindow means launching in a frame, and isInstructorCreated and
    // isAutoCreated below likewise read null as false.
    return BooleanUtils.toBooleanDefaultIfNull(_launchNewWindow, false);
  }

  public void setLaunchNewWindow(boolean launchNewWindow) {
    this._launchNewWindow = launchNewWindow;
  }

  public Id getAuthorId() {
    return _authorId;
  }

  public void setAuthorId(Id authorId) {
    this._authorId = authorId;
  }

  public boolean isInstructorCreated() {
    return BooleanUtils.toBooleanDefaultIfNull(_instructorCreated, false);
  }

  public void setInstructorCreated(boolean instructorCreated) {
    this._instructorCreated = instructorCreated;
  }

  public boolean isAutoCreated() {
    return BooleanUtils.toBooleanDefaultIfNull(_autoCreated, false);
  }

  public void setAutoCreated(boolean autoCreated) {
    this._autoCreated = autoCreated;
  }

  /**
   * This primitive column has no def name and is never null, defaulting to false, unlike the
   * Boolean indicator columns below.
   */
  @Column("allow_grading_ind")
  private boolean _allowGrading;

  @Column(value = "blti_domain_config_pk1", def = "domainConfigId")
  @RefersTo(BasicLTIDomainConfig.class)
  private Id _basicLTIDomainConfigId;

  @Column(value = "lti_message_pk1", def = "ltiMessageId")
  @RefersTo(LTIMessage.class)
  private Id _ltiMessageId;

  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  @Column(value = "description", def = "description", multiByte = true)
  private String _description;

  @Column(value = "icon", def = "icon", multiByte = true)
  private String _icon;

  @Column(value = "handle", def = "handle")
  private String _handle;

  @Column(value = "type", def = "type")
  private Type _type;

  @Column(value = "url", def = "url")
  private String _url;

  @Column(value = "auth_key", def = "authKey", multiByte = true)
  private String _key;

  @Column(value = "auth_secret", def = "authSecret", multiByte = true)
  private String _secret;

  @Column(value = "custom_parameters", def = "customParameters", lob = true, multiByte = true)
  private String _customParameters;

  @Column(value = "available_ind", def = "availableInd")
  private Boolean _availableInd;

  @Column(value = "launch_new_window", def = "launchNewWindow")
  private Boolean _launchNewWindow;

  /**
   * Starts as Id.UNSET_ID rather than null, so a new placement has a non-null author id until one
   * is assigned.
   */
  @Column(value = "author_pk1", def = "authorId")
  @RefersTo(User.class)
  private Id _authorId = Id.UNSET_ID;

  @Column(value = "instructor_created_ind", def = "instructorCreated")
  private Boolean _instructorCreated;

  @Column(value = "auto_created_ind", def = "autoCreated")
  private Boolean _autoCreated;

  @Column(value = "allow_students_ind", def = "allowStudents")
  private Boolean _allowStudents;

  private NavigationApplication _application;
  private NavigationItem _navItem;
  private ContentHandler _contentHandler;

}
