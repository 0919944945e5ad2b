/*
 * Defines each security event kind as a constant paired with a fixed numeric code and a
 * human-readable message, both exposed through the ISecurityEventCode getters. The numeric codes
 * are not contiguous and do not follow declaration order, so callers must use getCode() rather
 * than ordinal() or values() order to identify an event.
 */
package blackboard.platform.security.event.codes;

/**
 * Enumerates the list of valid SecurityEvent Codes for the Authentication Service.
 */
public enum SecurityEventCode implements ISecurityEventCode
{
  Login(0, "User Login."), 
  InvalidUsername(1, "User Login failed due to invalid username."), 
  InvalidPassword(2,"User Login failed due to invalid password."),
  Logout(3, "User Logout."), 
  SessionExpiration(4, "User Session expired."), 
  Error(5, "Authentication Error occured."), 
  Info(6, "Authentication Information event occurred."),
  LoginCreated(7, "User Login created."), 
  PasswordChanged(8, "User Password changed."), 
  MaliciousFileDetected(9, "Malicious File Detected during file scan."), 
  MaliciousFileDeleted(10, "Maliciuos File Deleted."), 
  MaliciousFileScanStart(11, "Malicious File Scan Started."), 
  MaliciousFileScanEnd(12, "Malicious File Scan Complete."),
  InvalidXSSNonce(13, "Invalid cross-site request forgery nonce for request authenticity and exception thrown. May be an indicator of a cross-site request forgery attack."),
  InvalidUrlRedirect(14, "Invalid url in request and exception thrown. May an indicator of attempts to perform arbitrary redirects to malicious websites."),
  UrlRedirectWhitelistAdd(15, "Invalid url detection whitelist entry added."),
  UrlRedirectWhitelistRemove(16, "Invalid url detection whitelist entry removed."),
  InvalidResourceLink(17, "Invalid resource link in course package detected and ignored. May be an indicator of attempts to gain unauthorized access to resources."),
  /**
   * The codes jump from 17 to 24 here, so this constant's ordinal is 18 while getCode() returns
   * 24; no code can be computed from a position in the enum.
   */
  InvalidInlineReceipt(24, "Message not displayed on page due to invalid inline receipt message signature value. May be an indicator of attempts to perform phishing or cross-site scripting attacks."),
  WhitelistViolation(25, "Invalid string detected due to Safe HTML whitelist violation."),
  InvalidInputDetected(26, "Invalid input detected and ignored. May be an indicator of attempts to perform phishing or cross-site scripting attacks."),
  /**
   * Declared before the codes 50 and 52 below, so iterating values() does not yield codes in
   * ascending order.
   */
  ProblemProcessingFile(60, "Problem Processing File Uploaded by Untrusted User"),
  /**
   * The largest code, 1026, sits between 60 and 50 in the declaration order.
   */
  InvalidPkIdDetected(1026, "Invalid PkId detected. May be an indicator of attempts to perform phishing or an area that requires an update to use the new API."),
  ResourceForbidden(50, "User or service did not possess necessary entitlement to access the resource. A server receives valid credentials that are not adequate to gain access."),
  UnauthorizedAccessAttempted(52, "Unauthorized attempt to access resource and lacks valid authentication credentials for the target resource."),
  EncryptionKeyCreated(70, "Encryption key created."),
  EncryptionKeyRemoved(72, "Encryption key removed.");

  /**
   * Each constant's code and message are set once by the constructor and never change.
   */
  private final int _code;
  private final String _message;

  private SecurityEventCode(int code, String message)
  {
    this._code = code;
    this._message = message;
  }

  public int getCode() {
    return this._code;
  }

  public String getMessage() {
    return this._message;
  }
}
