/*
 * Validates an ePack PIN with an HTTP GET to the cartridge's own request URL. It gathers the PIN,
 * the institution and organisation ids, the identifier, a random sequence number fixed per
 * instance, the user and course batch ids and the serial number. It signs them with a MAC, a hash
 * of their concatenation plus the decrypted shared secret, then adds a service version and
 * function name. EpackValidationResult parses the reply against the cartridge and the sequence
 * number, and any non-valid code becomes a localized support message.
 */
package blackboard.platform.cartridge;

import blackboard.data.course.Cartridge;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

public class EpackPinValidator extends PinValidator
{
  public EpackPinValidator(Cartridge cartridge)
	{
	  _cartridge = cartridge;
		// Drawn once per instance, so every request from this validator sends the same number and
		// passes it to the reply parsing.
		_sequenceNumber = Integer.toString(this.generateSequenceNumber());
	}
	
	@Override
  public PinValidationResult validate(Course course, User user, String pin)
  {
	  EpackValidationResult.Code result = validatePin(pin, user, course);
		
  	if (result.isValid())
    {
  	  return PinValidationResult.VALID;
    }
    else
    {
      // The message key comes from the result code and is looked up in the content_exchange
      // bundle.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "content_exchange" );
      String message = bundle.getString( result.getMessageKey() );

      return new EpackPinValidationResult( message );
    }
  }
  
	public EpackValidationResult.Code validatePin(String pin, User user, Course course)
	{
	  String serverResponse;
		
	  // Any exception from building the request, making the HTTP call or parsing the reply is
	  // logged and returned as the UNKNOWN code instead of propagating.
	  try
		{
    	// Initiate a connection to the license validation server - which should be the 
	  	// server that the cartridge was loaded from (the cartridge API property "RequestURL")
	  	// Validate the cartridge PIN:
		  serverResponse = performValidation(pin, user, course);

      EpackValidationResult pinValidateResult = new EpackValidationResult(serverResponse);
      return pinValidateResult.getResultCode(_cartridge, _sequenceNumber);
		}
		catch(Exception e)
		{
		  LogServiceFactory.getInstance().logError("Unexpected exception", e);
			return EpackValidationResult.Code.UNKNOWN;
		}  
  }
	
	private String performValidation(String pin, User user, Course course) throws HttpException, IOException
	{
    Map<PinValidationParam, String> nvList = getValidationParameters(pin, user.getBatchUid(), course.getBatchUid());
    return sendRequestToServer(nvList);
	}
	
  /**
   * Protected so a subclass can replace the network call. The reply body is returned whatever the
   * HTTP status, and the connection is released in finally even when execution throws.
   */
  protected String sendRequestToServer(Map<PinValidationParam, String> nvList) throws IOException, HttpException
  {
    NameValuePair[] formData = convertFormDataMapToArray(nvList);
    
    GetMethod get = new GetMethod(_cartridge.getRequestUrl());
    get.setQueryString(formData);

    try
    {      
      HttpClient httpClient = new HttpClient();
      httpClient.executeMethod(get);

      return get.getResponseBodyAsString();
    }
    finally
    {
      get.releaseConnection();
    }
  }
  
  private NameValuePair[] convertFormDataMapToArray(Map<PinValidationParam, String> nvList)
  {
    // Each map entry becomes one pair, so the array is filled exactly. HashMap iteration leaves
    // the query parameter order unfixed, and the MAC does not depend on that order.
    NameValuePair[] formData = new NameValuePair[nvList.size()];
    int nvCount = 0;
    for(Map.Entry<PinValidationParam, String> urlParam : nvList.entrySet())
    {
      formData[nvCount++] = new NameValuePair(urlParam.getKey().getUrlParam(), urlParam.getValue());
    }
    return formData;
  }
	
