package blackboard.platform.blti;

import blackboard.platform.api.PublicAPI;

/**
 * Every field is a public static final String set from a literal or from other such fields, so
 * each is a compile-time constant. Java copies its value into the class files of callers, and a
 * changed value only reaches callers once they are recompiled.
 */
@PublicAPI
public class BasicLTIConstants
{
//LTI Spec
	@Deprecated
	public static final String BASIC_LTI_VERSION        = "LTI-1p0";
	/**
	 * Same value as the deprecated BASIC_LTI_VERSION, but it is a separate literal, so changing
	 * one leaves the other as it is.
	 */
	public static final String BASIC_LTI_1_VERSION      = "LTI-1p0";
	/**
	 * This is the lti_version value for 2.0 messages such as ToolProxyRegistrationRequest.
	 */
	public static final String BASIC_LTI_2_VERSION      = "LTI-2p0";
	/**
	 * The 1.3 version claim uses the dotted form, unlike the "LTI-1p0" and "LTI-2p0" values sent
	 * as lti_version in 1.x and 2.0 form posts.
	 */
	public static final String BASIC_LTI_1_3_VERSION    = "1.3.0";
	/**
	 * This is the lti_message_type value for a 1.x launch.
	 */
	public static final String BASIC_LTI_MESSAGE_TYPE   = "basic-lti-launch-request";

	  /**
	   * Begins with ';' so it can be appended straight to a media type. For example,
	   * "application/json" plus this gives "application/json;charset=UTF-8".
	   */
	  public static final String CONTENT_TYPE_CHARSET    = ";charset=UTF-8";

	//LTI Launch parameters  for 1.1 legacy
	  public static final String PARAM_LTI_MESSAGE_TYPE  = "lti_message_type";
	  public static final String PARAM_LTI_VERSION       = "lti_version";

	  public static final String PARAM_RESOURCE_LINK_ID  = "resource_link_id";
	  /**
	   * Derived value is "resource_link_id_history". Changing PARAM_RESOURCE_LINK_ID therefore
	   * renames this parameter too.
	   */
	  public static final String PARAM_RESOURCE_LINK_ID_HISTORY = PARAM_RESOURCE_LINK_ID + "_history";
	  public static final String PARAM_RESOURCE_LINK_TITLE       = "resource_link_title";
	  public static final String PARAM_RESOURCE_LINK_DESCRIPTION = "resource_link_description";
	  //The stable unique identifier for the user launching the link (consumers must ensure it is unique within the system).

	  public static final String PARAM_USER_ID = "user_id";
	  /**
	   * A full absolute URL for the user's image (if any)
	   *
	   * Used by the platform for launching an image.
	   */
	  public static final String PARAM_USER_IMAGE = "user_image";
		/**
		 * This is a comma-separated list of one or more roles assigned to a user within the context of the tool launch request. Defined "Basic LTI Roles" includes:
		 * Learner, Instructor, ContentDeveloper, Mentor
		 */
	  public static final String PARAM_ROLES                           = "roles";
	  public static final String PARAM_LIS_PERSON_NAME_GIVEN           = "lis_person_name_given";
	  public static final String PARAM_LIS_PERSON_NAME_FAMILY          = "lis_person_name_family";
	  public static final String PARAM_LIS_PERSON_NAME_FULL            = "lis_person_name_full";
	  public static final String PARAM_LIS_PERSON_CONTACT_EMAIL_PRIMARY = "lis_person_contact_email_primary";
	  public static final String PARAM_LIS_PERSON_SOURCEDID            = "lis_person_sourcedid";

	  public static final String PARAM_LIS_COURSE_OFFERING_SOURCEDID   = "lis_course_offering_sourcedid";
	  public static final String PARAM_LIS_COURSE_SECTION_SOURCEDID    = "lis_course_section_sourcedid";
	  public static final String PARAM_LIS_RESULT_SOURCEDID            = "lis_result_sourcedid";
		/**
		 * (required) Local identifier of the context from which the tool launch request originated. Must be unique to the tool consumer instance.
		 */
	  public static final String PARAM_CONTEXT_ID                = "context_id";
	  /**
	   * This one is written out in full rather than derived from PARAM_CONTEXT_ID, so the two do
	   * not change together.
	   */
	  public static final String PARAM_CONTEXT_ID_HISTORY        = "context_id_history";
	  public static final String PARAM_CONTEXT_TITLE             = "context_title";
	  public static final String PARAM_CONTEXT_LABEL             = "context_label";
	  /**
	   * Indicates the context type: CourseOffering, Group.
	   */
	  public static final String PARAM_CONTEXT_TYPE              = "context_type";
	  /**
	   * This parameter specifies the URL endpoint that the Tool Provider can optionally use to submit grade information.
	   */
	  public static final String PARAM_CONTEXT_GRADING_URL        = "lis_outcome_service_url";
	  /**
	   * The sourcedid string is defined by the LIS to identify the user and the bound context.
	   */
	  public static final String PARAM_CONTEXT_GRADING_SOURCED_ID = "lis_result_sourcedid";

		/**
		 * · Family code of the tool consumer, such as blackboard.com or desire2learn.com
		 */
	  public static final String PARAM_TOOL_CONSUMMER_INFO_CODE  = "tool_consumer_info_product_family_code";
	  public static final String PARAM_TOOL_CONSUMMER_INFO_VERSION   = "tool_consumer_info_version";

