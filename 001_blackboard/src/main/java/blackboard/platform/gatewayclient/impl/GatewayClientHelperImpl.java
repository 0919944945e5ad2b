package blackboard.platform.gatewayclient.impl;

import blackboard.platform.gatewayclient.GatewayClientHelper;
import blackboard.util.JWTUtil;

import com.auth0.jwt.JWT;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Signs the tokens that the platform sends to the gateway: the payload's entries become the
 * token's claims, signed with HMAC SHA-256 under the shared secret.
 */
public class GatewayClientHelperImpl implements GatewayClientHelper
{
  /**
   * Claims are copied in the payload's own iteration order, and keys are turned into strings with
   * String.valueOf.
   */
  @Override
  public String signJWT( String jwtSecretKey, JSONObject payload )
  {
    Map<String, Object> claims = new LinkedHashMap<>();
    for ( Object entry : payload.entrySet() )
    {
      // JSONObject is a raw map, so each entry must be cast before its key and value can be read.
      Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
      claims.put( String.valueOf( e.getKey() ), e.getValue() );
    }
    try
    {
      return JWT.create()
          .withHeader( JWTUtil.getHeaderMap( JWTUtil.JWTAlgorithm.HS256 ) )
          .withPayload( claims )
          .sign( JWTUtil.JWTAlgorithm.HS256.getJWTAlgorithmToSignWith( jwtSecretKey ) );
    }
    catch ( UnsupportedEncodingException e )
    {
      // The checked encoding error is rethrown unchecked, so callers need not declare it.
      throw new IllegalStateException( "Cannot sign the gateway token", e );
    }
  }
}
