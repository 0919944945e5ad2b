/*
 * Abstract PIN validator whose getInstance picks the implementation from the cartridge:
 * EpackPinValidator for an EPACK-type cartridge, and CartridgePinValidator for every other type
 * and for a null cartridge.
 */
package blackboard.platform.cartridge;

import blackboard.data.course.Cartridge;
import blackboard.data.course.Course;
import blackboard.data.user.User;

import java.io.IOException;
import java.net.MalformedURLException;

public abstract class PinValidator
{
  public abstract PinValidationResult validate(Course course, User user, String access) throws MalformedURLException,
      IOException;

  public static PinValidator getInstance(Cartridge cartridge)
  {
    if (cartridge != null && Cartridge.Type.EPACK.equals(cartridge.getType()))
      return new EpackPinValidator(cartridge);

    return new CartridgePinValidator(cartridge);
  }
}