		/**
		 * The preferred locale to localize the presented user interface.
		 * ISO 639-1 Language Codes are recommended, but not required.
		 * ISO 3166-1-alpha-2 codes for the representation of names of countries and their
		 * subdivisions are recommended, but not required.
		 */
	  public static final String PARAM_LAUNCH_PRESENTATION_LOCALE = "launch_presentation_locale";
		/**
		 * The target where the tool consumer would like the tool to render itself.
		 * Supported values are:
		 * - frame — document is presented in an HTML frame;
		 * - iframe — document is presented in an inline frame,
		 * - window — the presentation replaces the current window.
		 */
	  public static final String PARAM_LAUNCH_PRESENTATION_DOCUMENT_TARGET        = "launch_presentation_document_target";
	  /**
	   * These three values are also joined into LTI_CONTENT_ITEM_DOC_TARGETS.
	   */
	  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_FRAME           = "frame";
	  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_IFRAME          = "iframe";
	  public static final String PARAM_LAUNCH_PRESENTATION_TARGET_WINDOW          = "window";

		/**
		 * Helps to guide the user in adjusting the size of the launch window.
		 * The tool should be sized the same as or smaller than the dimensions specified,
		 * and centered within that window.
		 */
	  public static final String PARAM_LAUNCH_PRESENTATION_WIDTH              = "launch_presentation_width";
	  public static final String PARAM_LAUNCH_PRESENTATION_HEIGHT             = "launch_presentation_height";
		/**
		 * The return URL is provided by the tool consumer.
		 * Where the user should be sent by the proxy when they are done with their transaction.
		 */
	  public static final String PARAM_LAUNCH_PRESENTATION_RETURN_URL         = "launch_presentation_return_url";
	  /* Basic LTI additional optional parameter*/

		/**
		 * The unique identifier for the tool consumer product
		 */
	  public static final String PARAM_TOOL_CONSUMER_INSTANCE_GUID             = "tool_consumer_instance_guid";
	  public static final String PARAM_TOOL_CONSUMER_INSTANCE_NAME             = "tool_consumer_instance_name";
		/**
		 * The description of the tool consumer product
		 */
	  public static final String PARAM_TOOL_CONSUMER_INSTANCE_DESCRIPTION      = "tool_consumer_instance_description";
		/**
		 * Contact email of the tool consumer product
		 */
	  public static final String PARAM_TOOL_CONSUMER_INSTANCE_CONTACT_EMAIL = "tool_consumer_instance_contact_email";
		/**
		 * URL of the tool consumer product
		 */
	  public static final String PARAM_TOOL_CONSUMER_INSTANCE_URL             = "tool_consumer_instance_url";

	/**
	 * Additional optional LTI parameters for the LMS name (from tool consumer product description)
	 * and css URL (so that the tool can apply the same css style if needed). The parameter names are
	 * vendor-specific extensions; ext_ is the prefix used for vendor specific parameters.
	 */
	  public static final String PARAM_EXT_LMS                                       = "ext_lms";
	  public static final String PARAM_EXT_LAUNCH_PRESENTATION_CSS_URL               = "ext_launch_presentation_css_url";
	  public static final String PARAM_EXT_LAUNCH_ID                                 = "ext_launch_id";

	  /* OAUTH, launch_presentation, and custom parameters handling */
	  public static final String PARAM_OAUTH = "oauth_";
		/**
		 * These are name prefixes, not full parameter names. Each ends with '_', so "custom_"
		 * followed by "color" gives "custom_color".
		 */
		public static final String PARAM_CUSTOM                     = "custom_";
		/**
		 * All PARAM_LAUNCH_PRESENTATION_* parameter names start with this prefix. The target
		 * values such as "frame" and "iframe" are parameter values, not names, so they do not.
		 */
		public static final String PARAM_LAUNCH_PRESENTATION        = "launch_presentation_";

		/**
		 * These are the message and log parameters a tool adds to the
		 * launch_presentation_return_url when it sends the user back. The LTI_DL_CLAIM_* message,
		 * log, error message and error log claims carry the same four values in 1.3.
		 */
		public static final String RETURN_ERROR_MSG = "lti_errormsg";
		public static final String RETURN_ERROR_LOG = "lti_errorlog";
		public static final String RETURN_MSG = "lti_msg";
		public static final String RETURN_LOG = "lti_log";
		public static final String RETURN_PARAM_LAUNCH_TIME = "launch_time";
		public static final String RETURN_PARAM_LINK_ID = "link_id";
	  public static final String RETURN_PARAM_LAUNCH_ID = "launch_id";

	/**
	 * The target where the tool consumer would like the tool to render itself (in an iframe or window).
	 * Supported values are:
	 * - frame — document is presented in an HTML frame; included for backwards compatibility
	 * - iframe — document is presented in an inline frame,
	 * - window — the presentation replaces the current window.
	 * Otherwise, embed content inline with page
	 * - popup — displays the LTI target in a new browser window with browser status bar and menu
	 * - overlay — displays the LTI target in an overlay on top of the parent frame.
	 */
	public static final String PARAM_LAUNCH_PRESENTATION_TARGET_EMBED   = "embed";
	/**
	 * These are further values for the document target parameter, beyond frame, iframe and window.
	 */
	public static final String PARAM_LAUNCH_PRESENTATION_TARGET_OVERLAY = "overlay";
	public static final String PARAM_LAUNCH_PRESENTATION_TARGET_POPUP   = "popup";


	/*
	LTI 2.0 parameters
	 */

