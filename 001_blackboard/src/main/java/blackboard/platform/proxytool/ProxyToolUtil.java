package blackboard.platform.proxytool;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.navigation.NavigationItemSubgroup;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.proxytool.dao.DeferredEvent;
import blackboard.platform.proxytool.dao.DeferredEventDAO;
import blackboard.platform.proxytool.dao.ProxyLink;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ToolSettingsDAO;
import blackboard.platform.proxytool.impl.MACSecurityProfileArgs;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ws.SessionVO;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * Singleton providing proxy tool utilities: return urls, navigation links
 * for the ProxyLauncher servlet, LTI/Blackboard role mapping, and
 * the logic to send events up to the vendor's server (deferring them
 * when the tool is not available).
 */
public final class ProxyToolUtil
{
  /**
   * Legacy Learn role used when the user has no system administration privilege
   * and the LTI version has no matching system role.
   */
  private static final String LEARN_NON_LTI_SYSTEM_NONE_ROLE = "SYSTEM:NONE";

  /**
   * Legacy Learn role constant used to indicate the user is a Bb system admin.
   */
  private static final String LEARN_NON_LTI_SYSTEM_ADMIN_ROLE = "SYSTEM:ADMIN";

  /**
   * Prefix to a legacy Learn course role, used when the LTI version
   * has no matching context role.
   */
  private static final String LEARN_NON_LTI_COURSE_ROLE_PREFIX = "COURSE:";

  /**
   * The role the user takes at the system level does not match
   * any defined LTI system role (e.g. administrator or None).
   */
  private static final String URN_LTI_SYSROLE_IMS_LIS_NONE = "urn:lti:sysrole:ims/lis/None";

  /**
   * System level role to indicate the user is a system admin.
   */
  private static final String URN_LTI_SYSROLE_IMS_LIS_ADMINISTRATOR = "urn:lti:sysrole:ims/lis/Administrator";

  /**
   * Institution level role to indicate the user is not any known LTI institution
   * role.
   */
  private static final String URN_LTI_INSTROLE_IMS_LIS_NONE = "urn:lti:instrole:ims/lis/None";

  /**
   * Institution level role to indicate the user is an observer.
   */
  private static final String URN_LTI_INSTROLE_IMS_LIS_OBSERVER = "urn:lti:instrole:ims/lis/Observer";

  /**
   * Prefix for most context roles.
   */
  private static final String LTI_URN_CONTEXT_PREFIX = "urn:lti:role:ims/lis/";

  /**
   * Teaching assistant.
   */
  public static final String LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT = "TeachingAssistant";

  /**
   * Learner.
   */
  public static final String LTI_ROLE_IMS_LIS_LEARNER = "Learner";

  /**
   * Instructor.
   */
  public static final String LTI_ROLE_IMS_LIS_INSTRUCTOR = "Instructor";

  /**
   * Learner/Guest Learner.
   */
  public static final String LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER = "Learner/GuestLearner";

  /**
   * TeachingAssistant Role Grader.
   */
  public static final String LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER = "TeachingAssistant/Grader";

  /**
   * Content developer.
   */
  public static final String LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER = "ContentDeveloper";

  /**
   * Context Role TeachingAssistant.
   */
  public static final String URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT = LTI_URN_CONTEXT_PREFIX + LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT;

  /**
   * Context Role Learner.
   */
  public static final String URN_LTI_ROLE_IMS_LIS_LEARNER = LTI_URN_CONTEXT_PREFIX + LTI_ROLE_IMS_LIS_LEARNER;

  /**
   * Context Role Instructor.
   */
  public static final String URN_LTI_ROLE_IMS_LIS_INSTRUCTOR = LTI_URN_CONTEXT_PREFIX + LTI_ROLE_IMS_LIS_INSTRUCTOR;

  /**
   * Context Role Learner/Guest Learner.
   */
  public static final String URN_LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER = LTI_URN_CONTEXT_PREFIX + LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER;

  /**
   * Context Role TeachingAssistant/Grader.
   */
  public static final String URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER = LTI_URN_CONTEXT_PREFIX + LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER;

  /**
   * Context Role Content Developer.
   */
  public static final String URN_LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER = LTI_URN_CONTEXT_PREFIX + LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER;

  /**
   * Context Role Learner.
   */
  public static final String LTI_ROLE_IMS_LIS_V2_LEARNER = "http://purl.imsglobal.org/vocab/lis/v2/membership#Learner";

  /**
   * Context Role Instructor.
   */
  public static final String LTI_ROLE_IMS_LIS_V2_INSTRUCTOR = "http://purl.imsglobal.org/vocab/lis/v2/membership#Instructor";

  /**
   * Content Developer role.
   */
  private static final String LTI_ROLE_IMS_LIS_V2_CONTENT_DEVELOPER = "http://purl.imsglobal.org/vocab/lis/v2/membership#ContentDeveloper";

  /**
   * Grader role.
   */
  private static final String LTI_ROLE_IMS_LIS_V2_GRADER = "http://purl.imsglobal.org/vocab/lis/v2/membership/TeachingAssistant#Grader";
  /**
   * Guest role.
   */
  private static final String LTI_ROLE_IMS_LIS_V2_GUEST = "http://purl.imsglobal.org/vocab/lis/v2/membership/Learner#GuestLearner";

  /**
   * Assistant role.
   */
  private static final String LTI_ROLE_IMS_LIS_V2_ASSISTANT = "http://purl.imsglobal.org/vocab/lis/v2/membership/TeachingAssistant#TeachingAssistantOffering";

  //Test purpose only
  @VisibleForTesting
  public ProxyToolUtil()
  {

  }

  //The singleton instance for the entire JVM
  private static final ProxyToolUtil _instance = new ProxyToolUtil();

  //Retrieves the singleton instance
  public static ProxyToolUtil getInstance()
  {
    return _instance;
  }

  //Log Service Instance
  private static final LogService LOG = LogServiceFactory.getInstance();

  //Responses expected from the proxy tool server for simple requests
  private static final String AJAX_ERROR_RESPONSE = "<result>ERROR<result>";
  private static final String AJAX_SUCCESS_RESPONSE = "<result>SUCCESS<result>";

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                          NAVIGATION LINKS                                   //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  //Loads the appropriate navigation link for the return path, based on its handle
  private String getNicUrl(String handle)
  {
    try
    {
      NavigationItemControl nic = NavigationItemControl.createInstance(handle);
      return nic.getUrl();
    }
    catch (PersistenceException pe)
    {
      LOG.logError("Failed to load navigation item for " + handle, pe);
    }
    return "";
  }

  /**
   * Returns the url (if any) associated with a given return_type.
   *
   * @param return_type the return type
   * @param context the current context for any lookup
   * @return the current return url for the given return type, or an empty
   *         string if none can be found.
   */
  public String getReturnUrl(String return_type, Context context)
  {
    if (return_type == null)
      return "";

    if (return_type.equals("returntolist"))
    {
      return getNicUrl("admin_ws_manage_agents");
    }
    if (return_type.equals("returntosysadmin"))
    {
      return getNicUrl("admin_main");
    }
    if (return_type.equals("returntocoursetools"))
    {
      return getNicUrl("course_tools_area");
    }
    if (return_type.equals("returntomyinstitution"))
    {
      //this is a little different only because the url is lacking on the nic
      return ProxyToolConstants.RETURN_TO_MY_INSTITUTION_URL;
    }
    if (return_type.equals("returntocoursecontrolpanel"))
    {
      return getNicUrl("course_top");
    }

    //Content return types need the containing folder of the current content
    //in order to generate the right return url.

    if (return_type.equals("return_to_edit_folder_list"))
    {
      Id courseId  = context.getCourseId();
      Id contentId = context.getContentId();

      try
      {
        ContentDbLoader loader = ContentDbLoader.Default.getInstance();
        Content courseDoc = loader.loadById(contentId);
        // For a non-folder item the return link targets its parent folder. If loading fails, the
        // content id itself is used as the folder.
        if ((courseDoc != null) && (!courseDoc.getIsFolder()))
          contentId = courseDoc.getParentId();
      }
      catch (Exception e)
      {
        // not a problem, we tried and will use the content Id as the folder Id if we cannot load it
        LOG.logDebug("Failed to load course content with id:" + contentId, e);
      }

      // This is a reference comparison against Id.UNSET_ID, so an equal but separate unset Id
      // instance passes this check.
      if ((courseId == Id.UNSET_ID) || (contentId == Id.UNSET_ID))
        return "";

      //Generate url string for return to <previous page>
      return PlugInUtil.getEditableContentReturnURL(contentId, courseId);
    }
    else if (return_type.equals("return_to_view_folder_list"))
    {
      Id courseId  = context.getCourseId();
      Id contentId = context.getContentId();

      try
      {
        ContentDbLoader loader = ContentDbLoader.Default.getInstance();
        Content courseDoc = loader.loadById(contentId);
        if ((courseDoc != null) && (!courseDoc.getIsFolder()))
          contentId = courseDoc.getParentId();
      }
      catch (Exception e)
      {
        // not a problem, we tried and will use the content Id as the folder Id if we cannot load it
        LOG.logDebug("Failed to load course content with id:" + contentId, e);
      }

      if ((courseId == Id.UNSET_ID) || (contentId == Id.UNSET_ID))
        return "";

      //Generate url string for return to <previous page>
      return PlugInUtil.getDisplayContentReturnURL(contentId, courseId);
    }
    else if (return_type.equals("return_to_group_page"))
    {
       return getNicUrl("agroup");
    }

    return "";
  }

