package blackboard.data.blti;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.blti.BasicLTILauncher;
import blackboard.platform.blti.util.BasicLTIUtility;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

/**
 * Persistent LTI tool domain configuration; fields map to columns by their Column annotations and
 * are listed at the end of the class.
 */
@Table(value = "blti_domain_config")
public class BasicLTIDomainConfig extends AbstractIdentifiable {

  /**
   * Identifies this class to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType(BasicLTIDomainConfig.class);

  public BasicLTIDomainConfig() {}

  @Length(max = 255, message = "validation.key.length", bundle = "blti")
  public String getKey() { return _key; }
  public void setKey(String key) { _key = key; }

  @Length(max = 255, message = "validation.secret.length", bundle = "blti")
  public String getSecret() { return _secret; }
  public void setSecret(String secret) { _secret = secret; }

  public Status getStatus() { return _status; }
  public void setStatus(Status status) { _status = status; }

  /**
   * @return Whether or not user data should be sent to the LMS
   */
  public SendUserData getSendUserData() { return _sendUserData; }
  public void setSendUserData(SendUserData sendUserData) { _sendUserData = sendUserData; }

  public boolean isSendRole() { return _sendRole; }
  public void setSendRole(boolean sendRole) { _sendRole = sendRole; }
  public boolean isSendName() { return _sendName; }
  public void setSendName(boolean sendName) { _sendName = sendName; }
  public boolean isSendEmail() { return _sendEmail; }
  public void setSendEmail(boolean sendEmail) { _sendEmail = sendEmail; }
  public boolean isSendBatchUid() { return _sendBatchUid; }
  public void setSendBatchUid(boolean sendBatchUid) { _sendBatchUid = sendBatchUid; }

  public boolean isUseSplash() { return _useSplash; }
  public void setUseSplash(boolean useSplash) { _useSplash = useSplash; }
  public FormattedText getSplashMessage() { return _splashMessage; }
  public void setSplashMessage(FormattedText splashMessage) { _splashMessage = splashMessage; }

  /**
   * Sets the primary host, which is the first one in the list, and used as the basis of URL or
   * server matching.
   */
  public void setPrimaryHost(BasicLTIDomainHost primaryHost) { this._primaryHost = primaryHost; }

  /**
   * @return true if the admin has specified params
   */
  public boolean hasAdminCustomParams() {
    // Parses the stored custom-parameter string on every call rather than caching it.
    return !getCustomParameters().isEmpty();
  }

  public BasicLTIDomainHost getPrimaryHost() { return _primaryHost; }

  public void setSecondaryHosts(List<BasicLTIDomainHost> secondaryHosts) {
    this._secondaryHosts = secondaryHosts;
  }

  /**
   * @return the list of secondary hosts.
   */
  public List<BasicLTIDomainHost> getSecondaryHosts() { return _secondaryHosts; }

  /**
   * @return the list of primary and secondary hosts.
   */
  public List<BasicLTIDomainHost> getAllHosts() {
    // A fresh list is built on each call, so callers may change the result without touching this
    // config's hosts; the primary host, when set, always comes first.
    List<BasicLTIDomainHost> all = new ArrayList<BasicLTIDomainHost>();
    if (_primaryHost != null) {
      all.add(_primaryHost);
    }
    // Throws a NullPointerException if setSecondaryHosts was given null, since the list is only
    // replaced, never checked.
    all.addAll(_secondaryHosts);
    return all;
  }

  /**
   * @return count of the number of tools (i.e. content handlers) registered under this config.
   */
  public int getUsageCount() { return _usageCount; }
  public void setUsageCount(int usageCount) { this._usageCount = usageCount; }

  /**
   * @return count of the number of placements registered under this config.
   */
  public int getPlacementCount() { return _placementCount; }
  public void setPlacementCount(int placementCount) { this._placementCount = placementCount; }

  /**
   * Returns a map rebuilt from the stored string, so changes to it are not saved until passed back
   * to setCustomParameters.
   */
  public Map<String, String> getCustomParameters() {
    return BasicLTIUtility.dbValueToMap(_customParameters);
  }

  public void setCustomParameters(Map<String, String> customParameters) {
    _customParameters = BasicLTIUtility.mapToDbValue(customParameters);
  }

