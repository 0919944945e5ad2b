package blackboard.platform.gatewayclient;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

import org.json.simple.JSONObject;

/**
 * Helper service for the gateway client
 */
public interface GatewayClientHelper {
  static final String EXTENSION_POINT = "blackboard.platform.gatewayClientHelper";
  /**
   * Resolves the implementation registered under EXTENSION_POINT. The boolean flag is passed to
   * the factory as given.
   */
  static final IFactory<GatewayClientHelper> Factory = ExtensionIFactory.getFactory(GatewayClientHelper.class,
      EXTENSION_POINT, true);

  /**
   * Signs a JWT with the given secret key.
   * 
   * @param jwtSecretKey
   *          the secret key used to sign the JWT
   * @param payload
   *          the payload
   * @return the signed JWT
   */
  public String signJWT(String jwtSecretKey, JSONObject payload);
}