  /**
   * Applies cryptographic hash algorithm to a string.
   * Returns result as Base64 encoded String.
   *
   * @param digestAlgorithm cryptographic hash algorithm to apply to string
   * @param value string to apply algorithm
   * @return a base-64 encoded string representing the hash of value.
   * @throws java.security.NoSuchAlgorithmException if the requested algorithm is not available
   */
  public String applyCryptographicHash(String digestAlgorithm, String value) throws NoSuchAlgorithmException
  {
    // The value is hashed as UTF-8. The Basic Base64 encoder does not insert line breaks, so the
    // CR/LF removal below never changes the result.
    final byte[] utf8bytes = value.getBytes(StandardCharsets.UTF_8);
    final byte[] crypographicHash = MessageDigest.getInstance(digestAlgorithm).digest(utf8bytes);
    String result = Base64.getEncoder().encodeToString(crypographicHash);
    result = result.replace("\r", "");
    result = result.replace("\n", "");
    return result;
  }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                          DESCRIPTION FIELD                                  //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  private String cleanDescription(String rawDesc)
  {
    //it needs to be highlighted for viewing (so we'll put it into
    //a preformatted block), and must be scrubbed for HTML content,
    //so that the client HTML parser can render only the block
    return "<pre>" + rawDesc.replace("<", "&lt;") + "</pre>";
  }

  /**
   * Produces an "agent description" from the given text. This will also figure out
   * if the text is a tool proxy definition or not, and process the text
   * accordingly.
   *
   * @param text the text to process for the agent description
   * @return the agent description
   */
  public String getAgentDescription(String text)
  {
    ProxyToolDef def = ProxyToolInstaller.getInstance().parseDescription(text);
    if (def != null)
      text = def.getDescription();

    //due to the fact that this will be printed in html, sanitize the content
    return cleanDescription(text);
  }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                            PROXY LAUNCHING                                  //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  //Helper method for loading def by proxy-tool
  public ProxyToolDef loadDefFromTool(ProxyTool proxyTool)
  {
    WsServiceManager wsServiceManager = WsServiceManagerFactory.getInstance();
    Id wsClientId = proxyTool.getWsClientId();
    WsClient cl = wsServiceManager.getClientById(wsClientId);

    return ProxyToolInstaller.getInstance().parseDescription(cl.getDescription());
  }

  //Called to determine what the return type would be for a given navigation item.
  //Any family other than the known ones and "0" returns to the group page;
  //otherwise null is returned if no match is found.
  private String get_return_type_for_navitem(NavigationItem ni)
  {
    if (ni == null)
      return null;

    String family = ni.getFamily();
    String subgroup = ni.getSubGroup();

    if ("admin_main".equals(family))
    {
      if (NavigationItemSubgroup.AdminToolsAndUtilities.getSubgroup().equals(subgroup))
        return "returntosysadmin";
    }
    else if ("course_tools_area".equals(family))
    {
      if ("".equals(subgroup))
        return "returntocoursetools";
    }
    else if ("control_panel".equals(family))
    {
      if (NavigationItemSubgroup.CourseCpCourseTools.getSubgroup().equals(subgroup))
        return "returntocoursecontrolpanel";
    }
    else
    {
      // Any family other than "0" returns to the group page before the subgroup is checked.
      if (!"0".equals(family))
        return "return_to_group_page";
      if ("".equals(subgroup))
        return "returntomyinstitution";
      if (NavigationItemSubgroup.CourseCpCourseTools.getSubgroup().equals(subgroup))
        return "returntocoursecontrolpanel";
    }

    //UNSURE
    return null;
  }

  //Called to determine what the return type would be for a given content handler type.
  //Views return to the view folder list, create/modify/remove to the edit folder list;
  //any other type gives null.
  private String get_return_type_for_content_handler(String type)
  {

    // type must not be null, because a switch on a null String throws.
    switch(type)
    {
      case "view":
        return "return_to_view_folder_list";
      case "create":
      case "modify":
      case "remove":
        return "return_to_edit_folder_list";
      default:
        return null;
    }
  }


  /**
   * This constructs the appropriate proxy URI for the given link, such that it should
   * provide everything needed to invoke the ProxyLauncher servlet. The internal
   * format is as follows:
   * <pre>
   *   /webapps/blackboard/execute/proxyLauncher?ptId=ID&linkType=TYPE&contentHandler=CH[&extraArg1=X&extraArg2=Y&...]
   * </pre>
   * ...where ptId is the id of the ProxyTool (external string), linkType is the type string
   * of the proxy link to invoke, and the extra arguments (if any) are the query arguments of the path.
   *
   * @param def        the ProxyToolDef
   * @param type       the type of the proxy link
   * @param path       the full path from the ProxyLink element in the descriptor
   * @param ni         the navigation item (or null if being used for a content handler invocation)
   * @param ch         the content handler (or null if being used for a navitem invocation)
   * @param includeArgsInProxyLink   if true, keeps the query string in the proxy link url (otherwise removes).
   * @return the proxy uri, or null if the path is empty
   */
  public String getNavigationUri(ProxyToolDef def, String type, String path,
                                 NavigationItem ni, ContentHandler ch, boolean includeArgsInProxyLink)
  {
    if (path == null || path.trim().length() == 0)
      return null;

    //split the query off the path; it is passed on as servlet parameters
    int argOffset = path.indexOf("?");
    String args = "";
    String basePath;
    // Only the first "?" splits the path. For "view.jsp?a=1&b=2" the launcher URL gains "&a=1&b=2"
    // and the link URL is "view.jsp".
    if (argOffset != -1)
    {
      args = path.substring(argOffset + 1);
      basePath = path.substring(0, argOffset);
    }
    else
      basePath = path;

    //but, we can include the query in the proxylink url if requested
    if (includeArgsInProxyLink)
      basePath = path;

    //we need to register a link that is associated with this
    //plugin, which has the URL to the view.
    ProxyLink link = new ProxyLink();
    link.setLinkType(type);
    link.setProxyToolId(def.getPk1());
    link.setSubmitMethod(ProxyLink.SubmitMethodType.POST);
    link.setTargetLocation("_blank");
    link.setUrl(basePath);

    //We need to reset the content handler associated with this proxy link, since
    //it might contain a stale object (based on a previous registration)
    link.setContentHandlerId(null); //reset
    String chId = "";

    if (ni != null)
    {
      //generates a return type for the navigation item
      link.setReturnType(get_return_type_for_navitem(ni));
      chId = "0";
    }
    else if (ch != null)
    {
      //we'll provide the content handler id for last-minute href processing
      link.setPendingContentHandler(ch);

      //generates a return type for the content handler
      link.setReturnType(get_return_type_for_content_handler(type));

      // The placeholder is left in the URL and the pending handler is set on the link, so the real
      // content handler id can be put in once it is known.
      chId = "@X@ContentHandlerID@X@";
    }

    //insert the link
    def.addProxyNavigationLink(link);

    //Return the proper link for the servlet
    Id defID = def.getPk1();
    // Neither type nor args is URL-encoded here, so they must already be safe to use in a query
    // string.
    String url = "/webapps/blackboard/execute/proxyLauncher?ptId=" +
                 (defID == null ? "N/A" : defID.toExternalString()) +
                 "&linkType=" + type +
                 "&contentHandler=" + chId +
                 ((args == null || args.trim().length() == 0) ? "" : "&") + args;

    return url;
  }

