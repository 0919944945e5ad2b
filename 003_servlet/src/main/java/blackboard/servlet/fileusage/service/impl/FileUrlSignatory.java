package blackboard.servlet.fileusage.service.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.encryption.BlowfishKeyManager;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.FileUrlSignatureSecurityException;
import blackboard.util.Base64Codec;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * <p>Adds and verifies signatures for file download URLs</p>
 * <p>Uses {@link BlowfishKeyManager} to get the key for signing and verifying</p>
 * <p>Uses HmacSHA256 algorithm for signing</p>
 */
public final class FileUrlSignatory {
    /**
     * Standard factory for singleton.
     */
    public static IFactory<? extends FileUrlSignatory> Factory = SingletonFactory.getFactory(FileUrlSignatory.class);

    /**
     * <p>Url parameter used for hash</p>
     */
    public static final String HASH_PARAMETER = "3cCnGYSz89";

    /**
     * <p>Url parameter used for expiry</p>
     */
    public static final String EXPIRY_PARAMETER = "VxJw3wfC56";

    /**
     * Url parameter used to enable silent expiration when used with {@link FileUrlSignatory#EXPIRY_PARAMETER}.
     */
    public static final String SILENT_EXPIRY_PARAMETER = "6F691BFFBD";

    /**
     * Url parameter carrying the id of the user the url was signed for.
     */
    public static final String USER_PARAMETER = "Kq3cZcYS15";

    /**
     * Predefined utf-8 constant
     */
    protected static final String UTF_8_ENCODING = "UTF-8";

    /**
     * Shared across calls; its values only mark urls and are not used for the hash key.
     */
    private static final Random RANDOMIZER = new Random();

    /**
     * The default allowance in seconds for signed url access. Currently fifteen minutes.
     */
    private static final int EXPIRY_DEFAULT_ALLOWANCE = 15 * 60;

    /**
     * The maximum allowance in seconds for signed url access. Currently one hour.
     */
    private static final int EXPIRY_MAX_ALLOWANCE = 60 * 60;

    /**
     * Removes all signature parameters from a given url.
     *
     * @param urlToUnsign
     *            Url with signature parameters.
     * @return Url with no signature parameters.
     */
    public String unsignUrl(final String urlToUnsign) {
        if (StringUtil.isEmpty(urlToUnsign)) {
            // The format string has no placeholder, so the url argument never appears in the
            // message.
            throw new IllegalArgumentException(String.format("Null or empty urls can not be signed.", urlToUnsign));
        }
        // Removes all four signature parameters but leaves every other query parameter in place.
        return UrlUtil.removeParametersFromUrl(urlToUnsign, new String[] {EXPIRY_PARAMETER, HASH_PARAMETER,
                SILENT_EXPIRY_PARAMETER, USER_PARAMETER});
    }

    /**
     * Signs url with hash with a default expiry in seconds time denoted by
     * {@link #EXPIRY_DEFAULT_ALLOWANCE}. See {@link #signUrl(String,int)} for other definition of expiry
     *
     * Silent expiration of this url is presumed <b>not</b> requested.
     *
     * @param urlToSign
     * @return Signed url containing signature parameters.
     *
     * @throws BbSecurityException
     */
    public String signUrl(final String urlToSign) throws BbSecurityException {
        return signUrl(urlToSign, false);
    }

    /**
     * Signs url with a hash with default expiration time, and sets the user of the url to optional passed in user id.
     *
     * Silent expiration of this url is presumed <b>not</b> requested.
     *
     * @param urlToSign
     * @param userId
     * @return Signed url containing signature parameters.
     * @throws BbSecurityException
     */
    public String signUrl(final String urlToSign, String userId) throws BbSecurityException {
        return signUrl(urlToSign, EXPIRY_DEFAULT_ALLOWANCE, false, userId);
    }

    /**
     * Signs url with hash with a default expiry in seconds time denoted by
     * {@link #EXPIRY_DEFAULT_ALLOWANCE}. See {@link #signUrl(String,int)} for other definition of expiry.
     *
     * @param urlToSign
     * @param silentExpiry
     *            If true, the silent expiry parameter is added to the url.
     *
     * @return Signed url containing signature parameters.
     * @throws BbSecurityException
     */
    public String signUrl(final String urlToSign, final boolean silentExpiry) throws BbSecurityException {
        return signUrl(urlToSign, EXPIRY_DEFAULT_ALLOWANCE, silentExpiry);
    }

    /**
     * Silent expiry version of sign url with user.
     *
     * @param urlToSign
     * @param silentExpiry
     * @param userId
     * @return Signed url containing signature parameters.
     * @throws BbSecurityException
     */
    public String signUrl(final String urlToSign, final boolean silentExpiry, String userId) throws BbSecurityException {
        return signUrl(urlToSign, EXPIRY_DEFAULT_ALLOWANCE, silentExpiry, userId);
    }

