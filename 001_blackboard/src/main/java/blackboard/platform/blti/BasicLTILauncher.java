/*
 * Builds, signs and dispatches the form parameters of a Basic LTI launch, and records the tool's
 * OAuth key and secret for later callbacks. The constructor checks a per-host launch permission,
 * rewrites the URL, key and secret through the parameter filter helper, and seeds the standard
 * consumer fields. Chained add* methods then put user, course, grading, presentation and custom
 * values into _parameters and _customParameters, checking a further per-host permission before
 * sending batch uids, roles, email or names. prepareParameters finishes the maps, filters them,
 * converts them to plain text and signs them; it then stores the key and secret together with the
 * callback permissions the current user holds, or deletes a stored credential when the user holds
 * none. All add* and set* calls must therefore come before prepareParameters or launch, and a
 * content-item placement also needs a course set beforehand.
 */
package blackboard.platform.blti;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.base.IMultiFactory;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.BasicLTIProviderCredPermission;
import blackboard.data.blti.BasicLTIProviderCredential;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.BasicLTIProviderCredPermissionDAO;
import blackboard.persist.blti.BasicLTIProviderCredentialDAO;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.blti.impl.BasicLTIParameterFilterHelper;
import blackboard.platform.blti.util.BasicLTIDeepLinkingData;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.PersonalStyleHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.lti.GradableContentSourcedIdResolver;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.impl.OAuthSecurityProfileArgs;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.BundleUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.LocaleUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A helper class for launching Basic Learning Tools Interoperability (BLTI) links.
 */
@PublicAPI
public class BasicLTILauncher extends LTILauncherBase
{
  /**
   * OAuth consumer key and secret after rewriting; if either is empty the launch goes out unsigned
   * and no credential is stored.
   */
  private String _key;
  private String _secret;
  /**
   * When false, saveLaunchCredentials returns at once, so nothing is persisted for this launch.
   */
  private final boolean _isCredentialCachingEnabled;

  /**
   * Chooses which identifier fills user_id and context_id: the pk1 external id string, the batch
   * uid (which needs the host's "sendbatchuid" permission), or the uuid.
   */
  public static final class IdTypeToSend extends BbEnum
  {
    private static final long serialVersionUID = -4373391889639772881L;

    public static final IdTypeToSend PK1 = new IdTypeToSend("pk1");
    public static final IdTypeToSend BATCH_UID = new IdTypeToSend("batch_uid");
    public static final IdTypeToSend UUID = new IdTypeToSend("uuid");

    /**
     * The constructor is package-private, so code outside the package can only use the three
     * constants above.
     */
    IdTypeToSend(String enumFieldName)
    {
      super(enumFieldName);
    }
  }

  /**
   * Defaults to caching credentials and to the version string "LTI-1p0".
   */
  public BasicLTILauncher(String url, String key, String secret, String resourceLinkId)
  {
    this(url, key, secret, resourceLinkId, true);
  }

  public BasicLTILauncher(String url, String key, String secret, String resourceLinkId, boolean cacheCredentials)
  {
    this(url, key, secret, resourceLinkId, cacheCredentials, "LTI-1p0");
  }

