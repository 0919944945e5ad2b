package blackboard.platform.blti.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.util.JWTUtil;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * A helper class that holds the utilities for dealing with JWT.
 *
 */
public class BasicLTIJWTUtils {


  /**
   * alg must match a JWTUtil.JWTAlgorithm constant name exactly; otherwise Enum.valueOf throws
   * IllegalArgumentException. An invalid signature or bad token makes verify throw
   * JWTVerificationException. Returning normally means the token passed verification.
   */
  public void verifyJWT(final String alg, final String publicKey, final String jwt) throws JWTVerificationException, NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException {
    final Algorithm algorithm = Enum.valueOf(JWTUtil.JWTAlgorithm.class, alg).getJWTAlgorithmToSignWith(generatePublicKey(publicKey));
    // Only the signature and the checks built into the library are enforced; no claims are
    // required by this builder.
    final JWTVerifier verifier = JWT.require(algorithm).build(); //Reusable verifier instance
    verifier.verify(jwt);
  }

  /**
   * Generates the public key from the given string
   * @param key - The Base64-encoded X.509 public key
   * @return The RSAPublicKey
   * @throws NoSuchAlgorithmException Exception when the Algorithm is invalid
   * @throws InvalidKeySpecException  Exception when the key is invalid
   */
  public RSAPublicKey generatePublicKey(final String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
    final KeyFactory factory = KeyFactory.getInstance("RSA");
    final byte[] keyBytes = Base64.decodeBase64(key);
    final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
    // The cast assumes the key is RSA, which holds because the factory is created for "RSA". A
    // malformed key fails earlier with InvalidKeySpecException.
    return (RSAPublicKey) factory.generatePublic(spec);
  }

  public static final IFactory<? extends BasicLTIJWTUtils> Factory = SingletonFactory.getFactory(BasicLTIJWTUtils.class);

}