    /**
     * The expiry is a number of seconds after which the file will be unable to be accessed via the url.
     *
     * @param urlToSign
     * @param secondsUntilExpired The number of seconds before the file will no longer be accessible.
     * @return Signed url containing signature parameters.
     * @throws BbSecurityException
     */
    public String signUrl(final String urlToSign, final int secondsUntilExpired) throws BbSecurityException {
        return signUrl(urlToSign, secondsUntilExpired, false);
    }

    /**
     * Version of signUrl with no user.
     *
     * @param urlToSign
     * @param secondsUntilExpired
     * @param silentExpiry
     * @return Signed url containing signature parameters.
     * @throws BbSecurityException
     */
    public String signUrl(final String urlToSign, final int secondsUntilExpired, final boolean silentExpiry)
            throws BbSecurityException {
        return signUrl(urlToSign, secondsUntilExpired, silentExpiry, null);
    }

    /**
     * Signs the url with an expiry, an optional silent expiry marker and an optional user.
     *
     * @param urlToSign
     * @param secondsUntilExpired The number of seconds before the file will no longer be accessible.
     * @param silentExpiry If true, the silent expiry parameter is added to the url.
     * @param userId Optional id of the user the url is signed for.
     * @return Signed url containing signature parameters.
     * @throws BbSecurityException
     */
    public String signUrl(final String urlToSign, final int secondsUntilExpired, final boolean silentExpiry, final String userId)
            throws BbSecurityException {
        if (StringUtil.isEmpty(urlToSign)) {
            throw new IllegalArgumentException(String.format("Null or empty urls can not be signed.", urlToSign));
        }

        // First, make sure url is not already signed, then sign it.
        String urlToProcess = unsignUrl(urlToSign);

        // Rejects zero, negative and values above 3600, so a signed url is valid for between 1
        // second and one hour; the default of 900 seconds sits inside that range.
        if ((secondsUntilExpired > EXPIRY_MAX_ALLOWANCE) || secondsUntilExpired < 1) {
            throw new IllegalArgumentException(String.format(
                    "Signed url expiry must be positive and less than or equal to one hour (3600 seconds): %s",
                    urlToProcess));
        }


        boolean replaceExisting = true;

        // Add expiry by the Instant of epoch second + allowance
        urlToProcess = UrlUtil.addParameterToUrl(urlToProcess, EXPIRY_PARAMETER, (Instant.now().getEpochSecond() + secondsUntilExpired)
                + "", replaceExisting);

        // If silent expiration is requested, mark the url with a random value.
        if (silentExpiry) {
            // The random value only marks the url; its content is never read back, only its
            // presence, and it becomes part of the hashed text.
            urlToProcess = UrlUtil.addParameterToUrl(urlToProcess, SILENT_EXPIRY_PARAMETER,
                    RANDOMIZER.nextInt() + "", replaceExisting);
        }

        // Set user parameter when a user is given.
        if (StringUtil.notEmpty(userId)) {
            urlToProcess = UrlUtil.addParameterToUrl(urlToProcess, USER_PARAMETER, userId, replaceExisting);
        }

        // Calculating the hash must always be last for this hash to be valid.
        String hash = calculateHash(urlToProcess);
        urlToProcess = UrlUtil.addParameterToUrl(urlToProcess, HASH_PARAMETER, hash, replaceExisting);

        return urlToProcess;
    }

    /**
     * See if url has signature parameters.
     *
     * @param signedUrl
     * @return True if url has signature parameters.
     */
    public boolean isUrlSigned(final String signedUrl) {
        // Checks only that the parameters are present; it does not verify the hash or expiry.
        return hasAllParameters(signedUrl, Arrays.asList(new String[] {HASH_PARAMETER, EXPIRY_PARAMETER}));
    }

    /**
     * Checks if the {@link #USER_PARAMETER} is set by {@link #signUrl(String, int, boolean, String)}.
     *
     * @param signedUrl
     * @return True if the user parameter is present.
     */
    public boolean isUserSet(final String signedUrl) {
        return hasAllParameters(signedUrl, Arrays.asList(new String[] {USER_PARAMETER}));
    }