	/**
	 * A parameter that is used by an LTI 1.1 Platform to indicate where the ToolConsumerProfile is located for the configured tool.
	 */
	public static final String PARAM_TC_PROFILE_URL             = "tc_profile_url";
	/**
	 * This is the JSON-LD context URL for the consumer profile document.
	 */
	public static final String IMS_TCP_CONTEXT_URL              = "http://purl.imsglobal.org/ctx/lti/v2/ToolConsumerProfile";
	public static final String IMS_TOOL_CONSUMER_PROFILE_ID     = "ToolConsumerProfile";
	public static final String IMS_SERVICE_TYPE_REST_SERVICE    = "RestService";
	public static final String TC_PROFILE_URL_PATH              = "/learn/api/v1/lti/profile";
	/**
	 * These are JSON-LD keywords, and the leading '@' is part of the key.
	 */
	public static final String TC_PROFILE_CONTEXT               = "@context";
	public static final String TC_PROFILE_TYPE                  = "@type";
	public static final String TC_PROFILE_ID                    = "@id";
	public static final String TC_PROFILE_GUID                  = "guid";
	public static final String TC_PROFILE_ENDPOINT              = "endpoint";
	public static final String TC_PROFILE_FORMAT                = "format";
	public static final String TC_PROFILE_ACTION                = "action";
	public static final String TC_PROFILE_CAPABILITIES          = "capability_offered";
	public static final String TC_PROFILE_SERVICES              = "service_offered";
	public static final String TC_PROFILE_LTI_VERSION           = "lti_version";
	/**
	 * The +json suffix marks the body as JSON, even though the media type is vendor-specific.
	 */
	public static final String TC_PROFILE_CONTENT_TYPE          = "application/vnd.ims.lti.v2.toolconsumerprofile+json";
	public static final String TC_PROFILE_PRODUCT_FAMILY_CODE   = "BlackboardLearn";
	public static final String TC_PROFILE_PRODUCT_NAME_KEY      = "product.name";
	public static final String TC_PROFILE_VENDOR_ID             = "blackboard";
	public static final String TC_PROFILE_VENDOR_CODE           = "blackboard";
	/**
	 * This is a fallback name if there is no entry in the container's product-info.properties
	 * for {@link #TC_PROFILE_VENDOR_NAME_KEY}.
	 */
	public static final String TC_PROFILE_VENDOR_NAME_DEFAULT_VALUE = "Blackboard Inc.";
	public static final String TC_PROFILE_VENDOR_DESCRIPTION_KEY = "product.vendor.description";
	/**
	 * This is a fallback description if there is no entry in the container's product-info.properties
	 * for {@link #TC_PROFILE_VENDOR_DESCRIPTION_KEY}
	 */
	public static final String TC_PROFILE_VENDOR_DESCRIPTION_DEFAULT_VALUE = "Blackboard Inc. is a global leader in enterprise technology and innovative solutions that improve the experience of millions of students and learners around the world every day. Blackboard's solutions allow thousands of higher education, K-12, professional, corporate, and government organizations to extend teaching and learning online, facilitate campus commerce and security, and communicate more effectively with their communities. Founded in 1997, Blackboard is headquartered in Washington, D.C., with offices in North America, Europe, Asia and Australia.";
	/**
	 * TC_PROFILE_VENDOR_NAME_DEFAULT_VALUE is the fallback when this key has no entry.
	 */
	public static final String TC_PROFILE_VENDOR_NAME_KEY       = "product.vendor.name";
	public static final String TC_PROFILE_VENDOR_WEBSITE_URL    = "http://www.blackboard.com";
	public static final String TC_PROFILE_VENDOR_CONTACT_EMAIL  = "admin@example.com";

	public static final String TC_PROFILE_SERVICE_OWNER_ID      = "ServiceOwner";
	public static final String TC_PROFILE_SERVICE_OWNER_NAME_KEY = "service_owner_name";
	public static final String TC_PROFILE_SERVICE_OWNER_DESCRIPTION_KEY = "service_owner_description";

	/**
	 * This is the media type of the membership container returned from TC_PROFILE_MEMBERSHIP_URL.
	 */
	public static final String TC_PROFILE_MEMBERSHIP_CONTAINER_TYPE = "application/vnd.ims.lis.v2.membershipcontainer+json";
	/**
	 * Ends with '/', so an identifier is appended directly. For example, adding "123" gives
	 * ".../memberships/123".
	 */
	public static final String TC_PROFILE_MEMBERSHIP_URL        = "/learn/api/v1/lti/external/memberships/";

	/**
	 * Parameter names sent with a ContentItemSelectionRequest. The list values are built in
	 * LTI_CONTENT_ITEM_MEDIA_TYPES and LTI_CONTENT_ITEM_DOC_TARGETS.
	 */
	public static final String PARAM_ACCEPT_MEDIA_TYPES         = "accept_media_types";
	public static final String PARAM_ACCEPT_DOC_TARGETS         = "accept_presentation_document_targets";
	public static final String PARAM_CI_RETURN_URL              = "content_item_return_url";
	/**
	 * The plain name "data" is also the value of LTI_DL_KEY_DATA, and the two are separate
	 * literals.
	 */
	public static final String PARAM_TC_DATA                    = "data";

	public static final String LTI_CONTENT_ITEM_MESSAGE_TYPE    = "ContentItemSelectionRequest";

	/* Basic LTI by converting the ContentItemSelectionRequest to a basic-lti-launch-request message by the consumer.
	 * That message will have the following parameters:
			lti_message_type identifies the message type as described in the LTI specification as "ContentItemSelectionRequest". This means the entire exchange will go through the content item export process from the ContentItemSelectionRequest.
			accept_media_types MUST be populated with the full MIME type for each MIME type supported by the platform and identified by the class mapping.
			accept_presentation_document_targets MUST be supplied with the valid presentation targets supported by the platform: - window (new in v2.0) frame iframe (deprecated in v2.0). Both document targets should be used unless there is a specific reason not to support one. Clients should implement iframe whenever possible.
			lti_version identifies the LTI version at 2p0
			content_item_return_url_this_is an_internal_url_to_handle_the_response
			data_this_is_the_data_string_passed_as_provided_by_EDUappcenter
			launch_presentation_return_url passed from appCenter to tell us where rich control tool should end when done editing but it may override the content_item_return_url
			context_id The context_id passed on the link being selected
	 */
	public static final String LTI_CONTENT_ITEM_MEDIA_TYPES     ="application/vnd.ims.lti.v1.ltilink,image/*,text/html";
	/**
	 * Derived as "iframe,window", so renaming either target constant also changes this
	 * comma-separated list.
	 */
	public static final String LTI_CONTENT_ITEM_DOC_TARGETS     = PARAM_LAUNCH_PRESENTATION_TARGET_IFRAME+","+PARAM_LAUNCH_PRESENTATION_TARGET_WINDOW;
	/**
	 * This is the internal path that receives content item responses.
	 */
	public static final String LTI_CONTENT_ITEM_RETURN_URL_PATH = "/webapps/blackboard/controller/lti/contentitem";

