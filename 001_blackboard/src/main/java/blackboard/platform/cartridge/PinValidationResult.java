/*
 * Holds the boolean outcome of a PIN check, with shared VALID and INVALID instances and support
 * instructions that subclasses can set through the protected field.
 */
package blackboard.platform.cartridge;

//Result of PIN validation
public class PinValidationResult
{
  public static final PinValidationResult VALID = new PinValidationResult(true);
  public static final PinValidationResult INVALID = new PinValidationResult(false);

  private final boolean _valid;
  protected String _supportInstructions;

  protected PinValidationResult(boolean valid) {
    _valid = valid;
  }

  public boolean isValid() {
    return _valid;
  }

  public String getSupportInstructions() {
    return _supportInstructions;
  }
}
