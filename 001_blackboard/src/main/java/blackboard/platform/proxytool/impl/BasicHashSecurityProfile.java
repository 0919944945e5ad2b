package blackboard.platform.proxytool.impl;

import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.SecurityProfile;
import blackboard.platform.proxytool.SecurityProfileArgs;
import blackboard.util.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Security profile of the scheme "lti_basic_hash_message_security": the MAC is the Base64 digest
 * (ProxyToolUtil.applyCryptographicHash) of the argument values, in the order of their names,
 * followed by the shared secret. The digest algorithm is the tool's (MACSecurityProfileArgs),
 * SHA-1 when the tool names none. The tool checks a message by computing the same digest.
 */
public class BasicHashSecurityProfile implements SecurityProfile
{
  public static final String SCHEME = "lti_basic_hash_message_security";

  /** Digest algorithm of tools that name none. */
  public static final String DEFAULT_DIGEST_ALGORITHM = "SHA-1";

  @Override
  public boolean supportsSecurityScheme( String securityScheme )
  {
    return SCHEME.equals( securityScheme );
  }

  @Override
  public String generateMACAuthenticationToken( Map<String, String> args, SecurityProfileArgs securityProfileArgs )
  {
    StringBuilder text = new StringBuilder();
    // The TreeMap sorts names in natural String order, so the MAC does not depend on the caller's
    // map order. For example, {b=2, a=1} with secret "s" hashes "12s". A null name throws
    // NullPointerException.
    for ( Map.Entry<String, String> e : new TreeMap<String, String>( args ).entrySet() )
    {
      // Only values are hashed; the names set just the order. Null values add nothing.
      if ( e.getValue() != null )
      {
        text.append( e.getValue() );
      }
    }
    text.append( securityProfileArgs.getSecret() );
    String algorithm = null;
    if ( securityProfileArgs instanceof MACSecurityProfileArgs )
    {
      algorithm = ( (MACSecurityProfileArgs) securityProfileArgs ).getDigestAlgorithm();
    }
    try
    {
      // A null or empty algorithm, or arguments of another type, mean SHA-1.
      return ProxyToolUtil.getInstance().applyCryptographicHash( StringUtil.isEmpty( algorithm ) ? DEFAULT_DIGEST_ALGORITHM : algorithm,
                                                                 text.toString() );
    }
    catch ( NoSuchAlgorithmException e )
    {
      throw new IllegalArgumentException( "Unknown digest algorithm " + algorithm, e );
    }
  }

  /** The token of a web service call is the MAC of its arguments. */
  @Override
  public String generateWebserviceAuthenticationToken( Map<String, String> args, SecurityProfileArgs securityProfileArgs )
  {
    return generateMACAuthenticationToken( args, securityProfileArgs );
  }
}