  /**
   * Retrieves the bundle for a given proxy tool
   *
   * @param pt the proxy tool
   * @param currentLocale the current locale of the tool
   * @return the bundle, or null if no bundle path is set
   */
  public BbPropertyResourceBundle getProxyToolBundle(ProxyTool pt, BbLocale currentLocale) throws IOException
  {
    String bundlePath = pt.getBundle();

    if (bundlePath == null || bundlePath.trim().length() == 0)
      return null; //not set

    String trimmedPath = bundlePath.trim();

    boolean hasArgs = (trimmedPath.indexOf('?') != -1);

    //append locale information onto the current locale
    String url = pt.getBaseurl() + trimmedPath +
                 (hasArgs ? "&" : "?") + "locale=" + currentLocale.getLocale() +
                 "&ourguid=" + pt.getOurGuid();

    //generate and return the bundle
    BbPropertyResourceBundle resBundle = new BbPropertyResourceBundle();
    InputStream stream = null;
    try
    {
      URL u = new URL(url);
      stream = u.openStream();

      //populate the bundle
      resBundle.addBundle(stream);
      // The locale is cached only after the bundle loads. An IOException from the URL propagates
      // to the caller after the stream is closed.
      PTCacheHelper.addBbLocaleToCache(pt.getId(), currentLocale);

      return resBundle;
    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (Exception ex)
        {
          ;//nothing we can do
        }
      }
    }
  }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                            ROLES                                            //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  /**
   * Retrieves the LTI role for a given user/context/LTI Version (null == old LTI).
   *
   * This is just a convenience method for the generic call using the user
   * and membership of the current context.
   *
   * @param context the current context
   * @param ltiVersion the LTI Version for which to retrieve a role (null == old LTI)
   * @return the role
   *
   * @see #getLtiRole(User, CourseMembership, String)
   */
  public String getLtiRole(Context context, String ltiVersion)
  {
    return getLtiRole(context.getUser(), context.getCourseMembership(),ltiVersion);
  }

  /**
   * Retrieves the LTI role for a given user/context membership/LTI Version (null == old LTI).
   *
   * This provides a way to retrieve proxy roles for users whom are not
   * the same as the current user.
   *
   * This will attempt to return either LTI compliant 'system' level roles
   * or 'course' level roles, as appropriate. If the LTI version has no
   * matching roles, a legacy Learn role is returned.
   *
   * @param user the user
   * @param membership the user's membership in a class. If this is null,
   *                   then the "system" level role will be retrieved (rather
   *                   than course level)
   * @param ltiVersion the LTI Version for which to retrieve a role (null == old LTI)
   * @return the identified role (non-null)
   *
   * @see #getLtiRole(Context, String)
   */
  public String getLtiRole(User user, CourseMembership membership, String ltiVersion)
  {
    String myRole;

    //We look at a mismatch between the membership and the user to determine
    //if someone is using "institutional" privileges (observer or None).
    boolean isObserver = false; //assumed false
    boolean isMismatch = false; //assumed false

    if (membership != null)
    {
      //see if we are dealing with a mismatch..
      if (!membership.getUserId().equals(user.getId()))
      {
        //we have to determine if there is some "higher level"
        //role at play here
        isMismatch = true;

        if (ObserverUtil.isObserver(user))
          isObserver = true; //we are dealing with an observer
      }

      //a membership is present, so convert it to a role
      CourseMembership.Role role = membership.getRole();

      // The LTI version strings are matched by exact value and differ by branch. "1.3.0" and
      // "LTI-2p0" ignore case, while "LTI-1p0" is case sensitive. Any other value, including null,
      // takes the Learn "COURSE:" path.
      if("1.3.0".equalsIgnoreCase(ltiVersion)) {

        if (role == CourseMembership.Role.COURSE_BUILDER)
          myRole = LTI_ROLE_IMS_LIS_V2_CONTENT_DEVELOPER;//Content developer
        else if (role == CourseMembership.Role.GRADER)
          myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR; // Grader
        else if (role == CourseMembership.Role.GUEST)
          myRole = LTI_ROLE_IMS_LIS_V2_LEARNER; // Guest
        else if (role == CourseMembership.Role.INSTRUCTOR)
          myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR; // Instructor
        else if (role == CourseMembership.Role.STUDENT)
          myRole = LTI_ROLE_IMS_LIS_V2_LEARNER; // Student
        else if (role == CourseMembership.Role.TEACHING_ASSISTANT)
          myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR; // Teaching Assistant
        else {
          // Roles outside the core set are mapped by whether their database role acts as
          // instructor. Anything else becomes Learner.
          CourseRole dbRole = role.getDbRole();
          if (dbRole.isActAsInstructor())
            myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR; // Instructor like
          else
            myRole = LTI_ROLE_IMS_LIS_V2_LEARNER; // Student like
        }
      }
      else {
        if ("LTI-2p0".equalsIgnoreCase(ltiVersion)) {


          if (role == CourseMembership.Role.COURSE_BUILDER)
            myRole = LTI_ROLE_IMS_LIS_V2_CONTENT_DEVELOPER;//Content developer
          else if (role == CourseMembership.Role.GRADER)
            myRole = LTI_ROLE_IMS_LIS_V2_GRADER; // Grader
          else if (role == CourseMembership.Role.GUEST)
            myRole = LTI_ROLE_IMS_LIS_V2_GUEST; // Guest
          else if (role == CourseMembership.Role.INSTRUCTOR)
            myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR; // Instructor
          else if (role == CourseMembership.Role.STUDENT)
            myRole = LTI_ROLE_IMS_LIS_V2_LEARNER; // Student
          else if (role == CourseMembership.Role.TEACHING_ASSISTANT)
            myRole = LTI_ROLE_IMS_LIS_V2_ASSISTANT; // Teaching Assistant
          else {
            // If it's not one of the core roles, attempt to determine the likelihood
            // of the role. Defaults to Student-like role.
            CourseRole dbRole = role.getDbRole();
            if (dbRole.isActAsInstructor())
              myRole = LTI_ROLE_IMS_LIS_V2_INSTRUCTOR; // Instructor like
            else
              myRole = LTI_ROLE_IMS_LIS_V2_LEARNER; // Student like
          }
        }
        else {
              // Legacy LTI
              if ("LTI-1p0".equals(ltiVersion))
              {


                if (role == CourseMembership.Role.COURSE_BUILDER)
                  myRole = URN_LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER; //Content developer
                else if (role == CourseMembership.Role.GRADER)
                  myRole = URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER;
                else if (role == CourseMembership.Role.GUEST)
                  myRole = URN_LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER;
                else if (role == CourseMembership.Role.INSTRUCTOR)
                  myRole = URN_LTI_ROLE_IMS_LIS_INSTRUCTOR;
                else if (role == CourseMembership.Role.STUDENT)
                  myRole = URN_LTI_ROLE_IMS_LIS_LEARNER;
                else if (role == CourseMembership.Role.TEACHING_ASSISTANT)
                  myRole = URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT;
                else
                {
                  // if it's not one of the core roles, attempt to determine the likelihood
                  // of the role.  Defaults to Student-like role.
                  CourseRole dbRole = role.getDbRole();
                  if (dbRole.isActAsInstructor())
                    myRole = URN_LTI_ROLE_IMS_LIS_INSTRUCTOR; //Instructor-like
                  else
                    myRole = URN_LTI_ROLE_IMS_LIS_LEARNER; //Student-like
                }

                // The institution role overrides the course role whenever the membership belongs
                // to another user. An observer viewing a student's membership gets Observer, and
                // anyone else gets instrole None.
                if (isMismatch) //we need an institution role
                {
                  //we are dealing with observer or institution/none
                  if (isObserver)
                    myRole = URN_LTI_INSTROLE_IMS_LIS_OBSERVER;
                  else
                    myRole = URN_LTI_INSTROLE_IMS_LIS_NONE;
                }
              }
              else if (isMismatch)
              {
                  //non-LTI tools still get an institution role when the membership is not the user's own
                  if (isObserver)
                  {
                    myRole = URN_LTI_INSTROLE_IMS_LIS_OBSERVER;
                  }
                  else
                  {
                    myRole = URN_LTI_INSTROLE_IMS_LIS_NONE;
                  }
              }
              else
                myRole = LEARN_NON_LTI_COURSE_ROLE_PREFIX + role.toFieldName();
        }
      }
    }
    else
    {
      //no membership, so we look at the system-level role
      if (SecurityUtil.userHasEntitlement(user, null,
          new Entitlement("system.administration.top.VIEW")))
      {
        if ("LTI-1p0".equals(ltiVersion))
          myRole = URN_LTI_SYSROLE_IMS_LIS_ADMINISTRATOR;
        else if ("1.3.0".equals(ltiVersion))
          myRole = "http://purl.imsglobal.org/vocab/lis/v2/membership#Administrator";
        else
          myRole = LEARN_NON_LTI_SYSTEM_ADMIN_ROLE;
      }
      else
      {
        if ("LTI-1p0".equals(ltiVersion))
          myRole = URN_LTI_SYSROLE_IMS_LIS_NONE;
        else if ("1.3.0".equals(ltiVersion))
          myRole = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#None";
        else
          myRole = LEARN_NON_LTI_SYSTEM_NONE_ROLE;
      }
    }
    return myRole;
  }

  /**
   * Retrieves the Blackboard role for the given context. If the context has
   * a course membership, its role field name is returned; otherwise the
   * LTI role for the given LTI Version (null == old LTI) is returned.
   *
   * @param context the context
   * @param ltiVersion the LTI Version for which to retrieve a role (null == old LTI)
   * @return the identified role (non-null)
   *
   */
  public String getBbRole(Context context, String ltiVersion)
  {
    String myRole = null;
    CourseMembership membership = null;
    if ( context != null )
    {
      membership = context.getCourseMembership();
    }

    if (membership != null)
    {
        //a membership is present, so convert it to a role
        CourseMembership.Role role = membership.getRole();
        myRole = role.toFieldName();
    }
    // getBbRole falls back to getLtiRole only when there is no membership. If context is null,
    // getLtiRole then dereferences it.
    if ( myRole != null )
    {
      return myRole;
    }

    return getLtiRole(context, ltiVersion);
  }

  //Translate the pseudo-role as defined by LTI Mapping into a valid LTI role
  public String getLTIContextRole(String role)
  {
    // Values already in URN or URI form, and empty ones, pass through unchanged, so this method
    // can be applied more than once. An unknown short name is also returned as is.
    if(StringUtil.isEmpty(role) || role.startsWith("urn:") || role.startsWith("http://")) {
      return role;
    }
    switch(role){
      case LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT:
        return URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT;

      case LTI_ROLE_IMS_LIS_LEARNER:
        return URN_LTI_ROLE_IMS_LIS_LEARNER;

      case LTI_ROLE_IMS_LIS_INSTRUCTOR:
        return URN_LTI_ROLE_IMS_LIS_INSTRUCTOR;

      case LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER:
        return URN_LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER;

      case LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER:
        return URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER;

      case LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER:
        return URN_LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER;

      default:
        return role;

    }
  }

  //Translate the LTI role into the appropriate CourseMembership Role
  public CourseMembership.Role getBbRoleFromLTIRole(String ltiRole){

    // ltiRole must not be null, because a switch on a null String throws. Only LTI 1.0 URN roles
    // map to a Blackboard role. v2 URIs and short names give null.
    switch(ltiRole){

      case URN_LTI_ROLE_IMS_LIS_CONTENT_DEVELOPER:
        return CourseMembership.Role.COURSE_BUILDER;

      case URN_LTI_ROLE_IMS_LIS_INSTRUCTOR:
        return CourseMembership.Role.INSTRUCTOR;

      case URN_LTI_ROLE_IMS_LIS_LEARNER:
        return CourseMembership.Role.STUDENT;

      case URN_LTI_ROLE_IMS_LIS_LEARNER_GUEST_LEARNER:
        return CourseMembership.Role.GUEST;

      case URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT:
        return CourseMembership.Role.TEACHING_ASSISTANT;

      case URN_LTI_ROLE_IMS_LIS_TEACHING_ASSISTANT_GRADER:
        return CourseMembership.Role.GRADER;

      default:
        return null;
    }
  }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                            DEFERRED EVENTS                                  //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns true only if the given proxy tool is active and available.
   *
   * @param proxyTool the proxy tool
   * @return true if the tool is available
   */
  public boolean proxyToolAvailable(ProxyTool proxyTool)
  {
    return proxyTool.getActiveInd() && proxyTool.getAvailableInd();
  }

  /**
   * Send the course-deleted event to the proxy tool server
   *
   * @param proxyTool proxy tool to send the ajax notify to
   * @param courseId original course id
   * @return true if the SimpleResponse was successful
   */
  public boolean sendCourseDeleted(ProxyTool proxyTool, String courseId)
  {
    if (proxyTool == null)
      return true;

    // Course-deleted, course-exported, group-exported and content-exported events are not
    // deferred: an unavailable tool simply never receives them.
    if (!proxyToolAvailable(proxyTool))
      return true;

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-deleted", null);
    if (link != null)
    {
      HashMap<String, String> args = new HashMap<>();
      args.put("course_id", courseId);

      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }

    return true;
  }

  private boolean deferSendCourseCopied(ProxyTool proxyTool, Id originalCourseId, Id newCourseId, boolean exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
      if (cl != null)
      {
        String vendorId = cl.getVendorId();
        String programId = cl.getProgramId();

        DeferredEvent de = new DeferredEvent();
        de.contentId = null;
        de.courseId = null;
        de.deferArgs = buildCourseCopiedArgs(originalCourseId, newCourseId, exact);
        de.deferLinkType = "course-copied";
        de.contentHandlerHandle = null;

        return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
      }
      return true;
  }

  /**
   * Send the course-copied event to the proxy tool server
   *
   * @param strPtId                string version of proxyTool Id
   * @param originalCourseId       original course id
   * @param newCourseId            new course id
   * @param exact                  if the content was copied as exact or shallow type
   * @return true if the SimpleResponse was successful
   */
  public boolean sendCourseCopied(String strPtId, Id originalCourseId, Id newCourseId, boolean exact)
  {
    try
    {
      ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
      Id ptId = Id.generateId(ProxyTool.DATA_TYPE, strPtId);
      ProxyTool proxyTool = ptManager.loadToolById(ptId);

      if (proxyTool == null)
        return true;  //nothing we can do here

      // An inactive or unavailable tool has the event stored for later. The result is the save
      // result, not a send result.
      if (!proxyToolAvailable(proxyTool))  //defer instead of sending if it's not available
        return deferSendCourseCopied(proxyTool, originalCourseId, newCourseId, exact);

      ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-copied", null);
      if (link == null)
        return true;  //nothing we can do here

      HashMap<String, String> args = buildCourseCopiedArgs(originalCourseId,newCourseId, exact);

      SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link.getUrl(), args, null, null, true, link.getLinkType());
      if (res != SimpleRequestResult.SUCCESS)
      {
        LOG.logError("Failed to send course copy for Tool:" + ptId.toExternalString() +
                     " at " + proxyTool.getBaseurl() + " for " + proxyTool.getOurGuid() +
                     ", Original Course Id: " + originalCourseId.toExternalString() +
                     ", New Course Id:" + newCourseId.toExternalString());
        //defer on communication errors so that the event won't be lost
        if (res == SimpleRequestResult.OTHER_ERROR)
          deferSendCourseCopied(proxyTool, originalCourseId, newCourseId, exact);
      }
      return (res == SimpleRequestResult.SUCCESS);
    }
    catch(Exception e)
    {
      LOG.logError("Failed during send course copied", e);
    }

    // Any exception, such as a bad strPtId, is logged and reported as true. Callers cannot tell it
    // apart from "nothing to send".
    return true;
  }


  private HashMap<String, String> buildCourseCopiedArgs(Id originalCourseId, Id newCourseId, boolean exact)
  {
    String copyType = getCopyType(exact);
    HashMap<String, String> args = new HashMap<>();
    args.put("type", copyType);
    args.put("oldCourseId", originalCourseId.toExternalString());
    args.put("newCourseId", newCourseId.toExternalString());
    return args;
  }

  private String getCopyType(boolean exact)
  {
    String copyType;
    if(exact)
    {
      copyType = "exact";
    } else {
      copyType = "shallow";
    }
    return copyType;
  }

   /**
   * Send the course-exported event to the proxy tool server
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param course_id              course id
   * @param backup_id              backup the course was exported to
   * @param exact                  if the content was copied as exact or shallow type
   * @return true if the SimpleResponse was successful
   */
  public boolean sendCourseExported(ProxyTool proxyTool, Id course_id, String backup_id, boolean exact)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return true;

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-exported", null);
    if (link != null)
    {
      HashMap<String,String> args = buildCourseImportedArgs(course_id, backup_id, exact);
      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }

    return true;
  }

  private boolean deferSendCourseImported(ProxyTool proxyTool, Id course_id, String backup_id, boolean exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if ( cl != null )
    {
      return deferSendCourseImported(cl.getVendorId(), cl.getProgramId(), course_id, backup_id, exact, proxyTool);
    }
    return true;
  }

  /**
   * Defers the course-imported event for the proxy tool server
   *
   * @param vendorId               vendor id of the wsClient
   * @param programId              program id of the wsClient
   * @param course_id              course id
   * @param backup_id              backup the course was imported from
   * @param exact                  if the content was copied as exact or shallow type
   * @param proxyTool              proxy tool the event is for
   * @return true if the event was saved
   */
  public boolean deferSendCourseImported(String vendorId, String programId, Id course_id, String backup_id, boolean exact,
                                         ProxyTool proxyTool)
  {
    DeferredEvent de = new DeferredEvent();
    de.contentId = null;
    de.courseId = course_id.toExternalString();
    de.deferArgs = buildCourseImportedArgs(course_id,backup_id, exact);
    de.deferLinkType = "course-imported";

    return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
  }

  /**
   * Send the course-imported event to the proxy tool server
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param course_id              course id
   * @param backup_id              backup the course was imported from
   * @param exact                  if the content was copied as exact or shallow type
   * @return true if the SimpleResponse was successful
   */
  public boolean sendCourseImported(ProxyTool proxyTool, Id course_id, String backup_id, boolean exact)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return deferSendCourseImported(proxyTool, course_id, backup_id, exact);

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "course-imported", null);
    if (link != null)
    {
      HashMap<String,String> args = buildCourseImportedArgs(course_id, backup_id, exact);

      SimpleRequestResult result = sendSimpleRequestEx(proxyTool, link.getUrl(), args, course_id, null, true, link.getLinkType());
      if (result == SimpleRequestResult.SUCCESS)
        return true;
      if (result == SimpleRequestResult.FAILURE)
        return false;

      //if we encounter a hard failure, just defer so that it won't be lost
      deferSendCourseImported(proxyTool, course_id, backup_id, exact);
      return false;
    }

    return true;
  }

  private HashMap<String,String> buildCourseImportedArgs(Id course_id, String backup_id, boolean exact)
  {
    HashMap<String,String> args = new HashMap<>();
    String copyType = getCopyType(exact);
    args.put("type", copyType);
    args.put("backup_id", backup_id);
    args.put("course_id", course_id.toExternalString());
    return args;
  }

  /**
   * Send the group-exported event to the proxy tool server
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param course_id              course id
   * @param group_id               group id in the backup file
   * @param backup_id              backup the group was exported to
   * @param exact                  if the content was copied as exact or shallow type
   * @return true if the SimpleResponse was successful
   */
  public boolean sendGroupExported(ProxyTool proxyTool, String course_id, Id group_id, String backup_id, boolean exact)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return true;

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "group-exported", null);
    if (link != null)
    {
      HashMap<String,String> args = new HashMap<>();
      String copyType = getCopyType(exact);
      args.put("type", copyType);
      args.put("backup_id", backup_id);
      args.put("course_id", course_id);
      args.put("group_id", group_id.toExternalString());

      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }

    return true;
  }

  private boolean deferSendGroupImported(ProxyTool proxyTool, Id course_id, String backup_id, boolean exact, Id oldGroupId, Id newGroupId)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if ( cl != null )
    {
      return deferSendGroupImported(cl.getVendorId(), cl.getProgramId(), course_id, backup_id, exact, oldGroupId, newGroupId, proxyTool);
    }
    return true;
  }

  /**
   * Defers the group-imported event for the proxy tool server
   *
   * @param vendorId               vendor id of the wsClient
   * @param programId              program id of the wsClient
   * @param course_id              course id
   * @param backup_id              backup the group was imported from
   * @param exact                  if the content was copied as exact or shallow type
   * @param oldGroupId             group id in the backup file
   * @param newGroupId             group id in the course
   * @param proxyTool              proxy tool the event is for
   * @return true if the event was saved
   */
  public boolean deferSendGroupImported(String vendorId, String programId,
                                        Id course_id, String backup_id, boolean exact,
                                        Id oldGroupId, Id newGroupId, ProxyTool proxyTool)
  {
    DeferredEvent de = new DeferredEvent();
    de.contentId = null;
    de.courseId = course_id.toExternalString();
    de.deferArgs = buildGroupImportedArgs(course_id, backup_id, exact, oldGroupId, newGroupId);
    de.deferLinkType = "group-imported";

    return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
  }

  /**
   * Send the group-imported event to the proxy tool server
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param course_id              course id
   * @param backup_id              backup the group was imported from
   * @param exact                  if the content was copied as exact or shallow type
   * @param oldGroupId             group id in the backup file
   * @param newGroupId             group id in the course
   * @return true if the SimpleResponse was successful
   */
  public boolean sendGroupImported(ProxyTool proxyTool, Id course_id, String backup_id, boolean exact, Id oldGroupId, Id newGroupId)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return deferSendGroupImported(proxyTool, course_id, backup_id, exact, oldGroupId, newGroupId);

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "group-imported", null);
    if (link != null)
    {
      HashMap<String, String> args = buildGroupImportedArgs(course_id, backup_id, exact, oldGroupId, newGroupId);

      SimpleRequestResult result = sendSimpleRequestEx(proxyTool, link.getUrl(), args, course_id, null, true, link.getLinkType());
      if (result == SimpleRequestResult.SUCCESS)
        return true;
      if (result == SimpleRequestResult.FAILURE)
        return false;

      //if we encounter a hard failure, just defer so that it won't be lost
      deferSendGroupImported(proxyTool, course_id, backup_id, exact, oldGroupId, newGroupId);
      return false;

    }

    return true;
  }

  private HashMap<String,String> buildGroupImportedArgs(Id course_id, String backup_id, boolean exact, Id oldGroupId, Id newGroupId)
  {
    HashMap<String, String> args = buildCourseImportedArgs(course_id, backup_id, exact);
    args.put("old_group_id", oldGroupId.toExternalString());
    args.put("new_group_id", newGroupId.toExternalString());
    return args;
  }

  /**
   * Send the content-copied event to the proxy tool server for the given handler ID
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param contentHandlerHandle   content handler handle
   * @param contentHandlerId       content handler id
   * @param originalContentId      original content id
   * @param originalCourseId       original course id
   * @param newContentId           new/copied content id
   * @param newCourseId            new/copied course id
   * @param externalContentId      external content id (may be null)
   * @return true if the SimpleResponse was successful
   */
  public boolean sendContentCopied(ProxyTool proxyTool, String contentHandlerHandle,
                                   Id contentHandlerId, Id originalContentId, Id originalCourseId,
                                   Id newContentId, Id newCourseId, String externalContentId)
  {
    if (proxyTool == null)
      return true;

    // There is no availability check before loading the link; sendContentCopiedEx checks
    // availability and defers.
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-copied", contentHandlerId);
    if (link != null)
      return sendContentCopiedEx(proxyTool, contentHandlerHandle, originalContentId, originalCourseId, newContentId, newCourseId, link.getUrl(), externalContentId, false);

    return true;
  }

  private boolean deferSendContentCopied(ProxyTool proxyTool, String contentHandlerHandle,
                                   Id originalContentId, Id originalCourseId,
                                   Id newContentId, Id newCourseId, String externalId, boolean force_exact)
   {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      String vendorId = cl.getVendorId();
      String programId = cl.getProgramId();

      DeferredEvent de = new DeferredEvent();
      de.contentId = null;
      de.courseId = null;
      de.deferArgs = buildContentCopiedArgs(originalContentId, originalCourseId, newContentId, newCourseId, externalId, force_exact);
      de.deferLinkType = "content-copied";
      de.contentHandlerHandle = contentHandlerHandle;

      return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
    }

    return true;
  }

  /**
   * Sends a content-copied event to a specified web service for a proxy tool.
   *
   * @param proxyTool the proxy tool to send the ajax notify to
   * @param contentHandlerHandle the content handler handle
   * @param originalContentId the original content id
   * @param originalCourseId the original course id
   * @param newContentId the new/copied content id
   * @param newCourseId the new/copied course id
   * @param link_url the link to request the ajax from
   * @param externalId the external content id (loaded from the original content if null)
   * @param force_exact set to true to cause a 'shallow' call to be sent as an 'exact' call.
   * @return true if the request was sent
   */
  public boolean sendContentCopiedEx(ProxyTool proxyTool, String contentHandlerHandle,
                                     Id originalContentId, Id originalCourseId,
                                     Id newContentId, Id newCourseId,
                                     String link_url, String externalId, boolean force_exact)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return deferSendContentCopied(proxyTool, contentHandlerHandle, originalContentId, originalCourseId, newContentId, newCourseId, externalId, force_exact);

    HashMap<String, String> args = buildContentCopiedArgs(originalContentId, originalCourseId, newContentId, newCourseId, externalId, force_exact);

    SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link_url, args, null, null, true, "content-copied");
    if (res != SimpleRequestResult.SUCCESS)
    {
      LOG.logError("Failed to send content-copied copy for Tool:" + proxyTool.getId().toExternalString() +
          " at " + proxyTool.getBaseurl() + " for " + proxyTool.getOurGuid() +
          ", Original Course Id: " + originalCourseId.toExternalString() +
          ", OrigContent:" + originalContentId.toExternalString() +
          ", New Course Id:" + newCourseId.toExternalString());
      //defer on communication errors so that the event won't be lost
      if (res == SimpleRequestResult.OTHER_ERROR)
      {
        deferSendContentCopied(proxyTool, contentHandlerHandle, originalContentId, originalCourseId, newContentId, newCourseId, externalId, force_exact);
        return false;
      }
    }

    return (res == SimpleRequestResult.SUCCESS);
  }

  private HashMap<String, String> buildContentCopiedArgs(Id originalContentId, Id originalCourseId,
                                                         Id newContentId, Id newCourseId, String externalId,
                                                         boolean force_exact)
  {
    HashMap<String, String> args = buildGroupCopiedArgs(originalContentId, originalCourseId, newContentId, newCourseId, force_exact);
    externalId = extractExternalIdIfRequired(originalContentId, externalId);
    // When the id cannot be found, external_content_id is put with a null value.
    // buildContentDeletedArgs, by contrast, omits the key.
    args.put("external_content_id", externalId);

    return args;
  }

  private String extractExternalIdIfRequired(Id originalContentId, String externalId)
  {
    if(externalId == null)
    {
      //we have no external id to go on.  Try to load it
      //from the body of the original content object.
      try
      {
        ContentDbLoader loader = ContentDbLoader.Default.getInstance();
        // If the content does not exist, c is null and c.getBody() throws, which lands in the
        // catch below.
        Content c = loader.loadById(originalContentId);

        FormattedText ft = c.getBody();
        if(ft != null)
        {
          ContentBodyTextHelper cbth = new ContentBodyTextHelper(ft.getText());
          externalId = cbth.getExtId();
        }
      }
      catch (Exception e)
      {
        LOG.logError("Failed to load original content " + originalContentId.toExternalString() +
            " to get the external id");
      }
    }
    return externalId;
  }

  private boolean deferSendGroupCopied(ProxyTool proxyTool, Id originalGroupId, Id originalCourseId,
                                     Id newGroupId, Id newCourseId, boolean force_exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      String vendorId = cl.getVendorId();
      String programId = cl.getProgramId();

      DeferredEvent de = new DeferredEvent();
      de.contentId = null;
      de.courseId = null;
      de.deferArgs = buildGroupCopiedArgs(originalGroupId,originalCourseId,newGroupId,newCourseId, force_exact);
      de.deferLinkType = "group-copied";
      de.contentHandlerHandle = null;

      return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
    }
    return true;
  }

  /**
   * Send the group-copied event to the proxy tool server
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param originalGroupId        original group id
   * @param originalCourseId       original course id
   * @param newGroupId             new/copied group id
   * @param newCourseId            new/copied course id
   * @param link_url               the link to request the ajax from
   * @param force_exact            set to true to send a 'shallow' copy as 'exact'
   * @return true if the SimpleResponse was successful
   */
  public boolean sendGroupCopiedEx(ProxyTool proxyTool, Id originalGroupId, Id originalCourseId, Id newGroupId,
                                   Id newCourseId, String link_url, boolean force_exact)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return deferSendGroupCopied(proxyTool, originalGroupId, originalCourseId, newGroupId, newCourseId, force_exact);

    HashMap<String, String> args = buildGroupCopiedArgs(originalGroupId, originalCourseId, newGroupId, newCourseId, force_exact);

    SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link_url, args, null, null, true, "group-copied");
    if (res != SimpleRequestResult.SUCCESS)
    {
      LOG.logError("Failed to send group copy for Tool:" + proxyTool.getId().toExternalString() +
          " at " + proxyTool.getBaseurl() + " for " + proxyTool.getOurGuid() +
          ", Original Course Id: " + originalCourseId.toExternalString() +
          ", Original Group:" + originalGroupId.toExternalString() +
          ", New Course Id:" + newCourseId.toExternalString());
      //defer on communication errors so that the event won't be lost
      if (res == SimpleRequestResult.OTHER_ERROR)
      {
        deferSendGroupCopied(proxyTool, originalGroupId, originalCourseId, newGroupId, newCourseId, force_exact);
        return false;
      }
    }

    return (res == SimpleRequestResult.SUCCESS);
  }

  private HashMap<String, String> buildGroupCopiedArgs(Id originalGroupId, Id originalCourseId,
                                                         Id newGroupId, Id newCourseId, boolean force_exact)
  {
    final String copyType;
    // A copy inside the same course is always "exact". A cross-course copy is "shallow" unless
    // force_exact is set. For example, course A to course B without force_exact gives
    // type=shallow.
    if (!force_exact && !originalCourseId.equals(newCourseId))
      copyType = "shallow";
    else
      copyType = "exact";

    HashMap<String, String> args = new HashMap<>();
    args.put("type", copyType);
    args.put("oldId", originalGroupId.toExternalString());
    args.put("newId", newGroupId.toExternalString());
    args.put("oldCourseId", originalCourseId.toExternalString());
    args.put("newCourseId", newCourseId.toExternalString());
    return args;
  }

  private boolean deferSendContentDeleted(ProxyTool proxyTool, String contentHandlerHandle,
                                   Id originalContentId, Id originalCourseId,
                                   String externalContentId)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if (cl != null)
    {
      String vendorId = cl.getVendorId();
      String programId = cl.getProgramId();

      DeferredEvent de = new DeferredEvent();
      de.contentId = null;
      de.courseId = null;
      de.deferArgs = buildContentDeletedArgs(originalContentId, originalCourseId, externalContentId);
      de.deferLinkType = "content-deleted";
      de.contentHandlerHandle = contentHandlerHandle;

      return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
    }

    return true;
  }

  /***
   * Sends a content-deleted notification to a given proxy tool for a given content handler.
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param contentHandlerHandle   Content Handler handle
   * @param contentHandlerId       Content Handler Id
   * @param originalContentId      original content id
   * @param originalCourseId       original course id
   * @param externalContentId      external content id (may be null)
   *
   * @return true if the request was sent
   */
  public boolean sendContentDeleted(ProxyTool proxyTool, String contentHandlerHandle,
                                    Id contentHandlerId, Id originalContentId, Id originalCourseId,
                                    String externalContentId)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return deferSendContentDeleted(proxyTool, contentHandlerHandle, originalContentId, originalCourseId, externalContentId);

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-deleted", contentHandlerId);
    if (link != null)
    {
      HashMap<String, String> args = buildContentDeletedArgs(originalContentId, originalCourseId, externalContentId);

      SimpleRequestResult res = sendSimpleRequestEx(proxyTool, link.getUrl(), args, null, null, true, link.getLinkType());
      if (res != SimpleRequestResult.SUCCESS)
      {
        LOG.logError("Failed to send content-deleted for Tool:" + proxyTool.getId().toExternalString() +
            " at " + proxyTool.getBaseurl() + " for " + proxyTool.getOurGuid() +
            ", Original Course Id: " + originalCourseId.toExternalString() +
            ", OrigContent:" + originalContentId.toExternalString());
        //defer on communication errors so that the event won't be lost
        if (res == SimpleRequestResult.OTHER_ERROR)
        {
          deferSendContentDeleted(proxyTool, contentHandlerHandle, originalContentId, originalCourseId, externalContentId);
          return false;
        }
      }
      return (res == SimpleRequestResult.SUCCESS);
    }
    return true;
  }

  private HashMap<String, String> buildContentDeletedArgs(Id originalContentId, Id originalCourseId,
                                                         String externalContentId)
  {
    HashMap<String, String> args = new HashMap<>();
    if(externalContentId != null)
      args.put("external_content_id", externalContentId);
    args.put("content_id", originalContentId.toExternalString());
    args.put("course_id", originalCourseId.toExternalString());

    return args;
  }

  /**
   * Send the content-exported event to the proxy tool server
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param contentHandlerId       content handler id for the content being exported
   * @param course_id              course id
   * @param content_id             content id to export
   * @param backup_id              backup the content was exported to
   * @param exact                  if the content was copied as exact or shallow type
   * @return true if the SimpleResponse was successful
   */
  public boolean sendContentExported(ProxyTool proxyTool, Id contentHandlerId,
					   Id course_id, Id content_id,
                                           String backup_id, boolean exact)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return true;

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-exported", contentHandlerId);
    if (link != null)
    {
      HashMap<String,String> args = buildContentExportedImportedArgs(course_id, content_id, backup_id, exact);

      return sendSimpleRequest(proxyTool, link.getUrl(), args, null, null, link.getLinkType());
    }

    return true;
  }

