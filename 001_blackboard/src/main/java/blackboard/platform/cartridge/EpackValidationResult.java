/*
 * Parses an ePack validation server response of the form KEY=VALUE&KEY=VALUE into a result code,
 * reason, expiry, sequence number and MAC, then turns them into a Code. getResultCode is the entry
 * point. It calls parseResults, which checks in order that the code and reason are present, that
 * the echoed sequence number matches the one sent, and that a MAC recomputed with the cartridge's
 * decrypted shared secret matches the received one. Only then does it map the code and reason
 * pairs. Any result that the Code enum marks as not expected is logged as an error.
 */
package blackboard.platform.cartridge;

import blackboard.data.course.Cartridge;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class EpackValidationResult
{
  private String _resultCode;
  private String _reason;
  private String _expiration;
  private String _seqno;
  private String _mac;

  /**
   * A null response leaves every field null, so parseResults later returns UNKNOWN.
   */
  public EpackValidationResult(String serverResponse) {
    if (null == serverResponse) {
      return;
    }

    Map<String, String> resultArgs = new HashMap<String, String>();
    // Splitting on both separators gives alternating keys and values, so "RC=0&REASON=0" becomes
    // [RC, 0, REASON, 0], which is read in pairs starting at even indices.
    String[] parts = serverResponse.trim().split("&|=");
    for (int i = 0; i < parts.length; i = i+2) {
      // A trailing key with no value is dropped, a repeated key keeps its last value, and any key
      // absent from the response stays null.
      if (i+1 < parts.length)
        resultArgs.put(parts[i].trim(), parts[i+1].trim());
    }
    _resultCode = resultArgs.get("RC");
    _reason = resultArgs.get("REASON");
    _expiration = resultArgs.get("EXPIRY");
    _seqno = resultArgs.get("SEQNO");
    _mac = resultArgs.get("MAC");
  }

  /**
   * Rebuilds the MAC input by joining result code, reason, expiration and sequence number in that
   * fixed order, with a null field appended as the text null, then compares the generated value
   * with the received MAC.
   */
  private boolean validateResponseMac(String secret) {
    StringBuilder macBuffer = new StringBuilder();
    macBuffer.append(_resultCode);
    macBuffer.append(_reason);
    macBuffer.append(_expiration);
    macBuffer.append(_seqno);
    String mac = EpackPinValidator.generateRequestMac(macBuffer.toString(), secret);
    return mac.equals(_mac);
  }

  /**
   * Returns the parsed Code and logs an error for any code whose expectedResult flag is false,
   * which includes TEMPORARY_ACCESS and UNKNOWN as well as the rejections.
   */
  public Code getResultCode(Cartridge cartridge, String originalSequenceNumber) {
    Code resultCode = parseResults(cartridge, originalSequenceNumber);
    if(!resultCode.isExpectedResult())
    {
      String msg = "Unexpected resultCode (%s) and reason (%s) for cartridge %s";
      LogServiceFactory.getInstance().logError(String.format(msg, _resultCode, _reason, cartridge.getIdentifier()));
    }

    return resultCode;
  }

  private Code parseResults(Cartridge cartridge, String originalSequenceNumber)
  {
    if (StringUtil.isEmpty(_resultCode) || StringUtil.isEmpty(_reason))
      return Code.UNKNOWN;

    // The sequence number is checked before the MAC, so a mismatched reply is rejected without
    // decrypting the secret; originalSequenceNumber must be non-null because equals is called on
    // it.
    if (!originalSequenceNumber.equals(_seqno))
      return Code.REJECTED_INVALID_SEQNO;

    // The cartridge's stored secret is decrypted together with its identifier to give the key for
    // the MAC check.
    String shared = EPackUtils.sharedDecrypt(cartridge.getSecret(), cartridge.getIdentifier());

    if (!validateResponseMac(shared))
      return Code.REJECTED_INVALID_MAC_RECEIVED;

    // Success
    if (_resultCode.equals("0"))
      return Code.SUCCESS;


    else if (_resultCode.equals("43"))
    {
      // Under code 43, reason 43 means a pending card payment, while reason 0 and any other reason
      // both give plain temporary access.
      if (_reason.equals("0"))
        return Code.TEMPORARY_ACCESS;
      else if (_reason.equals("43"))
        return Code.TEMPORARY_ACCESS_CREDIT_CARD_PENDING;
      else
        return Code.TEMPORARY_ACCESS;
    }

    else if (_resultCode.equals("86"))
    {
      // Under code 86 each listed reason maps to one rejection; an unlisted reason falls through
      // to UNKNOWN below.
      if (_reason.equals("1"))
        return Code.REJECTED_NO_SUCH_PIN;
      else if (_reason.equals("2"))
        return Code.REJECTED_PIN_IN_USE;
      else if (_reason.equals("3"))
        return Code.REJECTED_INVALID_ORGID;
      else if (_reason.equals("4"))
        return Code.REJECTED_INVALID_MAC_SENT;
      else if (_reason.equals("5"))
        return Code.REJECTED_INVALID_ID_OR_RETRANSMISSION;
      else if (_reason.equals("6"))
        return Code.REJECTED_INVALID_INSTID;
      else if (_reason.equals("7"))
        return Code.REJECTED_INVALID_ISBN;
      else if (_reason.equals("8"))
        return Code.REJECTED_CANCELLED_PURCHASE;
      else if (_reason.equals("85"))
        return Code.REJECTED_PIN_NOT_AUTHORIZED;
      else if (_reason.equals("86"))
        return Code.REJECTED_CREDIT_CARD_DECLINED;
    }

    return Code.UNKNOWN;
  }

  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append("resultCode=").append(_resultCode);
    ret.append("; reason=").append(_reason);
    ret.append("; expiration=").append(_expiration);
    ret.append("; seqno=").append(_seqno);
    ret.append("; mac=").append(_mac);
    return ret.toString();
  }

  //This enum represents the allowed types of result codes, and defines
  // their corresponding localization message keys.
  //expectedResult refers to whether the result is expected.
  public enum Code {
    SUCCESS(true, null),

    REJECTED_NO_SUCH_PIN(true, "epack.validation.result.rejected_no_such_pin"),
    REJECTED_PIN_IN_USE(true, "epack.validation.result.rejected_pin_in_use"),
    REJECTED_PIN_NOT_AUTHORIZED(true, "epack.validation.result.rejected_access_code_not_authorized"),

    REJECTED_INVALID_ORGID(false, null),
    REJECTED_INVALID_MAC_SENT(false, null),
    REJECTED_INVALID_ID_OR_RETRANSMISSION(false, null),
    REJECTED_INVALID_INSTID(false, null),
    REJECTED_INVALID_ISBN(false, null),
    REJECTED_CANCELLED_PURCHASE(false, null),
    REJECTED_CREDIT_CARD_DECLINED(false, null),

    REJECTED_INVALID_MAC_RECEIVED(false, null),
    REJECTED_INVALID_SEQNO(false, null),

    TEMPORARY_ACCESS(false, null),
    TEMPORARY_ACCESS_CREDIT_CARD_PENDING(false, null),

    UNKNOWN(false, null);

    private String _messageKey;
    private boolean _expectedResult;

    private Code(boolean expectedResult, String messageKey) {
      _messageKey = messageKey;
      _expectedResult = expectedResult;
    }

    /**
     * Only SUCCESS counts as valid; TEMPORARY_ACCESS does not.
     */
    public boolean isValid() {
      return SUCCESS.equals(this);
    }

    public boolean isExpectedResult() {
      return _expectedResult;
    }

    /**
     * Every unexpected code returns the shared unexpected-failure key, so only the three expected
     * rejections expose their own key, and SUCCESS returns null.
     */
    public String getMessageKey() {
      if(!_expectedResult)
        return "epack.validation.result.unexpected.failure";

      return _messageKey;
    }
  }
}
