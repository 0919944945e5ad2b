/*
 * Takes the cartridge details once, in the private constructor that create wraps, from the
 * response headers of a URLConnection to the cartridge server; the getters only return the stored
 * values. A header the server leaves out is kept as null, except the cartridge type, which falls
 * back to Cartridge.Type.DEFAULT.
 */
package blackboard.platform.cartridge;

import blackboard.data.course.Cartridge;
import blackboard.util.StringUtil;

import java.net.URLConnection;

/**
 * Cartridge information that the cartridge server sends in the response headers of a download.
 */
public class BbCartridgeInfo implements CartridgeInfo
{
  static final String HDR_IDENTIFIER = "X-Identifier";
  static final String HDR_PUBLISHER_NAME = "X-Publisher-name";
  static final String HDR_TITLE = "X-Title";
  static final String HDR_SERIAL_NO = "X-Serial-no";
  static final String HDR_SECRET = "X-Secret";
  static final String HDR_LICENSE_TEXT = "X-License-text";
  static final String HDR_TYPE = "X-Cartridge-type";

  private final String _identifier;
  private final String _publisher;
  private final String _title;
  private final String _requestUrl;
  private final String _serialNo;
  private final String _secret;
  private final String _licenseText;
  private final Cartridge.Type _type;

  /**
   * Reading a header makes the connection connect and fetch the response headers if it has not
   * done so yet.
   */
  private BbCartridgeInfo(URLConnection uc)
  {
    _identifier = uc.getHeaderField(HDR_IDENTIFIER);
    _publisher = uc.getHeaderField(HDR_PUBLISHER_NAME);
    _title = uc.getHeaderField(HDR_TITLE);
    // Unlike the other fields, this comes from the connection's URL, not from a header.
    _requestUrl = uc.getURL().toExternalForm();
    _serialNo = uc.getHeaderField(HDR_SERIAL_NO);
    _secret = uc.getHeaderField(HDR_SECRET);
    _licenseText = uc.getHeaderField(HDR_LICENSE_TEXT);
    String type = uc.getHeaderField(HDR_TYPE);
    // An empty or missing X-Cartridge-type header gives DEFAULT; any other text goes to
    // Cartridge.Type.fromExternalString.
    _type = StringUtil.isEmpty(type) ? Cartridge.Type.DEFAULT : Cartridge.Type.fromExternalString(type);
  }

  /**
   * Reads the cartridge information from the headers of the server's response.
   */
  public static BbCartridgeInfo create(URLConnection uc)
  {
    // Each call builds a new, unchangeable record from the given connection.
    return new BbCartridgeInfo(uc);
  }

  @Override
  public String getIdentifier()
  {
    return _identifier;
  }

  @Override
  public String getPublisher()
  {
    return _publisher;
  }

  @Override
  public String getTitle()
  {
    return _title;
  }

  @Override
  public String getRequestUrl()
  {
    return _requestUrl;
  }

  @Override
  public String getSerialNo()
  {
    return _serialNo;
  }

  @Override
  public String getSecret()
  {
    return _secret;
  }

  @Override
  public String getLicenseText()
  {
    return _licenseText;
  }

  @Override
  public Cartridge.Type getType()
  {
    return _type;
  }
}
