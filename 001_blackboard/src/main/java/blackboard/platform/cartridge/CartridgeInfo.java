/*
 * Read-only accessors describing a downloadable cartridge: its identifier, publisher, title,
 * request URL, serial number, secret, license text and type.
 */
package blackboard.platform.cartridge;

import blackboard.data.course.Cartridge;

public interface CartridgeInfo
{
  /**
   * @return ISBN of the cartridge
   */
  public String getIdentifier();

  public String getPublisher();

  public String getTitle();

  public String getRequestUrl();

  public String getSerialNo();

  public String getSecret();

  public String getLicenseText();

  public Cartridge.Type getType();
}