/**
   * Defers the content-imported event for the proxy tool server
   *
   * @param vendorId               vendor id of the wsClient
   * @param programId              program id of the wsClient
   * @param contentHandlerHandle   handle of the content handler for the content
   * @param course_id              course id
   * @param content_id             imported content id
   * @param backup_id              backup the content was imported from
   * @param exact                  if the content was copied as exact or shallow type
   * @param proxyTool              proxy tool the event is for
   * @return true if the event was saved
   */
  public boolean deferSendContentImported(String vendorId, String programId, String contentHandlerHandle,
                                        Id course_id, Id content_id, String backup_id, boolean exact,
                                        ProxyTool proxyTool)
  {
    DeferredEvent de = new DeferredEvent();
    de.contentId = content_id.toExternalString();
    de.courseId = course_id.toExternalString();
    de.deferArgs = buildContentExportedImportedArgs(course_id, content_id, backup_id, exact);
    de.deferLinkType = "content-imported";
    de.contentHandlerHandle = contentHandlerHandle;

    return DeferredEventDAO.getInstance().saveDeferredEvent(vendorId, programId, de, proxyTool);
  }

  private boolean deferSendContentImported(ProxyTool proxyTool, String contentHandlerHandle,
                                           Id course_id, Id content_id, String backup_id, boolean exact)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
    if ( cl != null )
    {
      return deferSendContentImported(cl.getVendorId(), cl.getProgramId(), contentHandlerHandle, course_id,
          content_id, backup_id, exact, proxyTool);
    }

    return true;
  }

  /**
   * Send the content-imported event to the proxy tool server
   *
   * @param proxyTool              proxy tool to send the ajax notify to
   * @param contentHandlerHandle   handle of the content handler for the content
   * @param contentHandlerId       content handler id for the content being imported
   * @param course_id              course id
   * @param content_id             imported content id
   * @param backup_id              backup the content was imported from
   * @param exact                  if the content was copied as exact or shallow type
   * @return true if the SimpleResponse was successful
   */
  public boolean sendContentImported(ProxyTool proxyTool, String contentHandlerHandle,
                                     Id contentHandlerId, Id course_id, Id content_id, String backup_id, boolean exact)
  {
    if (proxyTool == null)
      return true;

    if (!proxyToolAvailable(proxyTool))
      return deferSendContentImported(proxyTool, contentHandlerHandle, course_id, content_id, backup_id, exact);

    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();

    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "content-imported", contentHandlerId);
    if (link != null)
    {
      HashMap<String,String> args = buildContentExportedImportedArgs(course_id, content_id, backup_id, exact);

      SimpleRequestResult result = sendSimpleRequestEx(proxyTool, link.getUrl(), args, course_id, content_id, true, link.getLinkType());
      if (result == SimpleRequestResult.SUCCESS)
        return true;
      if (result == SimpleRequestResult.FAILURE)
        return false;

      //if we encounter a hard failure, just defer so that it won't be lost
      deferSendContentImported(proxyTool, contentHandlerHandle, course_id, content_id, backup_id, exact);
      return false;
    }

    return true;
  }

  private HashMap<String,String> buildContentExportedImportedArgs(Id course_id, Id content_id, String backup_id, boolean exact)
  {
    String copyType = getCopyType(exact);
    HashMap<String,String> args = new HashMap<>();
    args.put("type", copyType);
    args.put("content_id", content_id.toExternalString());
    args.put("course_id", course_id.toExternalString());
    args.put("backup_id", backup_id);
    return args;
  }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                          AJAX/HTML REQUESTS                                 //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  public enum SimpleRequestResult
  {
    SUCCESS, FAILURE, OTHER_ERROR
  }

  public boolean sendSimpleRequest(ProxyTool tool, String url, HashMap<String, String> extraArgs, Id courseIdOverride, Id contentIdOverride, String linkType)
  {
    SimpleRequestResult result = sendSimpleRequestEx(tool, url, extraArgs, courseIdOverride, contentIdOverride, true, linkType);
    return (result == SimpleRequestResult.SUCCESS);
  }

  private SimpleRequestResult sendSimpleRequestEx(ProxyTool tool, String url, HashMap<String, String> extraArgs, Id courseIdOverride, Id contentIdOverride, boolean handlingNormalEvents, String linkType)
  {

    try
    {
      boolean res = sendSimpleRequestImpl(tool, url, extraArgs, courseIdOverride, contentIdOverride, handlingNormalEvents, linkType);
      if (res)
        return SimpleRequestResult.SUCCESS;
      return SimpleRequestResult.FAILURE;
    }
    catch (Exception e)
    {
      LOG.logDebug("Failed during send simple response to proxy tool server", e);

      //communication problems are reported separately so that callers can defer the event
      return SimpleRequestResult.OTHER_ERROR;
    }
  }

  private static int proxyServerSocketTimeout = 0;

  private int getProxyServerSocketTimeout()
  {
    // The timeout is cached in a static field and read once, with no synchronization. A racing
    // first read only repeats the same lookup. Zero means "not read yet", and the clamp below
    // means it never stays 0 after the first read.
    if (proxyServerSocketTimeout == 0)
    {
      final String pssTimeout = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.proxy.server.socket.timeout", "120000");

      try
      {
        proxyServerSocketTimeout = Integer.parseInt(pssTimeout);
      }
      catch (Exception e)
      {
        //default at 2 minutes if a bad value
        proxyServerSocketTimeout = 120000;
      }

      // The timeout has a floor of 1000 ms: a configured value of 0 or 500 becomes 1000, and an
      // unparsable value becomes 120000 (2 minutes).
      if (proxyServerSocketTimeout < 1000)
        proxyServerSocketTimeout = 1000;
    }

    return proxyServerSocketTimeout;
  }

  private boolean sendSimpleRequestImpl(ProxyTool tool, String linkUrl, HashMap<String, String> extraArgs, Id courseIdOverride, Id contentIdOverride, boolean handlingNormalEvents, String linkType) throws Exception
  {

    WsClient ws = WebserviceConfiguration.getWsClient(tool.getWsClientId());

    String vendorId = ws.getVendorId();
    String programId = ws.getProgramId();

    //for normal events, send any pending (deferred) events first
    if (handlingNormalEvents)
    {
      // Deferred events are sent before the current event, so the tool receives events in the
      // order they happened. If the backlog cannot be sent, this throws, and the caller sees
      // OTHER_ERROR and defers the current event behind them.
      if (tool.getPendingEventsInd())
      {
        //if we cannot send pending events, fail this request as a communication error
        if (!sendDeferredEvents(vendorId, programId))
        {
          // This exception is caught by sendSimpleRequestEx, which maps it to OTHER_ERROR. That
          // mapping is what makes callers defer rather than drop the event.
          throw new Exception("Failed to send deferred events to " + vendorId + ":" + programId);
        }
      }
    }

    String url = linkUrl;
    String urlArgs = null;
    int argIndex = url.indexOf('?');
    if (argIndex != -1)
    {
      urlArgs = url.substring(argIndex + 1);
      url = url.substring(0, argIndex);
    }

    String serverToServerUrl = tool.getServerToServerBaseurl();
    String httpsUrl = tool.getSslBaseurl();
    String httpUrl = tool.getBaseurl();
    String ourguid = tool.getOurGuid();
    String attemptedUrl = "";

    PostMethod postRequest = null;
    try
    {
      Context context = ContextManagerFactory.getInstance().getContext();
      HttpClient hc = new HttpClient();
      String baseUrl;
      // The base URL is chosen in this order: server-to-server, then the SSL base URL, then the
      // plain base URL. usedServerToServer records whether the first choice was taken, so the
      // handshake retry below happens only in that case.
      boolean usedServerToServer = true;
      baseUrl = serverToServerUrl;
      if (StringUtil.isEmpty(baseUrl))
      {
        usedServerToServer = false;
        baseUrl = httpsUrl;
      }
      if (StringUtil.isEmpty(baseUrl))
      {
        baseUrl = httpUrl;
      }
      attemptedUrl = baseUrl + url;

      // Specify UTF-8 argument encoding
      HttpClientParams hcp = hc.getParams();

      hcp.setContentCharset("UTF-8");
      hcp.setConnectionManagerTimeout(0L);
      hcp.setSoTimeout(getProxyServerSocketTimeout());

      /* Send a one-time use ticket to authenticate back to us. */
      String ticket = WsServiceManagerFactory.getInstance().generateInboundTicket();

      Id userid = context.getUserId();
      String userId = null;
      if (userid != null)
        userId = userid.toExternalString();


      String ltiRole = getLtiRole(context,tool.getLtiVersion());
      String bbRole = getBbRole(context, tool.getLtiVersion());

      String returnurl = "";

      HashMap<String, String> toolSettingArgs;

      //Get any url args as submitted by the Proxy Link.
      Map<String, String> profileArgs = extractArgsFromUrl(urlArgs);

      Map<String, String> macArgs = new HashMap<>();

      if (extraArgs != null)
      {
        for (Map.Entry<String, String> entry : extraArgs.entrySet())
        {
          String key = entry.getKey();
          String value = entry.getValue();
          if (key != null && value != null)
            macArgs.put(key, value);
        }
      }

      macArgs.put("ticket", ticket);
      // userid may be null when the context has no user. null values here still reach
      // addParameter.
      macArgs.put("userid", userId);
      macArgs.put("role", ltiRole);
      macArgs.put("tcrole", bbRole);
      macArgs.put("ourguid", ourguid);
      macArgs.put("returnurl", returnurl);

      toolSettingArgs = new HashMap<>();

      if (handlingNormalEvents)
      {
        HashMap<String, String> systemSettings = ToolSettingsDAO.get().loadSettings(ToolSettingsDAO.ToolSettingScope.System, null, vendorId, programId);
        addSettingsToMacArgs(systemSettings, toolSettingArgs);


        Id courseId = (courseIdOverride == null ? context.getCourseId() : courseIdOverride);
        if ((courseId != null) && (courseId != Id.UNSET_ID))
        {
          HashMap<String, String> courseSettings = ToolSettingsDAO.get().loadSettings(ToolSettingsDAO.ToolSettingScope.Course, courseId.toExternalString(), vendorId, programId);
          addSettingsToMacArgs(courseSettings, toolSettingArgs);
        }

        Id contentId = (contentIdOverride == null ? context.getContentId() : contentIdOverride);
        if ((contentId != null) && !contentId.equals(Id.UNSET_ID))
        {
          HashMap<String, String> contentSettings = ToolSettingsDAO.get().loadSettings(ToolSettingsDAO.ToolSettingScope.Content, contentId.toExternalString(), vendorId, programId);
          addSettingsToMacArgs(contentSettings, toolSettingArgs);
        }
      }
      //Security
      String password = ws.getSharedSecret();
      String securityScheme = tool.getOutboundMessageSecurity();
      if(StringUtil.isEmpty(securityScheme)){
        securityScheme = "lti_basic_hash_message_security";
      }

      //Only the basic hash security scheme is supported here.
      if(!"lti_basic_hash_message_security".equals(securityScheme)){
        throw new Exception("Unsupported security scheme: " + securityScheme);
      }

      SecurityProfileArgs securityProfileArgs = new MACSecurityProfileArgs(password, tool.getDigestAlgorithm());

      // The final map holds the caller's event arguments, the identity and role fields, the tool
      // settings and the proxy link's own query arguments. It also carries nonce, timestamp and
      // mac when the basic hash scheme signs it. Any parameter added to postRequest after this
      // call is not covered by the mac.
      Map<String, String> finalArgs = ProxyToolUtil.getInstance().transformAndSign(macArgs, toolSettingArgs, profileArgs, securityScheme, securityProfileArgs, tool.getLtiVersion(), linkType);

      postRequest = new PostMethod(attemptedUrl);

      for (Map.Entry<String, String> entry : finalArgs.entrySet())
      {
        postRequest.addParameter(entry.getKey(), entry.getValue());
      }

      try
      {
        hc.executeMethod(postRequest);
      }
      catch (SSLHandshakeException she)
      {
        // Only an SSL handshake failure on the server-to-server URL is retried, and only once,
        // against the https base URL on the same PostMethod. Any other exception goes to the outer
        // catch and becomes OTHER_ERROR.
        if (usedServerToServer && StringUtil.notEmpty(httpsUrl))
        {
          LOG.logError("Server-to-server communication failed to " + postRequest.getURI().getURI() +
              ".  Attempting communication with the https url.  Note this error was logged because the proxy tool descriptor contains the server-to-server baseurl element.",
              she);
          attemptedUrl = httpsUrl + url;
          postRequest.setURI(new URI(attemptedUrl, false));
          hc.executeMethod(postRequest);
        }
        else
        {
          throw she;
        }
      }
      String result = postRequest.getResponseBodyAsString();

      if (result == null)
        return false;

      // Only a body exactly equal to the success marker after trim counts as success. An empty
      // body, the error marker, or any other text is a FAILURE, which callers do not defer.
      if (result.trim().equals(AJAX_ERROR_RESPONSE))
        return false;

      if (!result.trim().equals(AJAX_SUCCESS_RESPONSE))
        return false;

      return true;
    }
    catch (Exception e)
    {
      LOG.logError("Failed to communicate with the proxy tool server at " + attemptedUrl, e);
      throw e;
    }
    finally
    {
      if (postRequest != null)
        postRequest.releaseConnection();
    }
  }

  /**
   *  Adds tool settings to the mac arg map.
   *  Does not add entries with a null key or value.
   * @param settings the settings to add
   * @param macArgs the map to add them to
   */
  public void addSettingsToMacArgs(HashMap<String, String> settings, Map<String, String> macArgs)
  {
    if (settings == null || settings.size() == 0) {
      //No settings to process
      return;
    }

    for (Map.Entry<String, String> element : settings.entrySet())
    {
      String key = element.getKey();
      String value = element.getValue();
      if(key != null && value != null) {
        macArgs.put(key, value);
      }
    }
  }

  public Map<String,String> extractArgsFromUrl(String urlArgs)
  {
    Map<String,String> postArgs = new HashMap<>();

    if (urlArgs != null)
    {
      String[] args = urlArgs.split("&");
      for (String arg : args)
      {
        int eIndex = arg.indexOf('=');
        if (eIndex != -1)
        {
          String key = arg.substring(0, eIndex);
          String value = arg.substring(eIndex + 1);

          postArgs.put(key, value);
        }
      }
    }

    return postArgs;
  }

  public Map<String,String> transformAndSign(Map<String, String> args,
                                              Map<String, String> toolSettingArgs,
                                              Map<String, String> profileArgs,
                                              String securityScheme,
                                              SecurityProfileArgs securityProfileArgs,
                                              String ltiVersion,
                                              String linkType)
  {

    Map<String,String> finalArgs = new HashMap<>(args.size());

    String mac;
    if (ltiVersion == null || ltiVersion.equals("2.0-July08"))
    {
        //Legacy LTI, no need to build a mapping, just send everything out with no special transform
        finalArgs.putAll(args);
        finalArgs.putAll(toolSettingArgs);

        //Profile (proxy link url) args override tool-setting values
        finalArgs.putAll(profileArgs);
    }
    else
    {
        String messageType = LTIMapping.lookupMessageType(ltiVersion, linkType);
        if (messageType != null)
        {
            // This writes message_type into the caller's args map, not a copy, so the map passed
            // in is changed by this call. It is added before remapping so that a remap table entry
            // for message_type can rename it.
            args.put("message_type", messageType);
        }

        Map<String,String> remaps = LTIMapping.lookupLinkArgumentRemapTable(ltiVersion, linkType);

        if (remaps == null)
        {
            // There is no remap table, so pass along all of the fields unchanged.
            finalArgs.putAll(args);
        }
        else
        {
            // Go through each argument and remap to its correct name according to the mapping table.
            // The values don't have to change.  Arguments without a remap are included as-is.

            for (Map.Entry<String, String> entry : args.entrySet())
            {
                final String key = entry.getKey();
                final String value = entry.getValue();

                final String newKey = remaps.get(key);
                if (newKey != null)
                {
                    finalArgs.put(newKey, value);
                }
                else
                {
                    // If there is no key to remap to, include the argument as-is.
                    finalArgs.put(key, value);
                }
            }
        }

        // Tool settings, which are also sent out to the client application.  In 1.0, these must be prefixed with
        // "custom_" and the name of the setting lower cased and with any instance of a character that is not a-z, 0-9
        // or underscore replaced with underscore.

        // For other versions, send the setting with the "custom_" prefix and its actual name, and also the
        // 1.0-style name if it differs, so that apps made for 1.0 still work.

        if (ltiVersion.equals("LTI-1p0"))
        {
            for (Map.Entry<String,String> entry : toolSettingArgs.entrySet())
            {
                // A tool setting key "My-Key.1" is sent as "custom_my_key_1". Two settings whose
                // names fold to the same string overwrite each other, and the one that survives
                // depends on HashMap iteration order.
                finalArgs.put("custom_" + entry.getKey().toLowerCase().replaceAll("[^a-z0-9_]","_"), entry.getValue());
            }
        }
        else
        {
            for (Map.Entry<String,String> entry : toolSettingArgs.entrySet())
            {
                // For LTI 2 and later a key such as "MyKey" is sent as both "custom_MyKey" and
                // "custom_mykey". If the two names are equal, only one entry is written.
                String backwardVersion = "custom_" + entry.getKey().toLowerCase().replaceAll("[^a-z0-9_]","_");
                String lti2Version = "custom_" + entry.getKey();

                finalArgs.put(lti2Version, entry.getValue());

                // If there is a difference, provide a value using the older naming convention.
                if (!lti2Version.equals(backwardVersion))
                {
                    finalArgs.put(backwardVersion, entry.getValue());
                }
            }
        }

        //Profile (proxy link url) args override tool-setting values
        finalArgs.putAll(profileArgs);
    }

    if(securityScheme == null){
      //If not provided, use the basic hash scheme.
      securityScheme = "lti_basic_hash_message_security";
    }

    if(securityScheme.equals("lti_oauth_hash_message_security")){
      //Sign with oauth-specific mechanisms
      mac = generateMAC(finalArgs, securityScheme, securityProfileArgs);
    }
    else{
      if(!securityScheme.equals("lti_basic_hash_message_security")){
        //Log unknown schemes, but don't disrupt runtime - fall back to
        //the basic hash scheme
        LOG.logError("Unknown security scheme requested: " + securityScheme + " - falling back to " +
            "lti_basic_hash_message_security",
            new Exception("forStackTrace"));
      }

      // The timestamp and nonce are put into finalArgs before generateMAC runs, so the mac covers
      // them. Moving these puts after the mac is computed would send values that the tool cannot
      // verify.
      String timestamp = System.currentTimeMillis() + "";
      String nonce = UuidFactory.createUuid();

      finalArgs.put("nonce", nonce);
      finalArgs.put("timestamp", timestamp);

      mac = generateMAC(finalArgs, securityScheme, securityProfileArgs);
      // The mac is added last so that it is not part of its own input. Under the oauth scheme the
      // returned token is never put into finalArgs, so the caller gets back only the remapped
      // arguments.
      finalArgs.put("mac", mac);
    }

    return finalArgs;
  }

  public String generateMAC(Map<String,String> args, String securityScheme, SecurityProfileArgs securityProfileArgs)
  {
    String mac;
    try
    {
      //Look up the registered SecurityProfile handling this security scheme and
      //ask it to provide us with a MAC token.
      Collection<SecurityProfile> exList = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.proxyToolSecurityProfile");
      for(SecurityProfile sp : exList){
        if(sp.supportsSecurityScheme(securityScheme)){
          mac = sp.generateMACAuthenticationToken(args, securityProfileArgs);
          return mac;
        }
      }
      
      LOG.logError("Invalid security scheme specified for MAC token generation: " + securityScheme);

    }
    catch (Exception e)
    {
      LOG.logError("Failed to generate authentication token.", e);
    }
    
    //In case we couldn't generate a MAC, fall back to a random value.
    mac = UuidFactory.createFormattedUuid();
    return mac;
  }

  public String generateWebserviceAuthenticationToken(Map<String,String> args, String securityScheme, SecurityProfileArgs securityProfileArgs) {
      String mac;

        try
        {
          //Look up the registered SecurityProfile handling this security scheme and
          //ask it to provide us with a WS authentication token.
          Collection<SecurityProfile> exList = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.proxyToolSecurityProfile");
          for(SecurityProfile sp : exList){
            if(sp.supportsSecurityScheme(securityScheme)){
              mac = sp.generateWebserviceAuthenticationToken(args, securityProfileArgs);
              return mac;
            }
          }
          
          LOG.logError("Invalid security scheme specified for authentication token generation: " + securityScheme);

        }
        catch (Exception e)
        {
          LOG.logError("Failed to generate authentication token.", e);
        }
        
        //In case we couldn't generate a token, fall back to a random value.
        mac = UuidFactory.createFormattedUuid();

        // The same fallback applies to web service tokens: on failure the caller gets a random
        // UUID and no error.
        return mac;
    
  }

  /**
   * Determines whether a request to the proxy tool can be processed.
   *
   * @param pt the proxy tool
   * @param reqEntitlement the entitlement the current user needs (or null for none)
   * @return 0 if the request can be processed, 6 if the user lacks the entitlement,
   *         5 if the tool has no shared secret, 8 if the server did not answer with success,
   *         7 if communication with the server failed
   */
  public int canProcessRequest(ProxyTool pt, String reqEntitlement)
  {
    // The return codes are numeric and checked in order: entitlement, then secret, then
    // reachability. Callers compare against these exact numbers.
    if (reqEntitlement != null && !SecurityUtil.userHasEntitlement(reqEntitlement))
      return 6;

    if (!checkForNullPassword(pt))
      return 5;

    try
    {
      if (checkServerAvailability(pt))
        return 0;
      return 8;
    }
    catch (Exception e)
    {
      return 7;
    }
  }

  private boolean checkServerAvailability(ProxyTool proxyTool) throws Exception
  {
    ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
    ProxyLink link = ptManager.loadLinkByType(proxyTool.getId(), "ping", null);
    if (link != null)
      return sendSimpleRequestImpl(proxyTool, link.getUrl(), null, null, null, true, link.getLinkType());

    //no ping link, so just try to send any pending events
    if (proxyTool.getPendingEventsInd())
    {
      WsClient cl = WebserviceConfiguration.getWsClient(proxyTool.getWsClientId());
      if (cl != null)
        sendDeferredEvents(cl.getVendorId(), cl.getProgramId());
    }
    // Without a ping link the tool is treated as available. The result of sending the backlog is
    // ignored.
    return true;
  }

  //Returns true only if the tool's web service client has a non-empty shared secret
  private boolean checkForNullPassword(ProxyTool pt)
  {
    if (pt == null)
    {
      LOG.logError("Proxy tool is null");
      return false;
    }

    WsServiceManager wsServiceManager = WsServiceManagerFactory.getInstance();
    WsClient wsClient = wsServiceManager.getClientById(pt.getWsClientId());
    if (wsClient == null)
      return false;

    String secret = wsClient.getSharedSecret();
    return secret != null && secret.length() > 0;
  }


