/*
 * Checks a PIN by sending it, with the cartridge identifier, to the enrollment script on the
 * configured validation server, and judges it by the HTTP status alone. A 200 reply means valid.
 * Any other reply becomes a failure result that holds the status, the message and the publisher
 * and support headers, which are null when the server leaves them out.
 */
package blackboard.platform.cartridge;

import blackboard.data.course.Cartridge;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.util.URLUTF8Encoder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CartridgePinValidator extends PinValidator
{
  public CartridgePinValidator(Cartridge cartridge)
  {
    _cartridge = cartridge;
  }

  @Override
  public PinValidationResult validate(Course course, User user, String pin) throws MalformedURLException, IOException
  {
    URL url = getValidationUrl(pin);
    HttpURLConnection uc = CartridgeDownloader.getUrlConnection(url);

    if (HttpURLConnection.HTTP_OK == uc.getResponseCode())
    {
      return PinValidationResult.VALID;
    }
    return new CartridgePinValidationResult(uc.getResponseCode(), uc.getResponseMessage(), 
        uc.getHeaderField(HDR_PUBLISHER_NAME), uc.getHeaderField(HDR_SUPPORT_INSTR));
  }
  
  private URL getValidationUrl(String pin) throws MalformedURLException
  {
    StringBuilder urlStr = new StringBuilder();
    urlStr.append("http://");
    urlStr.append(DownloadUrl.lookupValidationServer());
    urlStr.append("/cgi-bin/bbenroll");
    // the pin is user input, so it is encoded to keep it a single query value
    urlStr.append("?pin=").append(pin == null ? "null" : URLUTF8Encoder.encode(pin));
    urlStr.append("&cid=").append(_cartridge == null? "null" : _cartridge.getIdentifier());
    return new URL(urlStr.toString());
  }

  
  private final Cartridge _cartridge;
  
  private static final String HDR_PUBLISHER_NAME = "X-Publisher-name";
  private static final String HDR_SUPPORT_INSTR = "X-Support-instruction";
}
