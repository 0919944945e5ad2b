package blackboard.platform.proxytool;

/**
 * The secrets and settings that a {@link SecurityProfile} signs a request with; each profile
 * expects its own implementation.
 */
public interface SecurityProfileArgs
{
  /**
   * @return the shared secret used for signing
   */
  String getSecret();
}