  public BasicLTILauncher(String url, String key, String secret, String resourceLinkId, boolean cacheCredentials, String version)
  {
    try
    {
      // The host is taken from the URL as given, before it is rewritten. It is used for every
      // permission check and as the domain of the stored credential. A URL with no host part, such
      // as "/tool", gives a null host.
      _host = (new URI(url)).getHost();
    }
    catch (URISyntaxException ex)
    {
      // A malformed URL fails the constructor before any permission check and before any parameter
      // is set.
      throw new RuntimeException(ex);
    }
    // The null action is the base check for launching to this host, and it runs before anything
    // else is built.
    SecurityUtil.checkPermission(new BasicLTIPermission(_host, null));

    _ltiVersion = version;

    // The URL is rewritten first because the key and secret rewrites are given the rewritten URL,
    // not the original one.
    _url = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteUrl(url);
    _key = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteKey(_url, key);
    _secret = BasicLTIParameterFilterHelper.Factory.getInstance().rewriteSecret(_url, secret);
    _resourceLinkId = resourceLinkId;
    _isCredentialCachingEnabled = cacheCredentials;
    _openInNewWindow = false; // Default is to open in the same window.

    String instanceName = GeneralUtil.getSystemInstanceName();
    String sysadminEmail = GeneralUtil.getSystemAdminEmail();
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

    // Message type and version are set here and put again in addLaunchParameters. The content-item
    // path overwrites the message type with its own value.
    _parameters.put("lti_message_type", "basic-lti-launch-request");
    _parameters.put("lti_version", _ltiVersion);
    _parameters.put("resource_link_id", _resourceLinkId);
    _parameters.put("tool_consumer_instance_guid", GeneralUtil.getSystemInstallationId());

    // The instance name fills both the name and the description fields. An empty name leaves both
    // fields out rather than sending them blank.
    if (StringUtil.notEmpty(instanceName))
    {
      _parameters.put("tool_consumer_instance_name", instanceName);
      _parameters.put("tool_consumer_instance_description", instanceName);
    }

    if (StringUtil.notEmpty(sysadminEmail))
    {
      _parameters.put("tool_consumer_instance_contact_email", sysadminEmail);
    }

    _parameters.put("ext_lms", getLmsExt());
    // A locale such as "en_US" is sent as "en-US".
    _parameters.put("launch_presentation_locale", locale.getLocale().replace('_', '-'));
  }