  /**
   * Zero institution or organisation ids, a null identifier and an empty serial number are left
   * out of the map. A null person batch uid is sent as the text null. For example, instId 0 and
   * orgId 42 put only ORGID=42.
   */
  private Map<PinValidationParam, String> getValidationParameters(String pin, String personBatchUid, String courseBatchUid)
  {
    Map<PinValidationParam, String> nvList = new HashMap<PinValidationParam, String>();
    
    nvList.put(PinValidationParam.PIN, pin);
    String data = Long.toString(_cartridge.getInstId());
    if(!data.equals("0"))
    {
      nvList.put(PinValidationParam.INSTID, data);
    }

    data = Long.toString(_cartridge.getOrgId());
    if(!data.equals("0"))
    {
      nvList.put(PinValidationParam.ORGID, data);
    }

    data = _cartridge.getIdentifier();
    if (data != null)
    {
      nvList.put(PinValidationParam.ISBN, data);
    }
    
    nvList.put(PinValidationParam.SEQNO, this._sequenceNumber);
    nvList.put(PinValidationParam.ID, "" + personBatchUid);

    nvList.put(PinValidationParam.COURSE, courseBatchUid);
       
    data = _cartridge.getSerialNo();
    if( StringUtil.notEmpty( data ) )
    {
      nvList.put(PinValidationParam.SERIALNO, data);
    }
    
    addMacToRequest(nvList);
    
    // Version number of the ePack validation service
    nvList.put(PinValidationParam.VERSION, "3");
    
    nvList.put(PinValidationParam.FUNCTION, "VALIDATE_PIN");
    return nvList;
  }

  /**
   * Joins the present values in the fixed order PIN, INSTID, ORGID, ISBN, SEQNO, ID, COURSE,
   * SERIALNO with no separators. For example, PIN 1234, ISBN 978, SEQNO 56, ID u1 and COURSE c1
   * give 123497856u1c1, which is hashed with the secret appended.
   */
  private void addMacToRequest(Map<PinValidationParam, String> nvList)
  {
    StringBuilder macBuffer = new StringBuilder();
    addMacParameter(macBuffer, nvList, PinValidationParam.PIN, false);
    addMacParameter(macBuffer, nvList, PinValidationParam.INSTID, true);
    addMacParameter(macBuffer, nvList, PinValidationParam.ORGID, true);
    addMacParameter(macBuffer, nvList, PinValidationParam.ISBN, false);
    addMacParameter(macBuffer, nvList, PinValidationParam.SEQNO, false);
    addMacParameter(macBuffer, nvList, PinValidationParam.ID, false);
    addMacParameter(macBuffer, nvList, PinValidationParam.COURSE, false);
    addMacParameter(macBuffer, nvList, PinValidationParam.SERIALNO, false);
    String secret = EPackUtils.sharedDecrypt(_cartridge.getSecret(), _cartridge.getIdentifier());
    
    String macCode = generateRequestMac(macBuffer.toString(), secret);
    nvList.put(PinValidationParam.MAC, macCode);
  }

  /**
   * Absent keys are skipped, and with ignoreZeros so is a value of "0", so missing parameters add
   * nothing to the MAC text.
   */
  private void addMacParameter(StringBuilder macBuffer, Map<PinValidationParam, String> nvList,
      PinValidationParam param, boolean ignoreZeros)
  {
    String value = nvList.get(param);
    if (null == value)
    {
      return;
    }
    
    if (ignoreZeros && "0".equals(value))
    {
      return;
    }
    
    macBuffer.append(value);
  }

  /**
   * Returns a value from 0 to 9998, because nextInt excludes its bound.
   */
  protected int generateSequenceNumber()
  {
    int high = 9999;
    return _random.nextInt(high);
  }
  
  /**
   * Hashes the parameter text with the secret appended directly, with no separator, and
   * upper-cases the resulting hash text.
   */
  public static String generateRequestMac(String macParams, String secret)
  {
    return SecurityUtil.calculateHash(macParams + secret).toUpperCase();
  }
  
  /**
   * Each constant's text is the exact query parameter name sent to the server.
   */
  @VisibleForTesting
  protected static enum PinValidationParam
  {
    PIN("PIN"),
    INSTID("INSTID"),
    ORGID("ORGID"),
    ISBN("ISBN"),
    SEQNO("SEQNO"),
    ID("ID"),
    COURSE("COURSE"),
    SERIALNO("SERIALNO"),
    MAC("MAC"),
    VERSION("VERSION"),
    FUNCTION("FUNCTION");
    
    private PinValidationParam(String urlParam)
    {
      _urlParam = urlParam;
    }
    
    public String getUrlParam()
    {
      return _urlParam;
    }

    private String _urlParam;
  }

  private final Cartridge _cartridge;
  private final String _sequenceNumber;
  
  /**
   * One generator is shared by all instances; java.util.Random is thread-safe for concurrent
   * nextInt calls.
   */
  private static final Random _random = new Random();
}