    private boolean hasAllParameters(final String signedUrl, final List<String> urlParameters) {
        Map<String, List<String>> parameterMap = UrlUtil.getParameterMapping(signedUrl);

        for (String parameter : urlParameters) {
            List<String> pValue = parameterMap.get(parameter);
            if (isParameterMissing(pValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks passed url for presence of {@link #SILENT_EXPIRY_PARAMETER}
     * @param signedUrl
     * @return True if the silent expiry parameter is present.
     */
    public boolean isSilentExpirySet(final String signedUrl) {

        Map<String, List<String>> parameterMap = UrlUtil.getParameterMapping(signedUrl);
        List<String> sValue = parameterMap.get(SILENT_EXPIRY_PARAMETER);

        return !isParameterMissing(sValue);
    }

    /**
     * Finds the signing user from the passed url based on whether the {@link #USER_PARAMETER} is defined.
     * @param signedUrl
     * @return String containing the user of this signature, or null if not present.
     */
    public String getSigningUser(final String signedUrl) {

        Map<String, List<String>> parameterMap = UrlUtil.getParameterMapping(signedUrl);
        List<String> sValue = parameterMap.get(USER_PARAMETER);

        if (isParameterMissing(sValue)) {
            return null;
        }

        // Only the first value is returned when the user parameter appears more than once.
        return sValue.get(0);
    }

    /**
     * Verifies that the url carries an unexpired signature whose hash matches the url.
     *
     * @param signedUrl
     * @throws FileUrlSignatureSecurityException if the url is unsigned, expired or its hash does not match.
     */
    public void verifyUrlSignature(final String signedUrl) throws FileUrlSignatureSecurityException {
        if (!isUrlSigned(signedUrl)) {
            throw new FileUrlSignatureSecurityException(String.format(
                    "Invalid attempt to verify signature of unsigned url [%s].", signedUrl));
        }

        Map<String, List<String>> parameterMap = UrlUtil.getParameterMapping(signedUrl);
        List<String> sValue = parameterMap.get(HASH_PARAMETER);
        List<String> tValue = parameterMap.get(EXPIRY_PARAMETER);

        // The hash was calculated before the hash parameter was added.
        String urlToProcess = UrlUtil.removeParametersFromUrl(signedUrl, new String[] {HASH_PARAMETER});

        long storedExpiry = 0L;
        try {
            // An unparsable or negative expiry is reported as a signature failure rather than
            // escaping as a NumberFormatException.
            storedExpiry = Long.parseUnsignedLong(tValue.get(0));
        } catch (NumberFormatException nfe) {
            throw new FileUrlSignatureSecurityException(String.format(
                    "Url signature expiry format failure on [%s].", urlToProcess));
        }

        // Expired when the stored epoch second is before now; a url is still accepted in the very
        // second it expires.
        if (storedExpiry - Instant.now().getEpochSecond() < 0L) {
            // Expiry is only logged as an error when silent expiry is not set.
            List<String> silentValue = parameterMap.get(SILENT_EXPIRY_PARAMETER);
            // With silent expiry set, the exception is still thrown but flagged not to be logged
            // as an error.
            boolean logError = isParameterMissing(silentValue);
            throw new FileUrlSignatureSecurityException(String.format(
                    "Url signature expiry verification failure on [%s] by [%s] seconds.", urlToProcess,
                    (Instant.now().getEpochSecond() - storedExpiry) + ""), true, logError);
        }

        String storedHash = sValue.get(0);
        String calculatedHash;
        try {
            calculatedHash = calculateHash(urlToProcess);
        } catch (BbSecurityException bse) {
            throw new FileUrlSignatureSecurityException(bse);
        }

        // Any change to path, query or signature parameters after signing makes this comparison
        // fail.
        if (!MessageDigest.isEqual(storedHash.getBytes(StandardCharsets.UTF_8),
                calculatedHash.getBytes(StandardCharsets.UTF_8))) {
            throw new FileUrlSignatureSecurityException(String.format(
                    "Url signature verification failure on [%s].", urlToProcess));
        }
    }

    /**
     * Reduces the url to the part that is hashed: its path and query, without the host.
     *
     * @param encodedUrl The file url to prepare for hashing.
     * @return The path and query of the url.
     */
    @VisibleForTesting
    public String prepareUrlForHashing(final String encodedUrl) {
        String urlToProcess = UrlUtil.normalizeUrl(encodedUrl);
        URI uri = UrlUtil.getURI(urlToProcess);

        // If the url can not be parsed as is, parse its encoded form.
        uri = uri != null ? uri : UrlUtil.getURI(UrlUtil.encodeUrl(urlToProcess));

        // Only path and query are hashed, so the same url signed under one host verifies under
        // another host.
        return UrlUtil.appendQueryParamStringToUrl(uri.getPath(), uri.getQuery());
    }

    private boolean isParameterMissing(final List<String> pValue) {
        // A parameter given with an empty first value counts as absent, the same as one not
        // present at all.
        return pValue == null || pValue.isEmpty() || StringUtil.isEmpty(pValue.get(0));
    }

    private String calculateHash(final String url) throws BbSecurityException {
        try {
            // The same key is used for signing and verifying, so changing the key makes every
            // outstanding signed url fail verification.
            SecretKey key = BlowfishKeyManager.getKey();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);

            byte[] utf8MsgTxt = prepareUrlForHashing(url).getBytes(UTF_8_ENCODING);
            byte[] signature = mac.doFinal(utf8MsgTxt);

            return Base64Codec.encode(signature);
        } catch (Exception e) {
            // Any failure in key lookup, MAC setup or encoding is reported as one security
            // exception naming the url.
            throw new BbSecurityException(String.format("Unable to sign [%s] due to an error.", url), e);
        }
    }

}
