package blackboard.util;

import com.auth0.jwt.algorithms.Algorithm;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAKey;
import java.util.Map;

/**
 * Utility class for helping with JWTs.
 */
public class JWTUtil
{
  public static final String JWT_HEADER_NAME_ALGORITHM = "alg";
  /*
   * Header Name/Values
   */
  private static final String JWT_HEADER_NAME_TYPE = "typ";
  private static final String JWT_HEADER_VALUE_JWT = "JWT";

  /*
   * Algorithm Name Values
   */
  private static final String ALGORITHM_NAME_HS256 = "HS256";
  private static final String ALGORITHM_NAME_RS256 = "RS256";
  private static final String ALGORITHM_NAME_RS384 = "RS384";
  private static final String ALGORITHM_NAME_RS512 = "RS512";

  /**
   * Gets the Map representation of a JWT algorithm and type that can be used directly to construct
   * a JWT token header dataset
   *
   * @return Map representation of a JWT algorithm and type that can be used directly to construct
   *         a JWT token header dataset
   */
  public static Map<String, Object> getHeaderMap(JWTAlgorithm algorithm)
  {
    // The map is immutable, so callers that need to add header entries must copy it first; a null
    // algorithm throws here.
    return ImmutableMap.of(
      JWT_HEADER_NAME_ALGORITHM,
      algorithm.getAlgorithm(),
      JWT_HEADER_NAME_TYPE,
      JWT_HEADER_VALUE_JWT);
  }

  /**
   * Enum detailing algorithm names/Strings that correlate to the possible algorithm settings for a
   * JWT's headers along with methods to assist with configuring the available java algorithm
   * instance for use in signing a JWT token.
   */
  public enum JWTAlgorithm
  {
    HS256(ALGORITHM_NAME_HS256),
    RS256(ALGORITHM_NAME_RS256),
    RS384(ALGORITHM_NAME_RS384),
    RS512(ALGORITHM_NAME_RS512);

    private final String _algorithm;

    JWTAlgorithm(String algorithm)
    {
      _algorithm = algorithm;
    }

    /**
     * Returns an "Algorithm" from the auth0 java-jwt library that is configured to generate a JWT
     * token that uses a symmetric algorithm with the passed in secret
     *
     * @return a configured Algorithm from the auth0 java-jwt library
     * @throws IllegalArgumentException thrown when the passed in secret is null
     * @throws UnsupportedEncodingException thrown when this method can't encode the String secret
     *         to bytes
     */
    public Algorithm getJWTAlgorithmToSignWith(String secret)
      throws IllegalArgumentException, UnsupportedEncodingException
    {
      // Only HS256 gets an HMAC instance; every RSA constant returns null from this overload, so
      // callers must pick the overload that matches the constant.
      Algorithm algorithm = null;
      if (ALGORITHM_NAME_HS256.equals(_algorithm))
      {
        // The secret string is turned into bytes, which is why this can throw
        // UnsupportedEncodingException.
        algorithm = Algorithm.HMAC256(secret);
      }
      return algorithm;
    }

    /**
     * Returns an "Algorithm" from the auth0 java-jwt library that is configured to generate a JWT
     * token that uses an asymmetric algorithm with the passed in RSA key
     *
     * @return a configured Algorithm from the auth0 java-jwt library
     * @throws IllegalArgumentException thrown when the passed in key is null
     */
    public Algorithm getJWTAlgorithmToSignWith(RSAKey key) throws IllegalArgumentException
    {
      Algorithm algorithm = null;
      // The case labels are the same constants the enum was built from, so renaming a constant's
      // value keeps both in step.
      switch (_algorithm)
      {
        case ALGORITHM_NAME_RS256 :
          algorithm = Algorithm.RSA256(key);
          break;

        case ALGORITHM_NAME_RS384 :
          algorithm = Algorithm.RSA384(key);
          break;

        case ALGORITHM_NAME_RS512 :
          algorithm = Algorithm.RSA512(key);
          break;
        // HS256 falls through to here and returns null, because RSA keys cannot sign an HMAC
        // token.
        default :
          break;
      }
      return algorithm;
    }

    /**
     * Gets the name of the algorithm exactly as provided
     *
     * @return the name of the algorithm exactly as provided
     */
    public String getAlgorithm()
    {
      // This is the literal header value, for example "RS256", and getHeaderMap writes it as
      // "alg".
      return _algorithm;
    }
  }

}