  public boolean isSendUuid() {
    // The column may load as null for older rows; null reads as false, although a new config
    // starts with true.
    return _sendUuid == null ? false : _sendUuid;
  }

  public void setSendUuid(boolean sendUuid) {
    this._sendUuid = sendUuid;
  }

  /**
   * @return the LTI version type supported by this configuration
   */
  public LTIType getLtiType() {
    return _ltiType;
  }

  /**
   * @param ltiType the Lti Type to set
   */
  public void setLtiType(LTIType ltiType) {
    this._ltiType = ltiType;
  }

  public boolean isMembershipServiceAllowed() {
    // Null from the database reads as false.
    return BooleanUtils.isTrue(_membershipService);
  }

  public void setMembershipService(boolean membershipService) {
    this._membershipService = membershipService;
  }

  public String getClientId() {
    return _clientId;
  }

  public void setClientId(String clientId) {
    _clientId = clientId;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getDescription() {
    return _description;
  }

  public void setDescription(String description) {
    _description = description;
  }

  public String getDeploymentId() {
    return _deploymentId;
  }

  public void setDeploymentId(String deploymentId) {
    _deploymentId = deploymentId;
  }

  public String getPublicKey() {
    return _publicKey;
  }

  public void setPublicKey(String publicKey) {
    _publicKey = publicKey;
  }

  public String getAlgorithm() {
    return _algorithm;
  }

  public void setAlgorithm(String algorithm) {
    _algorithm = algorithm;
  }

  public boolean isGradeServiceAllowed() {
    return BooleanUtils.isTrue(_gradeService);
  }

  public void setGradeService(boolean gradeService) {
    _gradeService = gradeService;
  }

  public String getInitiateLoginUrl() {
    return _initiateLoginUrl;
  }

  public void setInitiateLoginUrl(String initiateLoginUrl) {
    _initiateLoginUrl = initiateLoginUrl;
  }

  public String getRedirectUrl() {
    return _redirectUrl;
  }

  public void setRedirectUrl(String redirectUrl) {
    _redirectUrl = redirectUrl;
  }

  /**
   * Helper method to return the correct enum representation of the setting for sending a user id
   * to the LMS.
   *
   * @return the IdTypeToSend based on the config settings
   */
  public BasicLTILauncher.IdTypeToSend getIdTypeToSend() {
    // Order matters: an LTI_JWT config always sends the UUID, whatever the uuid, batch UID or send
    // flags say. Otherwise UUID wins over batch UID, and PK1 is the fallback when both are off.
    if (_ltiType == LTIType.LTI_JWT) {
      return BasicLTILauncher.IdTypeToSend.UUID;
    } else if (isSendUuid()) {
      return BasicLTILauncher.IdTypeToSend.UUID;
    } else if (isSendBatchUid()) {
      return BasicLTILauncher.IdTypeToSend.BATCH_UID;
    } else {
      return BasicLTILauncher.IdTypeToSend.PK1;
    }
  }

  /**
   * Indicates whether the key and secret should be registered against each link
   * instead of the whole domain.
   *
   * @return true if the key and secret are not set for the whole config
   */
  public boolean isPerLinkCredentials() {
    // LTI_JWT configs never use per-link OAuth credentials, even when key and secret are empty.
    if (_ltiType == LTIType.LTI_JWT) {
      return false;
    }
    // A single missing value is enough: a key without a secret, or a secret without a key, also
    // means per-link credentials.
    return StringUtil.isEmpty(_key) || StringUtil.isEmpty(_secret);
  }

  /**
   * The letters map by position to the constants below and are what the config_status column
   * holds; reordering either list changes how stored rows are read.
   */
  @EnumValueMapping(values = {"A", "E", "N"})
  public static enum Status {
    /** Approved. Hosts matching this config can be launched. */
    Approved,
    /**
     * Excluded. Hosts matching this config will be excluded from launch: that is, an error will be 
     * displayed.
     */
    Excluded,
    /** Needs approval. The host matching this config can not be launched until approved. An 
     * administrator must approve the config.*/
    NeedsApproval
  }

  /**
   * The letters map by position to Never, SSLOnly and Always; keep both lists in the same order.
   */
  @EnumValueMapping(values = {"N", "S", "Y"})
  public static enum SendUserData {
    /** Never send the user data to the LMS */
    Never,
    /** Send only over secure connections */
    SSLOnly,
    /** Always send them */
    Always
  }

  /**
   * The codes map by position: "1" LTI1, "2" LTI2, "A" All, "3" LTI_JWT; LTI_JWT was appended
   * after All, so keep this order.
   */
  @EnumValueMapping(values = {"1", "2", "A", "3"})
  public static enum LTIType {
    LTI1,
    LTI2,
    // used for searches to find both LTI1 and LTI2
    All,
    LTI_JWT
  }

  @Column(value = "auth_key", def = "authKey", multiByte = true)
  private String _key;

  @Column(value = "auth_secret", def = "authSecret", multiByte = true)
  private String _secret;

  /**
   * New configs start as needing approval and so cannot launch until an administrator approves
   * them.
   */
  @Column(value = "config_status", def = "configStatus")
  private Status _status = Status.NeedsApproval;

  @Column(value = "send_user_data", def = "sendUserData")
  private SendUserData _sendUserData = SendUserData.Never;

  @Column(value = "user_role_ind", def = "userRole")
  private Boolean _sendRole = false;

  @Column(value = "user_name_ind", def = "userName")
  private Boolean _sendName = false;

  @Column(value = "user_email_ind", def = "userEmail")
  private Boolean _sendEmail = false;

  @Column(value = "batch_uid_ind", def = "batchUid")
  private Boolean _sendBatchUid = false;

  @Column(value = "splash_ind", def = "splash")
  private Boolean _useSplash = false;

  @Column(value = { "splash_msg", "splash_msg_type" }, def = "splashMsg", lob = true, multiByte = true)
  private FormattedText _splashMessage;

  @Column(value = "custom_parameters", def = "customParameters", lob = true, multiByte = true)
  private String _customParameters;

  /**
   * Defaults to true, unlike the other send flags, so a new config sends the UUID as its user id.
   */
  @Column(value = "uuid_ind", def = "uuid")
  private Boolean _sendUuid = true;

  @Column(value = "lti_type", def = "ltiType")
  private LTIType _ltiType = LTIType.LTI1;

  @Column(value = "membership_service_ind", def = "membershipService")
  private Boolean _membershipService = false;

  /**
   * Client ID to use for JWT communication
   */
  @Column(value = "client_id", def = "clientId")
  private String _clientId;
  
  /**
   * Name of the tool domain config
   */
  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  /**
   * Description of the tool domain config
   */
  @Column(value = "description", def = "description", multiByte = true)
  private String _description;

  /**
   * Deployment ID that will be launched against
   */
  @Column(value = "deployment_id", def = "deploymentId")
  private String _deploymentId;

  /**
   * Public certificate used for verifying content coming back from LTI 1.3 tool
   */
  @Column(value = "public_key", def = "publicKey")
  private String _publicKey;

  /**
   * Algorithm for the signature on the public certificate
   */
  @Column(value = "algorithm", def = "algorithm")
  private String _algorithm;

  /**
   * Defines whether grading to the host is allowed
   */
  @Column(value = "grade_service_ind", def = "gradeService")
  private Boolean _gradeService = false;

  /**
   * URL used for LTI 1.3 to initiate login. Called an "endpoint" in the configuration set up by
   * the customer
   */
  @Column(value = "init_login_url", def = "intiateLoginUrl")
  private String _initiateLoginUrl;

  /**
   * URL used for LTI 1.3 tool to callback to Blackboard after confirming the login was valid.
   * Called an "endpoint" in the configuration set up by the customer
   */
  @Column(value = "redirect_url", def = "redirectUrl")
  private String _redirectUrl;

  /** The primary host is the first in the list and the basis for URL or server-name matching. */
  private BasicLTIDomainHost _primaryHost;
  /**
   * Starts empty rather than null so getAllHosts can add it directly.
   */
  private List<BasicLTIDomainHost> _secondaryHosts = new ArrayList<BasicLTIDomainHost>();
  private int _usageCount = 0;
  private int _placementCount = 0;

}