	/*
	---> Basic LTI
	 */

	// --> LTI return data channel type.
	public static final String LTI_MIMETYPE_LTILINKITEM = "LtiLinkItem";         //ReturnData is LTI launch link
	public static final String LTI_MIMETYPE_CONTENTITEM = "ContentItem";         //ReturnData is CiS
	public static final String LTI_MIMETYPE_NOTUSED     = "NotUsed";



/*
---> LTI 2.0 and Basic LTI 2.0
 */

	// IMS Proxy context
	public static final String IMS_TOOL_PROXY_ID_CONTEXT_URL 	= "http://purl.imsglobal.org/ctx/lti/v2/ToolProxyId";
	public static final String IMS_TCPROXY_CONTEXT_URL          = "http://purl.imsglobal.org/ctx/lti/v2/ToolProxy";


	/**
	 * IMS Proxy
	 */
	// Spec id for a Tool-Proxy
	public static final String IMS_TOOL_PROXY_ID                = "ToolProxy.collection";
	// Spec type for a Tool-Proxy
	public static final String IMS_TOOL_PROXY_TYPE              = "ToolProxy";
	// the path where the external tool sends tool proxy registration requests
	public static final String TC_PROXY_URL_PATH      = "/learn/api/v1/lti/external/toolproxy";
	// Tool proxy content type - value
	public static final String TC_PROXY_CONTENT_TYPE    = "application/vnd.ims.lti.v2.toolproxy+json";
	public static final String IMS_TOOL_PROXY_ID_TYPE           = "application/vnd.ims.lti.v2.toolproxy.id+json";


	/**
	 * IMS Tool Settings
	 *
	 */
	//IMS Tool settings format
	public static final String IMS_TOOL_SETTINGS_CONTENT_TYPE = "application/vnd.ims.lti.v2.toolsettings+json";

	//IMS Tool settings Simple format
	public static final String IMS_TOOL_SETTINGS_SIMPLE_CONTENT_TYPE = "application/vnd.ims.lti.v2.toolsettings.simple+json";
	//IMS Tool settings context
	public static final String IMS_TOOL_SETTINGS_CONTEXT        = "http://purl.imsglobal.org/ctx/lti/v2/ToolSettings";
	// Scope types
		//Course Template or Section types
	public static final String IMS_TOOL_SETTINGS_SCOPE_COURSE_TYPE      = "ToolProxyBinding";
	/**
	 * "ToolProxy" here has the same value as IMS_TOOL_PROXY_TYPE and TOOL_PROXY. Likewise the
	 * course type matches TOOL_PROXY_BINDING and the link type matches LTI_LINK. Each is a
	 * separate literal.
	 */
	public static final String IMS_TOOL_SETTINGS_SCOPE_TOOL_PROXY_TYPE  = "ToolProxy";
	public static final String IMS_TOOL_SETTINGS_SCOPE_LINK_TYPE        = "LtiLink";
	//Reduced types
	public static final String IMS_TOOL_SETTINGS_SCOPE_TOOL_PROXY       = "ToolProxySettings";
	/**
	 * The short scope names end in "Settings" and differ from the *_TYPE names above. The two sets
	 * are not interchangeable.
	 */
	public static final String IMS_TOOL_SETTINGS_SCOPE_CONTEXT          = "ToolProxyBindingSettings";
	public static final String IMS_TOOL_SETTINGS_SCOPE_LINK             = "LtiLinkSettings";

	// IMS Result
	public static final String IMS_RESULT_ID                    = "Result.item";
	/**
	 * Same value as the NRPS service URL key defined later.
	 */
	public static final String IMS_MEMBERSHIP_COLLECTION        = "Membership.collection";
	/**
	 * Same string as LTI_NRPS_SERVICE_URL_KEY, written as a separate literal.
	 */
	public static final String IMS_MEMBERSHIP_SERVICE_PARAM     = "context_memberships_url";

	public static final String LIS_RESULT_CONTENT_TYPE  = "application/vnd.ims.lis.v2.result+json";
	public static final String LIS_RESULT_CONTEXT_URL   = "http://purl.imsglobal.org/ctx/lis/v2/Result";
	/**
	 * The value ends in '#', so it forms a full vocabulary term only after a term name is
	 * appended.
	 */
	public static final String LIS_RESULT_ID    = "http://purl.imsglobal.org/vocab/lis/v2/outcomes#";
	public static final String LIS_RESULT       = "Result";
	public static final String LTI_TOOL_REGISTRATION_MESSAGE_TYPE   = "ToolProxyRegistrationRequest";
	//AcceptLocation
	public static final String ULTRA_TOOL_PROVIDERS_RETURN          = "/ultra/admin?classicLocation=toolProxyAccept";
	public static final String ENTERPRISE_TOOL_PROVIDERS_RETURN     = "/webapps/blackboard/controller/lti/toolproxy/accept";
	//Result content type
	public static final String TC_RESULT_CONTENT_TYPE = "application/vnd.ims.lis.v2.result+json";