  public BasicLTILauncher addResourceLinkInformation(String title, String description)
  {
    // An empty title or description is skipped, so a field set by an earlier call is kept rather
    // than cleared.
    if (StringUtil.notEmpty(title))
    {
      _parameters.put("resource_link_title", title);
    }

    if (StringUtil.notEmpty(description))
    {
      // A bare \n becomes \r\n unless a \r or a backslash comes before it, and tags are then
      // stripped. For example "a\nb" becomes "a\r\nb", while "a\r\nb" is left as it is.
      StringBuilder descriptionBuilder =
          new StringBuilder(TextFormat.stripTags(description.replaceAll("(?<!\r|\\\\)\n", "\r\n")));
      StringUtil.replace(descriptionBuilder, "&nbsp;", " ");
      _parameters.put("resource_link_description", descriptionBuilder.toString());
    }

    return this;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public BasicLTILauncher addCurrentUserInformation(boolean includeRoles, boolean includeName, boolean includeEmail)
  {
    return addCurrentUserInformation(includeRoles, includeName, includeEmail, IdTypeToSend.PK1);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public BasicLTILauncher addCurrentUserInformation(boolean includeRoles, boolean includeName, boolean includeEmail,
      boolean sendBatchUid)
  {
    // For the deprecated boolean overloads, true maps to BATCH_UID and false to PK1.
    return addCurrentUserInformation(includeRoles, includeName, includeEmail,
        sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  public BasicLTILauncher addCurrentUserInformation(boolean includeRoles, boolean includeName, boolean includeEmail, IdTypeToSend idTypeToSend)
  {
    // Uses the user from the current context. With no user, nothing is added and no permission is
    // checked.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User user = ctx.getUser();
    if (user != null)
    {
      addUserInformation(user, ctx.getCourseMembership(), includeRoles, includeName, includeEmail, idTypeToSend);
    }

    return this;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public BasicLTILauncher addUserInformation(User user, CourseMembership membership, boolean includeRoles,
      boolean includeName, boolean includeEmail)
  {
    return addUserInformation(user, membership, includeRoles, includeName, includeEmail, IdTypeToSend.PK1);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public BasicLTILauncher addUserInformation(User user, CourseMembership membership, boolean includeRoles,
      boolean includeName, boolean includeEmail, boolean sendBatchUid)
  {
    return addUserInformation(user, membership, includeRoles, includeName, includeEmail, 
        sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  public BasicLTILauncher addUserId(User user, IdTypeToSend idTypeToSend)
  {
    // idTypeToSend must not be null. Any value other than UUID or BATCH_UID falls through to the
    // pk1 external id string.
    if (idTypeToSend.equals(IdTypeToSend.UUID))
    {
      _parameters.put("user_id", user.getUuid());
    }
    else if (idTypeToSend.equals(IdTypeToSend.BATCH_UID))
    {
      // The check runs before the put, so a denied permission leaves user_id unchanged.
      SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendbatchuid"));
      _parameters.put("user_id", user.getBatchUid());
    }
    else
    {
      _parameters.put("user_id", user.getId().toExternalString());
    }
    return this;
  }

  public BasicLTILauncher addUserName(User user)
  {
    _parameters.put("User.username", user.getUserName());
    return this;
  }

  public BasicLTILauncher addUserInformation(User user, CourseMembership membership, boolean includeRoles,
      boolean includeName, boolean includeEmail, IdTypeToSend idTypeToSend)
  {
    if (user != null)
    {
      // _user is kept for addCssParameters, which passes it to the branding lookup at prepare
      // time.
      _user = user;
      // The user id and the sourced id are added on every call; only roles, email and names depend
      // on the flags and their permissions.
      addUserId(user, idTypeToSend);
      addPersonSourcedId(user);

      if (includeRoles)
      {
        // Each optional group is checked just before it is added. If the email or name check
        // fails, the id and role values already put stay in the map.
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendroles"));
        addRoles(user, membership, _ltiVersion);
      }

      if (includeEmail)
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendemail"));
        addPrimaryContactEmail(user);
      }

      if (includeName)
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendname"));
        addPersonNameFull(user);
        addPersonFamilyName(user);
        addPersonNameGiven(user);
      }
    }

    return this;
  }

  public BasicLTILauncher addRoles(User user, CourseMembership membership, String ltiVersion)
  {
    // The LTI role string comes from ProxyToolUtil, based on the user, the course membership and
    // the LTI version.
    String ltiRole = ProxyToolUtil.getInstance().getLtiRole(user, membership, ltiVersion);
    _parameters.put("roles", ltiRole);
    return this;
  }

  public BasicLTILauncher addPrimaryContactEmail(User user)
  {
    // An empty email address is left out rather than sent blank.
    if (StringUtil.notEmpty(user.getEmailAddress()))
    {
      _parameters.put("lis_person_contact_email_primary", user.getEmailAddress());
    }
    return this;
  }

  public BasicLTILauncher addPersonSourcedId(User user)
  {
    _parameters.put("lis_person_sourcedid", user.getBatchUid());
    return this;
  }

  public BasicLTILauncher addPersonNameGiven(User user)
  {
    _parameters.put("lis_person_name_given", user.getGivenName());
    return this;
  }

  public BasicLTILauncher addPersonNameFull(User user)
  {
    // The full name uses the current locale's LONG name format, so the order of given and family
    // names follows that locale.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    _parameters.put("lis_person_name_full", locale.formatName(user, BbLocale.Name.LONG));

    return this;
  }

  public BasicLTILauncher addPersonFamilyName(User user)
  {
    _parameters.put("lis_person_name_family", user.getFamilyName());
    return this;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public BasicLTILauncher addCurrentCourseInformation()
  {
    return addCurrentCourseInformation(IdTypeToSend.PK1);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public BasicLTILauncher addCurrentCourseInformation(boolean sendBatchUid)
  {
    return addCurrentCourseInformation(sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  public BasicLTILauncher addCurrentCourseInformation(IdTypeToSend idTypeToSend)
  {
    // Uses the course from the current context. With no course, nothing is added.
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    if (course != null)
    {
      addCourseInformation(course, idTypeToSend);
    }
    return this;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public BasicLTILauncher addCourseInformation(Course course)
  {
    return addCourseInformation(course, IdTypeToSend.PK1);
  }

  /**
   * @deprecated 
   * Use the version that takes an IdTypeToSend parameter instead
   */
  @Deprecated
  public BasicLTILauncher addCourseInformation(Course course, boolean sendBatchUid)
  {
    return addCourseInformation(course, sendBatchUid ? IdTypeToSend.BATCH_UID : IdTypeToSend.PK1);
  }

  public BasicLTILauncher addCourseInformation(Course course, IdTypeToSend idTypeToSend)
  {
    if (course != null)
    {
      // _course is read later by addCssParameters and by addContentItemLaunchParameters, which
      // needs it to be non-null.
      _course = course;
      if (idTypeToSend.equals(IdTypeToSend.UUID))
      {
        _parameters.put("context_id", course.getUuid());
      }
      else if (idTypeToSend.equals(IdTypeToSend.BATCH_UID))
      {
        SecurityUtil.checkPermission(new BasicLTIPermission(_host, "sendbatchuid"));
        _parameters.put("context_id", course.getBatchUid());
      }
      else
      {
        _parameters.put("context_id", course.getId().toExternalString());
      }
      // context_label holds the course id string, while context_id holds the chosen identifier
      // above.
      _parameters.put("context_label", course.getCourseId());
      _parameters.put("context_title", course.getTitle());
    }

    return this;
  }

  /**
   * Sets caller-supplied context values and uses the title for both the label and the title. It
   * does not set _course, so a content-item launch still needs addCourseInformation.
   */
  public BasicLTILauncher addContextInformation(String title, String id)
  {
    _parameters.put("context_id", id);
    _parameters.put("context_label", title);
    _parameters.put("context_title", title);

    return this;
  }

  public BasicLTILauncher addCourseSectionSourcedId(Course course)
  {
    _parameters.put("lis_course_section_sourcedid", course.getBatchUid());
    return this;
  }

  /**
   * @deprecated Callers should use addGradingInformation(HttpServletRequest request, Content content,
   * CourseMembership cm)
   */
  @Deprecated
  public BasicLTILauncher addGradingInformation(Content content, CourseMembership cm)
  {
    // This variant builds the outcome URL without a request. The request-based overload below
    // builds it from the incoming request instead.
    Id gradableItemId = GradableItemDAO.get().getIdFromContentId(content.getId());

    // Outcome fields are added only when the content has a valid gradable item; otherwise neither
    // the URL nor a sourced id is sent.
    if (Id.isValid(gradableItemId))
    {
      String url = UrlUtil.calculateFullUrl("/webapps/gradebook/lti11grade");
      String sourcedId = null;

      // Only student roles get a result sourced id. Other roles get the outcome service URL alone,
      // because a null sourcedId is skipped below.
      if (RoleUtil.isStudentRole(cm.getRole()))
      {
        sourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), gradableItemId);
      }

      addGradingInformation(url, sourcedId);
    }

    return this;
  }

  public BasicLTILauncher addGradingInformation(HttpServletRequest request, Content content, CourseMembership cm)
  {
    Id gradableItemId = GradableItemDAO.get().getIdFromContentId(content.getId());

    if (Id.isValid(gradableItemId))
    {
      String url = UrlUtil.calculateFullUrl(request, "/webapps/gradebook/lti11grade", false);
      String sourcedId = null;

      if (RoleUtil.isStudentRole(cm.getRole()))
      {
        sourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), gradableItemId);
      }

      addGradingInformation(url, sourcedId);
    }

    return this;
  }

  public BasicLTILauncher addGradingInformation(String gradingURL, String sourcedId)
  {
    // A null or empty sourcedId leaves any earlier lis_result_sourcedid in place.
    if (StringUtil.notEmpty(sourcedId))
    {
      _parameters.put("lis_result_sourcedid", sourcedId);
    }
    _parameters.put("lis_outcome_service_url", gradingURL);

    return this;
  }

  public BasicLTILauncher addLaunchPresentationInformation(Map<String, String> params)
  {
    // Copies only keys that start with "launch_presentation_" and have a non-empty value. For
    // example "launch_presentation_width"="800" is kept, while "custom_x" is dropped. A copied key
    // can overwrite launch_presentation_locale set by the constructor.
    for (Map.Entry<String, String> entry : params.entrySet())
    {
      if (entry.getKey().startsWith("launch_presentation_") && StringUtil.notEmpty(entry.getValue()))
      {
        _parameters.put(entry.getKey(), entry.getValue());
      }
    }

    return this;
  }

  public BasicLTILauncher addProductInformation()
  {
    _parameters.put("tool_consumer_info_product_family_code", "BlackboardLearn");
    _parameters.put("tool_consumer_info_version", GeneralUtil.getReleaseNumber());

    return this;
  }

  public BasicLTILauncher addCustomToolParameters(Map<String, String> params)
  {
    // Custom values go into the separate _customParameters map passed to signing. addToolSettings
    // writes to the same map, so on a duplicate key the later call wins.
    _customParameters.putAll(params);
    return this;
  }

  public BasicLTILauncher addCapabilityParameter(String name, String value)
  {
    // The name is used exactly as given and can replace any key set earlier, including the
    // standard ones.
    _parameters.put(name, value);
    return this;
  }

  public BasicLTILauncher addToolSettings(Map<String, String> params)
  {
    _customParameters.putAll(params);
    return this;
  }

  public BasicLTILauncher addCopyHistoryInformation(String course_history_id, Id content_history_id)
  {
    if (Id.isValid(content_history_id))
    {
      _parameters.put("resource_link_id_history", content_history_id.toExternalString());
    }
    if (StringUtil.notEmpty(course_history_id))
    {
      _parameters.put("context_id_history", course_history_id);
    }

    return this;
  }

  public BasicLTILauncher setPlacement(BasicLTIPlacement placement)
  {
    // The placement type decides in prepareParameters whether a normal launch or a content-item
    // selection request is built.
    _placement = placement;
    return this;
  }

  @SuppressWarnings("java:S2639")
  public Map<String, String> prepareParameters()
  {
    String key = _key;
    String secret = _secret;
    boolean isUnsigned = false;

    // Empty credentials are replaced by placeholders so the signing call still runs. The oauth_
    // entries it produces are removed below.
    if (StringUtil.isEmpty(_key) || StringUtil.isEmpty(_secret))
    {
      isUnsigned = true;
      key = "dummy";
      secret = "dummy";
    }

    Map<String, String> result = null;
    try
    {
      // CSS URLs are added before filtering and plain-text conversion, so those steps cover them
      // too.
      addCssParameters();

      if (_placement != null && _placement.getType() == BasicLTIPlacement.Type.ContentItemMessage)
      {
        // This branch reads _course.getId(), so addCourseInformation with a non-null course must
        // have been called first.
        addContentItemLaunchParameters();
      }
      else
      {
        addLaunchParameters();
      }

      BasicLTIParameterFilterHelper filterHelper = BasicLTIParameterFilterHelper.Factory.getInstance();
      // Filtering runs after every parameter has been added and before conversion and signing, so
      // the signature covers the values actually sent.
      filterHelper.filterParameters(_url, _parameters, _customParameters);
      convertParameterValuesToPlainText(_parameters);
      convertParameterValuesToPlainText(_customParameters);
      // An empty map is passed as the third set of parameters to the signing call.
      Map<String, String> empty = Collections.<String, String> emptyMap();

      // The returned map is built from both parameter maps and signed for an HTTP POST to the
      // rewritten URL with the chosen key and secret.
      result =
          ProxyToolUtil.getInstance()
              .transformAndSign(_parameters, _customParameters, empty, "lti_oauth_hash_message_security",
                  new OAuthSecurityProfileArgs("POST", _url, key, secret), _ltiVersion, "basic-lti-launch-request");
    }
    catch (RuntimeException runtime)
    {
      // Runtime exceptions pass through unchanged; only checked exceptions are wrapped.
      throw runtime;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    if (isUnsigned)
    {
      // strip the dummy oauth parameters
      result.keySet().removeIf(param -> param.startsWith("oauth_"));
    }

    // Credentials are saved only after signing succeeds, on every call. For an unsigned launch
    // this returns early inside saveLaunchCredentials.
    saveLaunchCredentials();

    return result;
  }

  private void addLaunchParameters()
  {
    // Puts the version and the normal message type again, so any earlier overwrite of these two
    // keys, for example through addCapabilityParameter, is undone for a normal launch.
    _parameters.put("lti_version", _ltiVersion);
    _parameters.put("lti_message_type", "basic-lti-launch-request");

    String profileUrl = BasicLTILauncher.buildProfileUrl(_ltiVersion);
    // The profile URL goes into the custom parameters and carries the LTI version as a query
    // parameter.
    _customParameters.put("tc_profile_url", profileUrl);

    updateLaunchReturnUrl();
  }

  private void updateLaunchReturnUrl()
  {
    String oldUrl = _parameters.get("launch_presentation_return_url");
    // A return URL is replaced only if one was set, for example through
    // addLaunchPresentationInformation.
    if (StringUtil.notEmpty(oldUrl))
    {
      String newUrl = getNewUrl(oldUrl);
      _parameters.put("launch_presentation_return_url", newUrl);
    }
  }

  protected void addContentItemLaunchParameters()
  {
    // The deep-linking data string packs the course id, parent, position, new-window flag, Ultra
    // flag, placement id and a nonce, so it needs _course and _placement to be set.
    String data =
        new BasicLTIDeepLinkingData(_course.getId(), _parentId, _position, isOpenInNewWindow(), _fromUltra, _placement.getId(), getDeepLinkNonce())
            .getDataString();

    _parameters.put("lti_message_type", "ContentItemSelectionRequest");
    _parameters.put("accept_media_types", "application/vnd.ims.lti.v1.ltilink,image/*,text/html");
    _parameters.put("accept_presentation_document_targets", "iframe,window");
    _parameters.put("content_item_return_url", UrlUtil.calculateFullUrl("/webapps/blackboard/controller/lti/contentitem"));
    _parameters.put("data", data);

    // These resource-link, return and grading fields are removed after all add* calls, so values a
    // caller added are dropped for a content-item selection request.
    String[] notNeeded =
        new String[] { "resource_link_id", "resource_link_title", "resource_link_description",
            "launch_presentation_return_url", "lis_result_sourcedid" };
    for (String remove : notNeeded)
    {
      _parameters.remove(remove);
    }
  }

  private void convertParameterValuesToPlainText(Map<String, String> parameters)
  {
    // Each value is replaced in place through the entry, so no new map is created. A null value
    // becomes "".
    for (Map.Entry<String, String> entry : parameters.entrySet())
    {
      entry.setValue(convertToPlainText(entry.getValue()));
    }
  }

  private String convertToPlainText(String text)
  {
    // A null value yields the empty string rather than null.
    String plainText = "";
    if (text != null)
    {
      plainText = TextFormat.stripTags(text);
      plainText = plainText.replaceAll("(?i)\\<br\\>", "\r\n");
      // The lookbehind skips a \n already preceded by \r or a backslash, so running this again on
      // a value (descriptions pass through twice) never gives "\r\r\n".
      plainText = plainText.replaceAll("(?<!\r|\\\\)\n", "\r\n");
      plainText = StringUtil.replace(plainText, "&quot;", "\"");
      plainText = StringUtil.replace(plainText, "&#39;", "'");
      plainText = StringUtil.replace(plainText, "&lt;", "<");
      plainText = StringUtil.replace(plainText, "&gt;", ">");
      plainText = StringUtil.replace(plainText, "&nbsp;", " ");
      // "&amp;" is decoded last so that an escaped entity stays literal, for example "&amp;lt;"
      // becomes "&lt;" and not "<".
      plainText = StringUtil.replace(plainText, "&amp;", "&");
    }

    return plainText;
  }

  private void addCssParameters()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // CSS URLs are added only when there is an HTTP request in the context; a launch prepared
    // without one sends no CSS field.
    if (ctx.hasRequestContext())
    {
      HttpServletRequest request = ctx.getRequest();

      // The style list depends on the _user and _course recorded by earlier add* calls, on the
      // high-contrast setting and on right-to-left text direction.
      List<String> cssUrls =
          BrandingUtil.getCssUrls(request, _user, _course, null, PersonalStyleHelper.isHighContrast(request),
              !LocaleUtil.isLeftToRight());

      if (!cssUrls.isEmpty())
      {
        StringBuilder paramValue = new StringBuilder();

        boolean first = true;
        // Joins the URLs with commas, each made absolute against the request. For example "/a.css"
        // and "/b.css" give two full URLs separated by a single comma, with no trailing comma.
        for (String url : cssUrls)
        {
          if (!first)
          {
            paramValue.append(",");
          }
          paramValue.append(UrlUtil.calculateFullUrl(request, url));
          first = false;
        }

        _parameters.put("ext_launch_presentation_css_url", paramValue.toString());
      }
    }
  }

  public void launch(HttpServletRequest request, HttpServletResponse response, boolean useSplashScreen,
      FormattedText splashScreenMessage)
  {
    try
    {
      // Parameters are prepared, and credentials saved, before the forward. A failure while
      // forwarding therefore does not undo the credential store.
      Map<String, String> params = prepareParameters();
      setCommonAttributes(request, _url, useSplashScreen, splashScreenMessage);
      request.setAttribute("bltiParams", params);
      // The signed map reaches the launch page in the /webapps/blackboard context as the request
      // attribute "bltiParams".
      request.getServletContext().getContext("/webapps/blackboard").getRequestDispatcher("/blti/launch.jsp")
          .forward(request, response);
    }
    catch (RuntimeException re)
    {
      throw re;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * This method will throw an exception if the tool has not been supplied a key/secret pair.
   * 
   * @param target A suitable translated description of the tool being launched.
   * @return The receiver (this instance).
   */
  public BasicLTILauncher requireKeySecret(String target)
  {
    // Uses the same emptiness test as prepareParameters. Calling this before launch rejects a tool
    // that has no credentials instead of sending it an unsigned launch.
    if (StringUtil.isEmpty(_key) || StringUtil.isEmpty(_secret))
    {
      throw new BasicLTILaunchRejected(BundleUtil.getFormattedMessage("blti", "launch.error.not.configured", target));
    }

    return this;
  }

  public BasicLTILauncher setFromAdmin(boolean fromAdmin)
  {
    setIsFromAdmin(fromAdmin);
    return this;
  }

  public BasicLTILauncher setFromUltra(boolean fromUltra)
  {
    setIsFromUltra(fromUltra);
    return this;
  }

  public static String getLmsExt()
  {
    // Produces "bb-" followed by the license manager's build number.
    return String.format("bb-%s", LicenseManagerFactory.getInstance().getBuildNumber());
  }

  public static String buildProfileUrl(String version)
  {
    // Builds an absolute profile URL and appends lti_version as a query parameter.
    StringBuilder profileUrl = new StringBuilder(UrlUtil.calculateFullUrl("/learn/api/v1/lti/profile"));
    UrlUtil.addParameterToUrl(profileUrl, "lti_version", version, false);
    return profileUrl.toString();
  }

  protected Map<String, String> getParameters()
  {
    // Returns the live parameter map itself, so a subclass's changes show up in the next
    // prepareParameters.
    return _parameters;
  }

  @SuppressWarnings("javadoc")
  protected void saveLaunchCredentials()
  {
    // Both guards must pass: caching must be enabled and the key and secret must both be
    // non-empty.
    if (!_isCredentialCachingEnabled)
    {
      return;
    }

    if (StringUtil.isEmpty(_key) || StringUtil.isEmpty(_secret))
    {
      return;
    }

    // Collects every registered CallbackRequiredPermissions extension.
    IMultiFactory<CallbackRequiredPermissions> callbackPermFactory =
        ExtensionIFactory.<CallbackRequiredPermissions> getMultiFactory(CallbackRequiredPermissions.class,
            "blackboard.platform.bltiCallbackRequiredPermissions", true);

    // Gather up and track all of the CallbackPermissions exposed for access to the various callbacks.
    Collection<CallbackRequiredPermissions> exposedCallbackRequiredPerms = callbackPermFactory.getInstances();
    Map<String, CallbackPermission> exposedPerms = new HashMap<String, CallbackPermission>();
    for (CallbackRequiredPermissions requiredPerms : exposedCallbackRequiredPerms)
    {
      List<CallbackPermission> perms = requiredPerms.getRequiredPermissions();

      for (CallbackPermission perm : perms)
      {
        // Keying by the encoded form merges the same permission exposed by several extensions into
        // a single entry.
        exposedPerms.put(CallbackPermission.encodePermission(perm), perm);
      }
    }

    // Determine which of the resulting exposed permissions that the current user actually has.
    Map<String, CallbackPermission> matchingPerms = resolveMatchingPermissions(exposedPerms);

    // If the current user matches on permissions then update the saved credential permissions.
    // Otherwise, no permissions were discovered for the current user and we should delete
    // any callback credential that might be in the store if it exists in order to not give
    // access through a callback.
    BasicLTIProviderCredentialDAO credDAO = BasicLTIProviderCredentialDAO.getInstance();
    if (!matchingPerms.isEmpty())
    {
      BasicLTIProviderCredPermissionDAO permDAO = BasicLTIProviderCredPermissionDAO.getInstance();

      // Attempt to load the credential and if it's not found then store a new one.
      BasicLTIProviderCredential cred = null;
      try
      {
        // The credential is looked up by key plus host. A key used on another host gets its own
        // record.
        cred = credDAO.loadByKeyAndDomain(_key, _host);
      }
      catch (KeyNotFoundException knfe)
      {
        cred = new BasicLTIProviderCredential();
        cred.setKey(_key);
        cred.setSecret(_secret);
        cred.setDomain(_host);
        // A new credential is persisted first so that it has an id for the permission rows saved
        // below.
        credDAO.persist(cred);
      }

      // The secret could be updated so let's keep the stored version in sync.
      if (!_secret.equals(cred.getSecret()))
      {
        cred.setSecret(_secret);
        credDAO.persist(cred);
      }

      // Now update the saved permissions as needed.
      List<BasicLTIProviderCredPermission> perms = permDAO.loadByProviderCredentialId(cred.getId());
      // The encoded permission strings become the rows stored for this credential.
      List<String> authorizedPerms = new ArrayList<String>(matchingPerms.keySet());

      if (perms.isEmpty())
      {
        // This is the first time this credential has saved permissions.
        updateCredPerms(permDAO, cred.getId(), authorizedPerms, false);
      }
      else if ((!doPermsMatch(authorizedPerms, perms)))
      {
        updateCredPerms(permDAO, cred.getId(), authorizedPerms, true);
      }

      // The cred and perms are saved up to be kept in sync with the current user's
      // access level reported in LTI launches. This will facilitate access
      // to callbacks later.
    }
    else
    {
      // The current user doesn't match any of the exposed permissions.
      // Make sure there isn't an existing key/secret with even a single
      // permission stored and if there is then delete it to ensure that
      // a callback can't be made. However, if one is not found then we
      // don't want to add a credential with no permissions or add one
      // with dummy permissions. That would cause a different API response
      // and we don't want to accidentally make it too easy to figure out
      // that a specific key/secret combo has even been stored. We might still
      // be able to figure it out in other ways though.
      try
      {
        BasicLTIProviderCredential cred = credDAO.loadByKeyAndDomain(_key, _host);
        // Deleting the whole credential, not just its permissions, leaves nothing that a callback
        // could use.
        credDAO.deleteById(cred.getId());
      }
      catch (KeyNotFoundException e)
      {
        // This state is expected/allowed. Therefore nothing needs to be persisted. 
      }
    }
  }

  private void updateCredPerms(BasicLTIProviderCredPermissionDAO permDAO, Id credId, List<String> permStrings,
      boolean deleteExisting)
  {
    // With deleteExisting true, the old rows are all removed before inserting, so the result
    // replaces the set rather than merging into it. With false, rows are only added.
    if (deleteExisting)
    {
      permDAO.deleteByProviderCredentialId(credId);
    }

    for (String permString : permStrings)
    {
      BasicLTIProviderCredPermission perm = new BasicLTIProviderCredPermission();
      perm.setProviderCredIdId(credId);
      perm.setPermission(permString);

      permDAO.persist(perm);
    }
  }

  private Map<String, CallbackPermission> resolveMatchingPermissions(Map<String, CallbackPermission> exposedPerms)
  {
    Map<String, CallbackPermission> matchingPerms = new HashMap<String, CallbackPermission>();
    // Keeps each exposed permission that the current user holds, under the same encoded key.
    for (Map.Entry<String, CallbackPermission> exposedPerm : exposedPerms.entrySet())
    {
      if (SecurityUtil.hasPermission(exposedPerm.getValue()))
      {
        matchingPerms.put(exposedPerm.getKey(), exposedPerm.getValue());
      }
    }
    return matchingPerms;
  }

  protected boolean doPermsMatch(List<String> authorizedPerms, List<BasicLTIProviderCredPermission> perms)
  {
    // The sizes must be equal and every authorized permission must be stored. For example,
    // authorized [a, b] against stored [b, a] matches, while authorized [a, b] against stored [a,
    // a] has equal sizes but lacks b, so it does not match.
    return (authorizedPerms.size() == perms.size()) && containsPerms(authorizedPerms, perms);
  }

  protected boolean containsPerms(List<String> authorizedPerms, List<BasicLTIProviderCredPermission> perms)
  {
    boolean permsMatch = true;
    // Stored rows with the same permission string collapse into one map entry. The check below
    // only asks whether each authorized string is present.
    Map<String, BasicLTIProviderCredPermission> permMap = new HashMap<String, BasicLTIProviderCredPermission>(perms.size());

    for (BasicLTIProviderCredPermission perm : perms)
    {
      permMap.put(perm.getPermission(), perm);
    }

    for (String authorizedPerm : authorizedPerms)
    {
      if (!permMap.containsKey(authorizedPerm))
      {
        // This does not contain the authorized perm so no point in continuing to check.
        permsMatch = false;
        break;
      }
    }

    return permsMatch;
  }
}
