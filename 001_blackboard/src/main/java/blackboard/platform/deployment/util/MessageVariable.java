package blackboard.platform.deployment.util;

/**
 * A variable that a message template may contain (written [__NAME__] in the text) and that is
 * replaced by a value when the message is sent, such as the recipient's name.
 */
public interface MessageVariable
{
  /**
   * @return the variable's name (e.g. "name"); the text holds it upper-cased
   */
  String vName();

  /**
   * @return the localized label shown in the editor's variable menu
   */
  String getLabel();
}
