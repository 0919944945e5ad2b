/*
 * A failed ePack PIN result that carries only a support message.
 */
package blackboard.platform.cartridge;

public class EpackPinValidationResult extends PinValidationResult
{
  public EpackPinValidationResult(String supportInstructions)
  {
    super(false);
    _supportInstructions = supportInstructions;
  }
}
