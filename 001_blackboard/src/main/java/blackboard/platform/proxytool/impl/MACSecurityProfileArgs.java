package blackboard.platform.proxytool.impl;

import blackboard.platform.proxytool.SecurityProfileArgs;

/**
 * Arguments of the MAC security profile: the shared secret and the digest algorithm.
 */
public class MACSecurityProfileArgs implements SecurityProfileArgs
{
  private final String _secret;
  private final String _digestAlgorithm;

  /**
   * digestAlgorithm may be null or empty; BasicHashSecurityProfile then hashes with SHA-1.
   */
  public MACSecurityProfileArgs(String secret, String digestAlgorithm)
  {
    _secret = secret;
    _digestAlgorithm = digestAlgorithm;
  }

  @Override
  public String getSecret()
  {
    return _secret;
  }

  /**
   * @return name of the message digest algorithm, e.g. "SHA-256"
   */
  public String getDigestAlgorithm()
  {
    return _digestAlgorithm;
  }
}