	/**
	 * LTI Endpoints and infrastructure
	 *
	 */
	public static final String RESULT_AUTOCREATE = "Result.autocreate";
	public static final String RESULT_SOURCEDID = "Result.sourcedId";
	public static final String RESULT_URL = "Result.url";
	public static final String RESULT_KEY = "Result";
	/**
	 * Same value as IMS_TOOL_CONSUMER_PROFILE_ID.
	 */
	public static final String TOOL_CONSUMER_PROFILE = "ToolConsumerProfile";

	public static final String TOOL_PROXY = "ToolProxy";
	public static final String TOOL_PROXY_BINDING = "ToolProxyBinding";
	public static final String LTI_LINK = "LtiLink";
	/**
	 * These are dotted substitution variable names. Each one is an object name and a field joined
	 * by '.', and the case must match exactly.
	 */
	public static final String USER_ID = "User.id";
	public static final String USER_USERNAME = "User.username";
	public static final String COURSE_SECTION_SOURCEDID = "CourseSection.sourcedId";
	public static final String PERSON_CONTACT_EMAIL_PRIMARY = "Person.email.primary";
	public static final String PERSON_SOURCEDID = "Person.sourcedId";
	public static final String PERSON_NAME_GIVEN = "Person.name.given";
	public static final String PERSON_NAME_FAMILY = "Person.name.family";
	public static final String PERSON_NAME_FULL = "Person.name.full";
	public static final String MEMBERSHIP_ROLE = "Membership.role";
	public static final String CONTEXT_SOURCEDID = "Context.sourcedId";

	public static final String CONTEXT_ID = "Context.id";

	public static final String MEMBERSHIP_URL = "ToolProxyBinding.memberships.url";

	/**
	 * Same value as RESULT_URL.
	 */
	public static final String VAR_RESULT_SERVICE_URL = "Result.url";
	public static final String TOOL_PROXY_CUSTOM_URL = "ToolProxy.custom.url";
	public static final String TOOL_PROXY_BINDING_CUSTOM_URL = "ToolProxyBinding.custom.url";
	public static final String LTI_LINK_CUSTOM_URL = "LtiLink.custom.url";
	public static final String IMS_TOOL_PROXY_GUID = "ToolProxySettings";
	/**
	 * Each of these ends with '/'. Appending an id gives the same path as the template below it
	 * with the braces filled in. For example, TS_LINK_URL_SHORT plus "42" equals
	 * TS_LTI_LINK_CUSTOM_URL_PATH with {link_id} set to 42.
	 */
	public static final String TS_TOOL_PROXY_URL_SHORT = "/learn/api/v1/lti/external/toolsettings/toolproxy/";
	public static final String TS_TOOL_BINDING_URL_SHORT = "/learn/api/v1/lti/external/toolsettings/toolbinding/";
	public static final String TS_LINK_URL_SHORT = "/learn/api/v1/lti/external/toolsettings/link/";
	/**
	 * The braced names mark the path segment that holds the identifier. They are not literal text.
	 */
	public static final String TS_CUSTOM_URL_PATH = "/learn/api/v1/lti/external/toolsettings/toolproxy/{tool_proxy_guid}";
	public static final String TS_BINDING_CUSTOM_URL_PATH = "/learn/api/v1/lti/external/toolsettings/toolbinding/{context_id}";
	public static final String TS_LTI_LINK_CUSTOM_URL_PATH = "/learn/api/v1/lti/external/toolsettings/link/{link_id}";
	public static final String TS_RESULT_URL_PATH = "/learn/api/v1/lti/external/result/{sourcedId}";

	// Content Item Messages (CIM)
	public static final String CONTENT_ITEM_MESSAGE = "CIM";
	public static final String CIM_PLACMENT_ID_KEY = "cimPlacementId";

	/*
	---> LTI 1.3
	 */
	public final static String LTI_JWT_CLAIM_DEPLOYMENT             = "https://purl.imsglobal.org/spec/lti/claim/deployment_id";
	/**
	 * Claim names are used as exact JSON keys in the token, scheme included. Claims use https
	 * while the vocabulary values below use http, so the two must not be brought to one scheme.
	 */
	public final static String LTI_JWT_CLAIM_MESSAGE_TYPE           = "https://purl.imsglobal.org/spec/lti/claim/message_type";
	public final static String LTI_JWT_CLAIM_VERSION                = "https://purl.imsglobal.org/spec/lti/claim/version";
	public final static String LTI_JWT_CLAIM_ROLES                  = "https://purl.imsglobal.org/spec/lti/claim/roles";
	public final static String LTI_JWT_CLAIM_ROLE_SCOPE_MENTOR      = "https://purl.imsglobal.org/spec/lti/claim/role_scope_mentor";
	public final static String LTI_JWT_CLAIM_CONTEXT                = "https://purl.imsglobal.org/spec/lti/claim/context";
	public final static String LTI_JWT_CLAIM_RESOURCE_LINK          = "https://purl.imsglobal.org/spec/lti/claim/resource_link";
	public final static String LTI_JWT_CLAIM_TOOL_PLATFORM          = "https://purl.imsglobal.org/spec/lti/claim/tool_platform";
	public final static String LTI_JWT_CLAIM_LAUNCH_PRESENTATION   = "https://purl.imsglobal.org/spec/lti/claim/launch_presentation";
	public final static String LTI_JWT_CLAIM_CUSTOM                 = "https://purl.imsglobal.org/spec/lti/claim/custom";
	public final static String LTI_JWT_CLAIM_LIS                    = "https://purl.imsglobal.org/spec/lti/claim/lis";
	public final static String LTI_JWT_CLAIM_LEGACY_USERID         = "https://purl.imsglobal.org/spec/lti/claim/lti11_legacy_user_id";
	public final static String LTI_JWT_CLAIM_TARGET_LINK_URI       = "https://purl.imsglobal.org/spec/lti/claim/target_link_uri";

