package blackboard.platform.filesystem.manager;

import blackboard.base.FormattedText;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.filesystem.CoreWysiwygText;
import blackboard.platform.filesystem.Location;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.FileUrlSignatureSecurityException;

/**
 * Operations for processing embedded file links and for encrypting and
 * signing file URLs.
 */
public interface BaseFileUsageManager {
	/**
	 * Processes any VI file embed links per the {@link CoreWysiwygText}
	 * signature and run them through the CoreWysiwygText class to do the XSS
	 * checking and returning back the tampered with text
	 *
	 * @return subject text possibly tampered with during the produce
	 */
	CoreWysiwygText processEmbeddedLinks(String subject, FormattedText text,
			Location loc, boolean isEmbedded);

	/**
	 * Decrypts a path that has been encrypted using encryptPath()
	 */
	String decryptPath(String path) throws BbSecurityException;
	
    /**
     * Encrypts a path using the default Key for urls
     * 
     * @param path - The path to encrypt.
     * @return - The encrypted bytes represented as a string in hex
     */
    String encryptPath(String path);
	
	/**
	 * Removed the signature attached to a URL
	 *
	 * @param url
	 *            signed url
	 * @return unsigned url
	 */
	String unsignUrl(String url);

	/**
	 * Overloads that take no lifetime or expiry flag leave those choices to the implementation.
	 */
	String signUrl(String dbWrapperURL) throws BbSecurityException;

	String signUrl( String dbWrapperURL, User signingUser) throws BbSecurityException;

	/**
	 * expires controls whether the signed URL is time-limited.
	 */
	String signUrl( String dbWrapperURL, boolean expires) throws BbSecurityException;

	String signUrl( String dbWrapperURL, boolean expires, User signingUser) throws BbSecurityException;

	String signUrl( String path, int expirationInMinute) throws BbSecurityException;

	String signUrl( String path, int expirationInMinute, boolean expires) throws BbSecurityException;

	/**
	 * The signing user may be given as a User or, in the next overload, as a user id string.
	 */
	String signUrl( String path, int expirationInMinute, boolean expires, User signingUser) throws BbSecurityException;

	String signUrl( String path, int expirationInMinute, boolean expires, String signingUserId) throws BbSecurityException;

	/**
	 * Reports without throwing; verifyUrlSignature is the throwing check.
	 */
	boolean isUrlSigned( String dbWrapperURL);

	void verifyUrlSignature (String dbWrapperURL) throws FileUrlSignatureSecurityException;

	public boolean isUserSet( String signedUrl);

	/**
	 * Resolving the signing user may need a lookup, hence PersistenceException; getSigningUserId
	 * returns only the id string.
	 */
	public User getSigningUser(String signedUrl) throws PersistenceException;

	public String getSigningUserId(String signedUrl);
}