/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                            PROXY TOOL STATE                                 //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  /** Determines the operational state of the proxy tool associated with
   * a content handler.
   *
   * @param ch the content handler to which the tool is associated
   *
   * @return  the proxy tool state. If there is no associated proxy tool, then null is returned.
   */
  public String getProxyToolState(ContentHandler ch)
  {
    if (ch == null)
      return null; //none

    Id ptId = ch.getProxyToolId();
    if (ptId == null || ptId.equals(Id.UNSET_ID))
      return null; //none

    return ProxyToolManagerFactory.getInstance().getState(ptId);

  }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                            PROXY TOOL DESCRIPTIONS                          //
//                            BUILDING/MANAGEMENT                              //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  public String buildDefaultProxyToolApplicationName(String vendor, String program)
  {
    return vendor + "-" + program;
  }

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//                        PROXY TOOL RELATED METHODS                           //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////

  /**
   * Attempts to send the pending (deferred) events to a proxy tool.
   * On success the deferred events are deleted.
   *
   * Note that this method is "synchronized" as a guard against
   * sending the same events twice at the same time.
   *
   * @param vendorId the id of the vendor
   * @param programId the program id of the vendor
   * @return false if sending an event failed with a communication error, true otherwise
   */
  public synchronized boolean sendDeferredEvents(String vendorId, String programId)
  {
    WsClient cl = WebserviceConfiguration.getClientByName(vendorId, programId);
    if (cl != null)
    {
      ProxyTool pt = ProxyToolManagerFactory.getInstance().loadToolByWsClientId(cl.getId());
      if (pt != null)
      {
        FileLock fileLock = null;
        try
        {
          // The file lock coordinates with other holders of the same vendor/program event store.
          // The synchronized keyword only covers this JVM. The finally block always releases the
          // lock, even on early return.
          fileLock = DeferredEventDAO.getInstance().lockDeferredEvents(vendorId, programId);

          List<DeferredEvent> events = DeferredEventDAO.getInstance().loadDeferredEvents(vendorId, programId);
          if (events != null)
          {
            ProxyToolManager ptManager = ProxyToolManagerFactory.getInstance();
            for (DeferredEvent de : events)
            {
              ContentHandler ch = null;
              if (de.contentHandlerHandle != null)
                ch = PlugInManagerFactory.getInstance().getContentHandler(de.contentHandlerHandle);

              // If the tool no longer has a link for a deferred event's type, that event is
              // skipped silently and then deleted with the others.
              ProxyLink link = ptManager.loadLinkByType(pt.getId(), de.deferLinkType, ch == null ? null : ch.getId());
              if (link != null)
              {
                Id course_id = null;
                Id content_id = null;
                if (de.courseId != null)
                {
                  try
                  {
                    course_id = Id.generateId(Course.DATA_TYPE, de.courseId);
                  }
                  catch (PersistenceException e)
                  {
                    LOG.logError("Error converting string to course id " + de.courseId, e);
                  }
                }
                if (de.contentId != null)
                {
                  try
                  {
                    content_id = Id.generateId(Content.DATA_TYPE, de.contentId);
                  }
                  catch (PersistenceException e)
                  {
                    LOG.logError("Error converting string to content id " + de.contentId, e);
                  }
                }

                // handlingNormalEvents is false here so that replaying one deferred event does not
                // call sendDeferredEvents again. That prevents recursion on the same backlog while
                // the file lock is held. Tool settings are also not attached to replayed events.
                SimpleRequestResult result = sendSimpleRequestEx(pt, link.getUrl(), de.deferArgs, course_id, content_id, false, link.getLinkType());   //notice the false one - actual send - not "normal" one
                // On OTHER_ERROR the method returns before the delete, so the whole backlog is
                // kept and replayed later. Events sent earlier in this loop will then be sent a
                // second time. A FAILURE answer does not stop the loop, and that event is deleted
                // with the rest.
                if (result == SimpleRequestResult.OTHER_ERROR)
                {
                  return false;
                }
              }
            }

            //delete all of the events!
            DeferredEventDAO.getInstance().deleteDeferredEvents(vendorId, programId, pt);
          }

        }
        finally
        {
          DeferredEventDAO.getInstance().unlockDeferredEvents(fileLock);
        }
      }

    }

    return true;
  }

 /** Log into a tool using the password and extend the session
   * @param wsClientId the web service client id
   * @param password String
   * @param session the session to log in
   * @return String errorCode, or null on success
   **/

  public String loginTool(Id wsClientId, String password, SessionVO session)
  {
    WsClient cl = WebserviceConfiguration.getWsClient(wsClientId);
    if (!cl.getAvailableInd())
      return "WSFW011";
    String sharedSecret = cl.getSharedSecret();
    if (StringUtil.isEqual(sharedSecret, password))
    {
      session.setLoginType("T");
      session.setClientVendorId(cl.getVendorId());
      session.setClientProgramId(cl.getProgramId());
      session.setLoginTime(System.currentTimeMillis());
      // The tool session is extended by 300 on a shared-secret match. An unavailable client is
      // rejected before the secret is compared.
      session.extendLifetime(300);
      session.setPassword(password);
    }
    else
    {
      return "WSFW014";
    }
    return null;
  }


}