	public final static String LTI_DL_CLAIM_CONTENT_ITEMS          = "https://purl.imsglobal.org/spec/lti-dl/claim/content_items";
	public final static String LTI_DL_CLAIM_DATA                   = "https://purl.imsglobal.org/spec/lti-dl/claim/data";
	/**
	 * This is the 1.3 counterpart of lti_msg. The next three correspond to lti_log, lti_errormsg
	 * and lti_errorlog.
	 */
	public final static String LTI_DL_CLAIM_MESSAGE                = "https://purl.imsglobal.org/spec/lti-dl/claim/msg";
	public final static String LTI_DL_CLAIM_LOG                    = "https://purl.imsglobal.org/spec/lti-dl/claim/log";
	public final static String LTI_DL_CLAIM_ERROR_MESSAGE          = "https://purl.imsglobal.org/spec/lti-dl/claim/errormsg";
	public final static String LTI_DL_CLAIM_ERROR_LOG              = "https://purl.imsglobal.org/spec/lti-dl/claim/errorlog";

	/**
	 * Context
	 */
	public final static String LTI_JWT_CONTEXT_COURSE_TEMPLATE      = "http://purl.imsglobal.org/vocab/lis/v2/course#CourseTemplate";
	/**
	 * Vocabulary values are compared as whole strings, and their http scheme is part of the value.
	 */
	public final static String LTI_JWT_CONTEXT_COURSE_OFFERING      = "http://purl.imsglobal.org/vocab/lis/v2/course#CourseOffering";
	public final static String LTI_JWT_CONTEXT_COURSE_SECTION       = "http://purl.imsglobal.org/vocab/lis/v2/course#CourseSection";
	public final static String LTI_JWT_CONTEXT_GROUP                = "http://purl.imsglobal.org/vocab/lis/v2/course#Group";

	/**
	 * System Role vocab
	 */
	public final static String LTI_JWT_ROLE_SYSTEM_ADMIN            = "http://purl.imsglobal.org/vocab/lis/v2/system/person#Administrator";
	public final static String LTI_JWT_ROLE_SYSTEM_NONE             = "http://purl.imsglobal.org/vocab/lis/v2/system/person#None";
	public final static String LTI_JWT_ROLE_SYSTEM_ACCOUNT_ADMIN    = "http://purl.imsglobal.org/vocab/lis/v2/system/person#AccountAdmin";
	public final static String LTI_JWT_ROLE_SYSTEM_CREATOR          = "http://purl.imsglobal.org/vocab/lis/v2/system/person#Creator";
	public final static String LTI_JWT_ROLE_SYSTEM_SYS_ADMIN        = "http://purl.imsglobal.org/vocab/lis/v2/system/person#SysAdmin";
	public final static String LTI_JWT_ROLE_SYSTEM_SYS_SUPPORT      = "http://purl.imsglobal.org/vocab/lis/v2/system/person#SysSupport";
	public final static String LTI_JWT_ROLE_SYSTEM_USER             = "http://purl.imsglobal.org/vocab/lis/v2/system/person#User";

	/**
	 * Institution Role vocab
	 */
	public final static String LTI_JWT_ROLE_INSTITUTION_ADMIN           = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Administrator";
	/**
	 * These are institution-level roles, distinct from the membership roles within a context.
	 */
	public final static String LTI_JWT_ROLE_INSTITUTION_GUEST           = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Guest";
	public final static String LTI_JWT_ROLE_INSTITUTION_NONE            = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#None";
	public final static String LTI_JWT_ROLE_INSTITUTION_OTHER           = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Other";
	public final static String LTI_JWT_ROLE_INSTITUTION_STAFF           = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Staff";
	public final static String LTI_JWT_ROLE_INSTITUTION_STUDENT         = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Student";
	public final static String LTI_JWT_ROLE_INSTITUTION_ALUMNI          = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Alumni";
	public final static String LTI_JWT_ROLE_INSTITUTION_FACULTY         = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Faculty";
	public final static String LTI_JWT_ROLE_INSTITUTION_INSTRUCTOR      = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Instructor";
	public final static String LTI_JWT_ROLE_INSTITUTION_LEARNER         = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Learner";
	public final static String LTI_JWT_ROLE_INSTITUTION_MEMBER          = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Member";
	public final static String LTI_JWT_ROLE_INSTITUTION_MENTOR          = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Mentor";
	public final static String LTI_JWT_ROLE_INSTITUTION_OBSERVER        = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#Observer";
	public final static String LTI_JWT_ROLE_INSTITUTION_PROSPECTIVE_STUDENT = "http://purl.imsglobal.org/vocab/lis/v2/institution/person#ProspectiveStudent";

	/**
	 * Context (Membership) Role vocab
	 */
	public final static String LTI_JWT_ROLE_CONTEXT_ADMIN           = "http://purl.imsglobal.org/vocab/lis/v2/membership#Administrator";
	/**
	 * These are principal membership roles within a context.
	 */
	public final static String LTI_JWT_ROLE_CONTEXT_CONTENTDEV      = "http://purl.imsglobal.org/vocab/lis/v2/membership#ContentDeveloper";
	public final static String LTI_JWT_ROLE_CONTEXT_INSTRUCTOR      = "http://purl.imsglobal.org/vocab/lis/v2/membership#Instructor";
	public final static String LTI_JWT_ROLE_CONTEXT_LEARNER         = "http://purl.imsglobal.org/vocab/lis/v2/membership#Learner";
	public final static String LTI_JWT_ROLE_CONTEXT_MENTOR          = "http://purl.imsglobal.org/vocab/lis/v2/membership#Mentor";
	public final static String LTI_JWT_ROLE_CONTEXT_MANAGER         = "http://purl.imsglobal.org/vocab/lis/v2/membership#Manager";
	public final static String LTI_JWT_ROLE_CONTEXT_MEMBER          = "http://purl.imsglobal.org/vocab/lis/v2/membership#Member";
	public final static String LTI_JWT_ROLE_CONTEXT_OFFICER         = "http://purl.imsglobal.org/vocab/lis/v2/membership#Officer";

