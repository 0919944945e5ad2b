package blackboard.platform.security.event.codes;

/**
 * A kind of security event: a stable numeric code and a description.
 */
public interface ISecurityEventCode
{
  /**
   * @return the stable numeric code
   */
  int getCode();

  /**
   * @return the human-readable description
   */
  String getMessage();
}
