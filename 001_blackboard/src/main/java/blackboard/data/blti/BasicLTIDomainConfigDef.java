/*
 * Property names for BasicLTIDomainConfig. Every value except pk1 and splashMsgType equals the def
 * attribute on one of that class's @Column fields, so a value here must change together with its
 * column's def.
 */
package blackboard.data.blti;

import blackboard.data.IdentifiableDef;

public interface BasicLTIDomainConfigDef extends IdentifiableDef {

  public static final String PK1 = "pk1";
  public static final String BATCH_UID = "batchUid";
  public static final String CUSTOM_PARAMETERS = "customParameters";
  public static final String KEY = "authKey";
  public static final String SECRET = "authSecret";
  public static final String SEND_USER_DATA = "sendUserData";
  public static final String SPLASH = "splash";
  public static final String SPLASH_MESSAGE = "splashMsg";
  public static final String SPLASH_MESSAGE_TYPE = "splashMsgType";
  public static final String STATUS = "configStatus";
  public static final String USER_NAME = "userName";
  public static final String USER_ROLE = "userRole";
  public static final String USER_EMAIL = "userEmail";
  public static final String UUID = "uuid";
  public static final String LTI_TYPE = "ltiType";
  public static final String MEMBERSHIP_SERVICE = "membershipService";
  public static final String CLIENT_ID = "clientId";
  public static final String NAME = "name";
  public static final String DESCRIPTION = "description";
  public static final String DEPLOYMENT_ID = "deploymentId";
  public static final String PUBLIC_KEY = "publicKey";
  public static final String ALGORITHM = "algorithm";
  public static final String GRADE_SERVICE = "gradeService";
  /**
   * The value is spelled intiateLoginUrl to match the def on the init_login_url column of
   * BasicLTIDomainConfig, and the two must stay identical.
   */
  public static final String INITIATE_LOGIN_URL = "intiateLoginUrl";
  public static final String REDIRECT_URL = "redirectUrl";

}