	/**
	 * Membership short keys vocab
	 */
	public final static String LTI_JWT_KEY_CONTEXT_ADMIN_SYSTEMADMIN        = "http://purl.imsglobal.org/vocab/lis/v2/membership/Administrator#SystemAdministrator";
	/**
	 * A sub-role is written under the path of its principal role. For example, TeachingAssistant
	 * sits under Instructor and Grader under Instructor.
	 */
	public final static String LTI_JWT_KEY_CONTEXT_CONTENTDEV_CONTENTDEV    = "http://purl.imsglobal.org/vocab/lis/v2/membership/ContentDeveloper#ContentDeveloper";
	public final static String LTI_JWT_KEY_CONTEXT_INSTRUCTOR_GRADER        = "http://purl.imsglobal.org/vocab/lis/v2/membership/Instructor#Grader";
	public final static String LTI_JWT_KEY_CONTEXT_INSTRUCTOR_INSTRUCTOR    = "http://purl.imsglobal.org/vocab/lis/v2/membership/Instructor#Instructor";
	public final static String LTI_JWT_KEY_CONTEXT_INSTRUCTOR_TEACHINGASST  = "http://purl.imsglobal.org/vocab/lis/v2/membership/Instructor#TeachingAssistant";
	public final static String LTI_JWT_KEY_CONTEXT_LEARNER_GUEST            = "http://purl.imsglobal.org/vocab/lis/v2/membership/Learner#GuestLearner";
	public final static String LTI_JWT_KEY_CONTEXT_LEARNER_LEARNER          = "http://purl.imsglobal.org/vocab/lis/v2/membership/Learner#Learner";

	/**
	 * Alias of LTI_JWT_CONTEXT_COURSE_OFFERING, so it follows any change to that constant.
	 */
	public final static String LTI_JWT_COURSE_CONTEXT                       = LTI_JWT_CONTEXT_COURSE_OFFERING;

	/**
	 * These are standard JWT claim names at the top level of the token.
	 */
	public final static String LTI_JWT_KEY_ISS        = "iss";
	public final static String LTI_JWT_KEY_SUB        = "sub";
	public final static String LTI_JWT_KEY_AUD        = "aud";
	public final static String LTI_JWT_KEY_EXP        = "exp";
	public final static String LTI_JWT_KEY_IAT        = "iat";
	public final static String LTI_JWT_KEY_AZP        = "azp";
	public final static String LTI_JWT_KEY_NONCE      = "nonce";

	/**
	 * These are OpenID Connect profile claim names, also placed at the top level of the token.
	 */
	public final static String LTI_JWT_KEY_NAME       = "name";
	public final static String LTI_JWT_KEY_GNAME      = "given_name";
	public final static String LTI_JWT_KEY_FNAME      = "family_name";
	public final static String LTI_JWT_KEY_MNAME      = "middle_name";
	public final static String LTI_JWT_KEY_PICTURE    = "picture";
	public final static String LTI_JWT_KEY_EMAIL      = "email";
	public final static String LTI_JWT_KEY_LOCALE     = "locale";


	/**
	 * Keys used inside the context and resource_link claim objects.
	 */
	public final static String LTI_JWT_KEY_ID         = "id";
	public final static String LTI_JWT_KEY_LABEL      = "label";
	public final static String LTI_JWT_KEY_TITLE      = "title";
	public final static String LTI_JWT_KEY_TYPE       = "type";
	public final static String LTI_JWT_KEY_DESC       = "description";

	/**
	 * Keys used inside the tool_platform claim object.
	 */
	public final static String LTI_JWT_KEY_GUID       = "guid";
	public final static String LTI_JWT_KEY_CONTACT_EMAIL  = "contact_email";
	public final static String LTI_JWT_KEY_URL        = "url";
	public final static String LTI_JWT_KEY_PRODUCT_FAMILY_CODE    = "product_family_code";
	public final static String LTI_JWT_KEY_VERSION    = "version";

	/**
	 * Keys used inside the launch_presentation claim object.
	 */
	public final static String LTI_JWT_KEY_DOC_TARGET = "document_target";
	public final static String LTI_JWT_KEY_HEIGHT     = "height";
	public final static String LTI_JWT_KEY_WIDTH      = "width";
	public final static String LTI_JWT_KEY_RETURN_URL = "return_url";
	public final static String LTI_JWT_KEY_XSTART     = "xstart";

	/**
	 * Keys used inside the lis claim object.
	 */
	public final static String LTI_JWT_KEY_PERSON_SOURCEDID           = "person_sourcedid";
	public final static String LTI_JWT_KEY_COURSE_OFFERING_SOURCEDID  = "course_offering_sourcedid";
	public final static String LTI_JWT_KEY_COURSE_SECTION_SOURCEDID   = "course_section_sourcedid";

	/**
	 * Deep Linking
	 */
	public final static String LTI_DL_CLAIM                 = "https://purl.imsglobal.org/spec/lti-dl/claim/deep_linking_settings";
	/**
	 * These are deep linking content item type values. They are case-sensitive, and this one is
	 * camel case.
	 */
	public final static String LTI_DL_TYPE_LTILINK          = "ltiResourceLink";
	public static final String LTI_DL_TYPE_LINK             = "link";
	public static final String LTI_DL_TYPE_FILE             = "file";
	public static final String LTI_DL_TYPE_HTML             = "html";
	public static final String LTI_DL_TYPE_IMAGE            = "image";
	/**
	 * This is the internal path that receives deep linking responses.
	 */
	public static final String LTI_DL_RETURN_URL_PATH       = "/webapps/blackboard/controller/lti/v2/deeplinking";
	/**
	 * Keys from here on are used inside the deep_linking_settings claim object.
	 */
	public final static String LTI_DL_KEY_RETURN_URL        = "deep_link_return_url";
	public final static String LTI_DL_NONCE_ID              = "DLNonceId";
	public final static String LTI_DL_NO_NONCE              = "NoNonce";

	/**
	 * These keys sit inside deep_linking_settings alongside the return URL.
	 */
	public final static String LTI_DL_KEY_ACCEPT_MULTIPLE   = "accept_multiple";
	public final static String LTI_DL_KEY_AUTO_CREATE       = "auto_create";

	public final static String LTI_DL_KEY_ACCEPT_COPY_ADVICE = "accept_copy_advice";
	public final static String LTI_DL_KEY_DATA              = "data";
	/**
	 * Holds a list drawn from the LTI_DL_TYPE_* values.
	 */
	public final static String LTI_DL_KEY_ACCEPT_TYPES      = "accept_types";

	/**
	 * NRPS
	 */
	public final static String LTI_NRPS_CLAIM             = "https://purl.imsglobal.org/spec/lti-nrps/claim/namesroleservice";
	/**
	 * Key inside the names and roles claim object. It is the same string as
	 * IMS_MEMBERSHIP_SERVICE_PARAM.
	 */
	public final static String LTI_NRPS_SERVICE_URL_KEY   = "context_memberships_url";
	/**
	 * service_versions holds a list, and LTI_NRPS_SERVICE_VERSION is one entry in it.
	 */
	public final static String LTI_NRPS_SERVICE_VERSION_KEY   = "service_versions";
	/**
	 * Ends with '/', so the context identifier is appended directly.
	 */
	public final static String LTI_NRPS_SERVICE_URL       = "/learn/api/v1/lti/external/namesandroles/";
	public final static String LTI_NRPS_SERVICE_VERSION   = "2.0";
	/**
	 * This is the OAuth scope a tool needs to call the names and roles service.
	 */
	public final static String LTI_NRPS_SCOPE             = "https://purl.imsglobal.org/spec/lti-nrps/scope/contextmembership.readonly";

	/**
	 * AGS
	 */
	public final static String LTI_AGS_CLAIM              = "https://purl.imsglobal.org/spec/lti-ags/claim/endpoint";

	/**
	 * These are OAuth scope strings. A token request joins several of them with spaces in the
	 * "scope" parameter.
	 */
	public final static String LTI_AGS_SCOPE_LINEITEM     = "https://purl.imsglobal.org/spec/lti-ags/scope/lineitem";
	public final static String LTI_AGS_SCOPE_LINEITEM_READONLY = "https://purl.imsglobal.org/spec/lti-ags/scope/lineitem.readonly";
	public final static String LTI_AGS_SCOPE_RESULT_READONLY  = "https://purl.imsglobal.org/spec/lti-ags/scope/result.readonly";
	public final static String LTI_AGS_SCOPE_SCORE        = "https://purl.imsglobal.org/spec/lti-ags/scope/score";

	/**
	 * Ends with '/', so the course identifier follows directly.
	 */
	public final static String LTI_AGS_SERVICE_URL_BASE   = "/learn/api/v1/lti/courses/";
	/**
	 * This is the key in the AGS endpoint claim that lists the granted scopes.
	 */
	public final static String LTI_AGS_SCOPE_KEY          = "scope";
	/**
	 * Plural and singular keys in the AGS endpoint claim. The plural one holds the line item
	 * collection URL and the singular one holds a single line item URL.
	 */
	public final static String LTI_AGS_LINEITEMS_KEY      = "lineitems";
	public final static String LTI_AGS_LINEITEM_KEY       = "lineitem";

	/**
	 * Constants for LtiJwt token.
	 */
	public final static String LTI_JWT_MESSAGE_TYPE_LTI_RESOURCE = "LtiResourceLinkRequest";
	/**
	 * These are values of the message_type claim in LTI_JWT_CLAIM_MESSAGE_TYPE.
	 */
	public final static String LTI_JWT_MESSAGE_TYPE_LTI_DEEP_LINKING_REQUEST = "LtiDeepLinkingRequest";

	/**
	 * This is sent as the iss claim. LTI 1.3 tools compare iss exactly against the issuer they
	 * registered, so any change, even an added trailing slash, makes them reject launches.
	 */
	public final static String LTI_JWT_ISSUER = "https://blackboard.com";

	/**
	 * Constants for deep_linking_settings param
	 *
	 */
	public static final String LTI_JWT_CONTENT_ITEM_DOC_TARGET_IFRAME = "iframe";
	/**
	 * Same values as the 1.1 iframe and window target constants, kept as separate literals.
	 */
	public static final String LTI_JWT_CONTENT_ITEM_DOC_TARGET_WINDOW = "window";

	/**
	 * Wildcard media type that accepts any type. The 1.1 list in LTI_CONTENT_ITEM_MEDIA_TYPES
	 * instead names three specific types.
	 */
	public static final String LTI_JWT_CONTENT_ITEM_MEDIA_TYPES = "*/*";

	public static final String LTI_JWT_RESOURCELINK_AVALABLE_START_DATETIME = "available.startDateTime";
	public static final String LTI_JWT_RESOURCELINK_AVALABLE_END_DATETIME = "available.endDateTime";

	public static final String LTI_JWT_RESOURCELINK_SUBMISSION_START_DATETIME = "submission.startDateTime";
	public static final String LTI_JWT_RESOURCELINK_SUBMISSION_END_DATETIME = "submission.endDateTime";
}
