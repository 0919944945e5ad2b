package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.authentication.FileUrlSignatureSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.security.impl.EntitlementDelegate;
import blackboard.platform.security.impl.MultiEntitlementDelegate;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Miscellaneous (Security related) Utility methods
 *
 */
@PublicAPI
public class SecurityUtil
{

  /**
   * Maps an entitlement UID to its registered delegate. Registering the same UID again replaces
   * the earlier delegate.
   */
  private static final ConcurrentHashMap<String, EntitlementDelegate> ENTITLEMENT_MAP
    = new ConcurrentHashMap<String, EntitlementDelegate>();

  /**
   * Reverse index from an alternate UID to every base UID that lists it. Set values make repeated
   * registrations harmless, and one alternate may point at several bases.
   */
  private static final SetMultimap<String, String> ALTERNATE_FOR_MAP
    = Multimaps.synchronizedSetMultimap(
        MultimapBuilder.hashKeys().hashSetValues().build()
      );

  /**
   * Defines digest algorithm to be employed in conjunction with generating message authentication codes
   */
  public static final String HASH_ALGORITHM = "MD5";

  private static final int HEX_RADIX = 16;

  /**
   * Register a specific entitlement.
   *
   * @param entitlement the base entitlement reported by the Delegate
   * @param otherEntitlements Other alternative entitlements associated with
   * <code>entitlement</code>.
   */
  static void registerEntitlement(IEntitlement entitlement,
    String ... otherEntitlements)
  {
    // ConcurrentHashMap rejects null keys, so a null UID fails here with NullPointerException
    // before any alternate is recorded.
    ENTITLEMENT_MAP.put(entitlement.getEntitlementUid(), entitlement.getDelegate());

    // A caller passing an explicit null array, rather than no arguments, registers only the base
    // entitlement.
    if (otherEntitlements != null)
    {
      for (String alternate : otherEntitlements)
      {
        ALTERNATE_FOR_MAP.put(alternate, entitlement.getEntitlementUid());
      }
    }
  }

  /**
   * Provide an {@link Entitlement} instance for the specified UID.
   *
   * @param entitlementUid The entitlement UID
   * @return The entitlement instance.
   */
  public static IEntitlement getEntitlement(String entitlementUid)
  {
    // A null UID throws NullPointerException from ConcurrentHashMap.
    IEntitlement entitlement = ENTITLEMENT_MAP.get(entitlementUid);

    // An unregistered UID gets a new plain delegate on every call. It is not stored, so the map
    // only ever holds registered entitlements.
    if (entitlement == null)
    {
      entitlement = new EntitlementDelegate(entitlementUid);
    }

    return entitlement;
  }

  /**
   * Retrieve the alternate entitlements associated with the entitlement UID
   * supplied.
   *
   * @param entitlementUid The base entitlement
   * @return the alternate entitlements, or an empty set if there are none
   */
  public static Set<String> getEntitlementAlternates(String entitlementUid)
  {
    IEntitlement entitlement = getEntitlement(entitlementUid);

    // Only MultiEntitlementDelegate instances carry alternates. Every other delegate, including
    // the fallback from getEntitlement, yields an empty set.
    if (entitlement instanceof MultiEntitlementDelegate)
    {
      return ((MultiEntitlementDelegate)entitlement).
        getEntitlementAlternates();
    }

    return Collections.emptySet();
  }

  /**
   * Retrieve the entitlements which consider the supplied entitlement as an
   * alternate.
   *
   * @param entitlementUid the alternate entitlement.
   * @return a read-only set of the registered entitlements which consider the
   * supplied entitlement as an alternate.
   */
  public static Set<String> getEntitlementsForAlternate(
    String entitlementUid)
  {
    // The multimap returns an empty collection for an unknown key, never null. The wrapper is a
    // live view, so later registrations appear in it.
    return(Collections.unmodifiableSet(ALTERNATE_FOR_MAP.get(entitlementUid)));
  }

  /**
   * Checks the given permission.  Allows the
   * request if there is no security manager or the security manager
   * grants the permission.  A
   * SecurityException is thrown otherwise.
   * @param perm The permission to be tested
   * @throws SecurityException
   */
  public static void checkPermission(Permission perm)
  {
    // A null permission counts as granted, so hasPermission(null) returns true.
    if (perm == null)
    {
      return;
    }

    SecurityManager secMgr;
    secMgr = System.getSecurityManager();

    // Without an installed SecurityManager, every permission passes.
    if (secMgr == null)
    {
      return;
    }

    try
    {
      secMgr.checkPermission(perm);
    }
    catch (SecurityException ace)
    {
      LogServiceFactory.getInstance()
        .logDebug("Permission error", ace);
      // Logged at debug level only, then rethrown unchanged so hasPermission can turn it into
      // false.
      throw ace;
    }
  }


  /**
   * Checks the given permission.  Allows the
   * request if there is no security manager or the security manager
   * grants the permission.
   * @param perm The permission to be tested
   * @return true if the permission was granted - otherwise false
   */
  public static boolean hasPermission(Permission perm)
  {
    try
    {
      checkPermission(perm);
      return(true);
    }
    catch (SecurityException ace)
    {
      return(false);
    }
  }

  private static String getHexString(byte[] bytes)
  {
    char[] chars;

    chars = new char[bytes.length * 2];
    for(int i = 0; i < bytes.length; i++)
    {
      // Each byte yields two uppercase hex digits, high nibble first. The masks drop sign
      // extension, so byte -85 (0xAB) gives 'A' then 'B', and an n-byte digest gives 2n
      // characters.
      chars[i * 2 + 1] = getChar(bytes[i] & 0x0F);
      chars[i * 2] = getChar((bytes[i] & 0xF0) >> 4);
    }

    return(new String(chars));
  }

  private static char getChar(int intTest)
  {
    // forDigit returns lowercase letters for 10 to 15. Uppercasing makes getHashValue output
    // differ in case from calculateHash, which emits lowercase.
    return(Character.toUpperCase(Character.forDigit(intTest, HEX_RADIX)));
  }

  public static String getHashValue(String input)
  {
    // pass in utf-16 encoding so the hash does not depend on the platform default encoding
    return(getHashValue(input, "UTF-16LE"));
  }

  public static String encodePassword(String password)
  {
    String result = null;
    try
    {
      result = CryptoAlgorithmManager.encodePassword(password);
    }
    catch (Exception e)
    {
      // Any failure is logged as a warning, and the caller receives null.
      LogServiceFactory.getInstance().logWarning("", e);
    }
    return result;
  }

  public static String getHashValue(String input, String charSet)
  {
    byte[] digest = getDigest(input, charSet);

    // Null for a null input or for a charset the JVM does not support.
    if (digest == null)
    {
      return(null);
    }
    return(getHexString(digest));
  }

  /**
   * Get an MD5 digest of the supplied string.
   *
   * @param input the string to be digested.
   * @param charSet The charset used to convert the string to a byte
   * array.
   * @return The calculated digest of the supplied input.
   */
  private static synchronized byte[] getDigest(String input, String charSet)
  {
    if (input == null)
    {
      return(null);
    }

    try
    {
      // MD is one shared MessageDigest, and MessageDigest instances are not thread-safe; the
      // synchronized modifier locks SecurityUtil.class, the same lock calculateHash takes.
      return(MessageDigestHolder.MD.digest(input.getBytes(charSet)));
    }
    catch (Exception exc) // UnsupportedEncodingException in this case
    {
      LogServiceFactory.getInstance().logDebug( "getDigest", exc );
      return(null);
    }
    finally
    {
      // Resetting in finally leaves MD empty for the next caller even when getBytes throws for an
      // unknown charset.
      MessageDigestHolder.MD.reset();
    }
  }

  /**
   * Holder class: MD is created on first use of this class, not when SecurityUtil loads. If MD5 is
   * unavailable, the SecurityException surfaces as an ExceptionInInitializerError on first use and
   * as NoClassDefFoundError on every later use.
   */
  private static class MessageDigestHolder
  {
    public final static MessageDigest MD = getDigest();

    /**
     * Retrieve a MessageDigest instance or throw an exception.
     *
     * @return An MD5 MessageDigest instance.
     * @throws SecurityException if the MessageDigest.getInstance throws an exception.
     */
    private static MessageDigest getDigest()
    {
      try
      {
        return(MessageDigest.getInstance(HASH_ALGORITHM));
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new SecurityException("No such algorithm: " + HASH_ALGORITHM, e);
      }
    }
  }

  /**
   * Retrieve the predefined common access denied message.
   */
  public static String getCommonAccessDeniedText()
  {
    return(BundleManagerFactory.getInstance().getBundle(
        "common").getString("common.accessdenied.text"));
  }

  /**
   * Checks to see if the passed in user has the requested entitlement. Throw an
   * exception if the user does not have the entitlement. The message to be
   * passed back to the user (in the exception) comes from the "common" bundle.
   *
   * @param uid
   *          the entitlement to be checked
   * @throws AccessException
   */
  public static void checkEntitlement(final String uid)
    throws AccessException
  {

    if (!userHasEntitlement(uid))
    {
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
          "common");
      throw new AccessException(bundle.getString("common.accessdenied.text"),
        uid);
    }
  }

  /**
   * Checks to see if the passed in user has the requested entitlement for the
   * Identifiable object. Throw an exception if the user does not have the
   * entitlement. The message to be passed back to the user (in the exception) comes
   * from the "common" bundle.
   *
   * @param uid
   *          the entitlement to be checked
   * @param obj
   *          the object the entitlement is checked for
   * @throws AccessException
   */
  public static void checkEntitlement(final String uid, Identifiable obj)
    throws AccessException
  {
    if(!userHasEntitlement(new Entitlement(uid), obj))
    {
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
          "common");
      throw new AccessException(bundle.getString("common.accessdenied.text"),
          uid);
    }
  }




  /**
   * Checks to see if the passed in user has the request entitlement. Throws an
   * exception if the user does not.
   *
   * @param uid
   *          the entitlement to be checked
   * @param errMsg
   *          The message to be passed back to the user must be unencoded (no
   *          html entities as this is not an html page)
   * @throws AccessException
   */
  public static void checkEntitlement(final String uid,
      final String errMsg) throws AccessException
  {
    if (!userHasEntitlement(uid))
    {
      throw new AccessException(errMsg, uid);
    }
  }

  /**
   * Check if the users has the requested entitlement for the subject in this
   * session. Throw an exception if the user does not have the entitlement. The
   * message (throw in the exception) to be passed back to the user comes from
   * the "common" bundle.
   *
   * @param userId
   *          The userId to be checked
   * @param courseId
   *          Subject
   * @param entitlement
   *          to be checked
   * @throws AccessException
   */
  public static void checkEntitlement(final Id userId, final Id courseId,
      final Entitlement entitlement) throws AccessException
  {
    if (!userHasEntitlement(userId, courseId, entitlement))
    {
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
          "common");
      throw new AccessException(bundle.getString("common.accessdenied.text"),
          entitlement.getEntitlementUid());
    }
  }

  /**
   * Checks to see if the passed in user has the requested entitlement for the
   * provided context. Throw an exception if the user does not have it. The
   * message to be passed back to the user (in the exception) comes from the
   * "common" bundle.
   * 
   * @param uid
   *          uid of the entitlement to be checked
   * @param context
   *          the Context to check the entitlement against
   * @throws AccessException
   */
  public static void checkEntitlementInContext(final String uid,
      final Id context) throws AccessException
  {
    if (!userHasEntitlementInContext(uid, context))
    {
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(
          "common");
      throw new AccessException(bundle.getString("common.accessdenied.text"),
          uid);
    }
  }

  /**
   * Checks to see if the user has a particular entitlement or alternate
   * entitlements specified by an array of entitlement UIDs. If an entitlements
   * is found, no further check is performed. If no entitlement is found then an
   * exception is thrown.
   * 
   * @param primaryEntitlementUID
   *          the first UID for the entitlement (and default to display in the
   *          UI if we fail)
   * @param otherEntitlementUIDs
   *          other entitlement UIDs can be checked
   * @throws AccessException
   */
  public static void checkAnyEntitlement(final String primaryEntitlementUID,
      final String[] otherEntitlementUIDs) throws AccessException
  {
    BbResourceBundle bundle;

    bundle = BundleManagerFactory.getInstance().getBundle("common");
    SecurityUtil.checkAnyEntitlement(primaryEntitlementUID,
      otherEntitlementUIDs, bundle.getString("common.accessdenied.text"));
  }

  /**
   * Checks to see if the user has a particular entitlement or alternate
   * entitlements specified by an array of entitlement UIDs. If an entitlements
   * is found, no further check is performed. If no entitlement is found then an
   * exception is thrown.
   * 
   * @param primaryEntitlementUid
   *          the first UID for the entitlement (and default to display in the
   *          UI if we fail)
   * @param otherEntitlementUIDs
   *          other entitlement UIDs can be checked
   * @param errMsg
   *          the error message to return to the user if the user does not have
   *          the entitlement
   * @throws AccessException
   */
  public static void checkAnyEntitlement(
    final String primaryEntitlementUid, final String[] otherEntitlementUIDs,
    final String errMsg) throws AccessException
  {
    // Short-circuits: alternates are checked only when the primary entitlement is missing. The
    // exception names only the primary UID.
    if (!userHasEntitlement(primaryEntitlementUid)
        && !userHasAnyEntitlements(otherEntitlementUIDs))
    {
      throw new AccessException(errMsg, primaryEntitlementUid);
    }
  }

  /**
   * Throws a {@link BbSecurityException} if the user lacks the given entitlement.
   *
   * @param uid
   * @param request
   * @throws BbSecurityException
   */
  public static void requireEntitledUser(final String uid, final HttpServletRequest request)
    throws BbSecurityException
  {
    BbResourceBundle bundle;

    // Unlike checkEntitlement, failure raises a BbSecurityException tied to the request rather
    // than an AccessException.
    if (!userHasEntitlement(uid))
    {
      bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new BbSecurityException(bundle
        .getString("common.accessdenied.text"), request);
    }
  }

  /**
   * Checks whether or not the user in this security context has the given
   * entitlement.
   *
   * @param entitlementUID
   *          UID to be checked
   * @return boolean
   */
  public static boolean userHasEntitlement(final String entitlementUID)
  {
    return(userHasEntitlement(new Entitlement(entitlementUID)));
  }

  /**
   * Verifies that the user has the supplied entitlement.
   * 
   * @param entitlement
   *          entitlement to be tested
   * @return true if the user has the supplied entitlement.
   */
  public static boolean userHasEntitlement(final Entitlement entitlement)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasEntitlement(entitlement);
  }

  /**
   * Verify the current user has a entitlement in terms of an identified course.
   *
   * @param entitlementUID
   * @param courseId
   * @return true if the current user has the entitlement for this course.
   */
  public static boolean userHasEntitlement(final String entitlementUID, final Id courseId)
  {
    return(userHasEntitlement(new Entitlement(entitlementUID), courseId));
  }

  /**
   * Verify the current user has a entitlement in terms of an identified course.
   *
   * @param entitlement
   * @param courseId
   * @return true if the current user has the entitlement in the course passed
   *         in.
   */
  public static boolean userHasEntitlement(final Entitlement entitlement, final Id courseId)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasEntitlement(entitlement, courseId);
  }

  /**
   * Verifies the given entitlement for the {@link User} and the
   * {@link CourseMembership} passed in.
   *
   * @param user
   * @param courseMembership
   * @param entitlement
   */
  public static boolean userHasEntitlement(final User user,
      final CourseMembership courseMembership, final Entitlement entitlement)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasEntitlement(user, courseMembership,
      entitlement);
  }

  /**
   * Verifies that the user has the supplied entitlement for the identified
   * object.
   *
   * @param entitlement
   *          entitlement to be tested
   * @param obj
   *          data object to be tested
   * @return true if the user has the supplied entitlement.
   */
  public static boolean userHasEntitlement(final Entitlement entitlement, Identifiable obj)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasEntitlement(entitlement, obj);
  }

  /**
   * Verifies that the user has all of the supplied entitlements.
   *
   * @param entitlementNames
   *          array of entitlement names to be tested
   * @return true if the user has the supplied entitlements.
   */
  public static boolean userHasAllEntitlements(final String[] entitlementNames)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasAllEntitlements(entitlementNames);
  }

  /**
   * Verifies that the user has any of the supplied entitlements.
   *
   * @param entitlementNames
   *          array of entitlement names to be tested
   * @return true if the user has any of the supplied entitlements.
   */
  public static boolean userHasAnyEntitlements(final String[] entitlementNames)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasAnyEntitlements(entitlementNames);
  }

  /**
   * Verifies that the user has any of the supplied entitlements, taking the
   * given course into account.
   *
   * @param entitlementNames
   *          array of entitlement names to be tested
   * @param courseId - Subject against which to check entitlements
   * @return true if the user has any of the supplied entitlements.
   */
  public static boolean userHasAnyEntitlements(final String[] entitlementNames,
                                               final Id courseId)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasAnyEntitlements(entitlementNames, courseId);
  }

  /**
   * Determines if the given user has any entitlement in the given list for the specified course.
   *
   * @param userId
   * @param courseId
   * @param entitlementNames
   */
  public static boolean userHasAnyEntitlementsInGroup(Id userId, Id courseId, String[] entitlementNames)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasAnyEntitlementsInGroup(userId, courseId, entitlementNames);
  }

  /**
   * Checks to see if the user has the requested entitlement in the context.
   *
   * @param entitlementUid - the entitlement to be checked
   * @param targetContextId - the context
   */
  public static boolean userHasEntitlementInContext(final String entitlementUid,
                                                    final Id targetContextId)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasEntitlementInContext(entitlementUid, targetContextId);
  }

  /**
   * Checks to see if the user has the requested entitlement in the context.
   *
   * @param entitlement - the entitlement to be checked
   * @param targetContextId - the context
   */
  public static boolean userHasEntitlementInContext(final Entitlement entitlement, final Id targetContextId)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasEntitlementInContext(entitlement, targetContextId);
  }

  /**
   * Checks to see if the current user has any of the list of entitlement Uids
   * in the context.
   * 
   * @param targetContext
   * @param entitlementUidArray
   */
  public static boolean userHasAnyEntitlementInContext(final Id targetContext,
    final String ... entitlementUidArray)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.userHasAnyEntitlementInContext(targetContext, entitlementUidArray);
  }

  public static Set<String> getUserEntitlementsInContext(final Id targetContext,
                                                          final String ... entitlementUidArray)
  {
    AccessManagerService accessManagerService = getAccessManagerService();

    return accessManagerService.getUserEntitlementsInContext(targetContext, entitlementUidArray);
  }

  /**
   * Check the service user's global entitlements.
   *
   * @param entitlementUID
   *          The entitlement UID for the desired entitlement.
   */
  public static boolean serviceUserHasEntitlement(final String entitlementUID)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.serviceUserHasEntitlement(entitlementUID);
  }

  /**
   * Check the service user's global entitlements.
   *
   * @param entitlement
   *          The desired entitlement.
   */
  public static boolean serviceUserHasEntitlement(final Entitlement entitlement)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.serviceUserHasEntitlement(entitlement);
  }


  /**
   * Get the Security resource bundle.
   *
   * @return The bundle
   */
  public static BbResourceBundle getBundle()
  {
    return(BundleManagerFactory.getInstance().getBundle("security"));
  }

  /**
   * Retrieve the course Id's for which the userId has the supplied
   * entitlement.
   *
   * @param userId
   * @param entitlement
   * @return a set of course IDs for which the request entitlement apply.
   */
  public static Set<Id> getCourseIdsWithEntitlement(final Id userId,
                                                    final Entitlement entitlement)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return accessManagerService.getCourseIdsWithEntitlement(userId, entitlement);
  }

  /**
   * Verify the the userId has a entitlement in terms of an identified course.
   *
   * @param userId
   * @param courseId
   * @param entitlement
   */
  public static boolean userHasEntitlement(final Id userId, final Id courseId,
                                           final Entitlement entitlement)
  {
    AccessManagerService accessManagerService = getAccessManagerService();
    return(accessManagerService.userHasEntitlement(userId, courseId, entitlement));
  }

  private static AccessManagerService getAccessManagerService()
  {
    // Fetched from the factory on every call; nothing is cached in this class.
    return AccessManagerServiceFactory.getInstance();
  }

  /**
   * Calculates a MAC from the sum of the character values of the data
   * followed by the secret key.
   * <p/>
   * NOTE: This method of calculating a MAC is cryptographically insecure.
   *
   * @param data Full String of parameters that we are trying to pass to the tool.
   * @param secretKey String known only to the caller and the receiver.
   *
   * @return the mac value for the data that should be passed to the tool
   *
   * @deprecated this is cryptographically insecure
   */
  @Deprecated
  public static String calculateInsecureMac(String data, String secretKey)
  {
    // Example: data "Abc" with key "k" hashes the string "262k".
    String dataValue = String.valueOf(calculateAsciiValue(data));

    return calculateHash(dataValue + secretKey);
  }

  /**
   * Calculate MAC value from the given tool arguments adhering to MAC algorithm.
   * The values are concatenated in the order of their sorted keys, followed by
   * the secret key, and hashed.
   *
   * @param data Map of parameters and their values that we are trying to
   * send to the tool.
   *
   * @param secretKey Key known only to the tool and the 'data' provider.
   * 
   * @return the mac value for the data that should be passed to the tool
   */
  public static String calculateMac(Map<String, String> data, String secretKey)
  {
    // Only the keys are sorted. Values are concatenated with no separator, and a null value is
    // appended as the text "null".
    List<String> argsKeys = new ArrayList<String>();
    for ( String k : data.keySet() )
    {
        argsKeys.add(k);
    }
    
    // Create a strength 0 Collator to sort the order of the parameters.
    Collator coll = Collator.getInstance(Locale.US);
    coll.setStrength(Collator.PRIMARY); //base letter difference only
    // PRIMARY strength ignores case and accents, so "a" and "A" compare equal. Collections.sort is
    // stable, so such keys keep the map's iteration order. Example: keys b, A, c sort to A, b, c,
    // and the MAC covers value(A) + value(b) + value(c) + secretKey.
    Collections.sort(argsKeys, coll);
    
    StringBuilder dataValue = new StringBuilder();
    
    for(String key : argsKeys)
    {
      dataValue.append(data.get(key));
    }
    
    return calculateHash(dataValue + secretKey);
  }

  /**
   * Calculate the ASCII value for the given data by adding the ASCII values of
   * each character of the given data. Example: total for string Abc would be
   * 65+98+99 = 262
   @param data Parameters that we are trying to pass to the tool.
   */
  public static int calculateAsciiValue(final String data)
  {
    char [] charArray = data.toCharArray();

    int total = 0;

    for (int i = 0; i < charArray.length; i++)
    {
      // Each char adds its UTF-16 code unit value, so non-ASCII characters count by that value
      // too. The int sum wraps on overflow, which needs more than 32768 chars of the largest
      // value. Null data throws NullPointerException.
      total += charArray[i];
    }

    return total;
  }

  /**
   * Calculate MD5 hash of the given data.
   *
   * @param data Parameters that we are trying to pass to the tool.
   */
  public static String calculateHash(final String data)
  {
    byte []  bytes = null;
    try
    {
      // Every JVM must support UTF-8, so the platform-default fallback below is not reached in
      // practice.
      bytes = data.getBytes("UTF-8");
    }
    catch (final UnsupportedEncodingException e)
    {
      bytes = data.getBytes();
    }
    // the shared digest is guarded by the same lock as getDigest
    synchronized (SecurityUtil.class)
    {
      try
      {
        final byte[] md5Bytes = MessageDigestHolder.MD.digest(bytes);
        // Output is lowercase hex; MD5 always gives 16 bytes, so 32 characters.
        return convertBytesToHex(md5Bytes);
      }
      finally
      {
        MessageDigestHolder.MD.reset();
      }
    }
  }

  /**
  * Calculate hash of the given data using specified algorithm.
  *
  * @param value data to hash
  * @param digestAlgorithm algorithm to use e.g SHA-1, MD5, etc.
  */
  public static String calculateHash(final String value, final String digestAlgorithm)
    throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    final byte[] utf8bytes = value.getBytes("UTF-8");
    // A new MessageDigest is made per call, so no shared state or lock is involved. An unknown
    // algorithm name throws NoSuchAlgorithmException to the caller.
    final byte[] crypographicHash = MessageDigest.getInstance(digestAlgorithm).digest(utf8bytes);
    // Converting hashed data (byte[]) to hex equivalent
    return convertBytesToHex(crypographicHash);

  }

  /**
   * Converts byte data to hex representation
   * @param data byte[] data to be converted
   */
  private static String convertBytesToHex(final byte[] data)
  {
    final StringBuilder sb = new StringBuilder();
    for(final byte currByte : data)
    {
      int byteAsInt = currByte;

      // Maps a signed byte to 0..255; for example, -6 becomes 250 and prints as "fa".
      if (byteAsInt < 0)
        byteAsInt += 256;

      String hex = Integer.toHexString(byteAsInt);

      // Pads single digits so every byte takes two characters: 5 becomes "05".
      if(hex.length() == 1)
        sb.append('0');

      sb.append(hex);
    }
    return sb.toString();
  }

  /**
   * A helper method designed to catch possible Path Traversal Attacks.
   * The path is checked for "../" both as given (with '\' treated as '/')
   * and after URL-decoding.
   * @param path - the string path to check for possible path traversal attack.
   * @return false if no attack found, throws exception when encounter a possible attack.
   */
  public static boolean checkForPathTraversalAttack(String path) throws SecurityException
  {
    // A null path throws NullPointerException.
    boolean isAttack = false;


    //replace \ with /
    String temp = path.replace('\\', '/');

    if (temp.contains("../"))
    {
      isAttack = true;
    }

    //decode
    try
    {
      // Decodes the original path, not temp, then swaps backslashes again, so "..%2F" and "..%5C"
      // are both caught. If UTF-8 is reported unsupported, temp keeps the raw form already
      // checked. A malformed percent escape makes URLDecoder throw IllegalArgumentException, which
      // propagates.
      temp = URLDecoder.decode(path, "UTF-8").replace('\\', '/');
    }
    catch (UnsupportedEncodingException e){}

    if (temp.contains("../"))
      isAttack = true;

    if (isAttack)
    {
      throw new SecurityException("Path Traversal attack blocked.");
    }
    // Never returns true: a detected pattern always throws, so a normal return means the path
    // passed both checks.
    return false;
  }

  public static boolean userHasCourseEntitlement(final User user, final Id courseId,
    final Entitlement entitlement) throws PersistenceException
  {
    CourseMembership courseMembership = null;
    try
    {
      // A missing membership counts as no entitlement; any other PersistenceException propagates
      // to the caller.
      courseMembership = CourseMembershipDbLoader.Default.getInstance()
       .loadByCourseAndUserId(courseId, user.getId());
    }
    catch (KeyNotFoundException e)
    {
      return(false);
    }

    return (SecurityUtil.userHasEntitlement(user, courseMembership, entitlement));
  }

  /**
   * Determine if the given user and course membership combo yield an available state, i.e. the user can access the
   * course in today's world.
   * @param user the user in question.
   * @param course the course in question.
   * @param courseMembership the given course membership.
   * @return true if available.
   */
  public static boolean checkUsersAvailabilityInCourse(User user, Course course, CourseMembership courseMembership)
  {
    return(checkUsersAvailabilityInCourse(user.getId(), course.getId(), courseMembership));
  }

  /**
   * Function to check whether a user is currently available in a course, i.e. can access the course in today's world.
   *
   * @param userId the given user.
   * @param courseId the course in question.
   * @param courseMembership the given, possibly null course membership.
   * @return true if the user does have access to the course given the state of the membership.
   */
  public static boolean checkUsersAvailabilityInCourse(Id userId, Id courseId, CourseMembership courseMembership)
  {
    boolean isAvailable = false;

    try
    {
      // Loads the membership when none is supplied. A supplied one must match both ids, otherwise
      // IllegalArgumentException is thrown, and the PersistenceException handler does not catch
      // it.
      if (courseMembership == null)
      {
        final CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
        courseMembership = loader.loadByCourseAndUserId(courseId, userId);
      }
      else
      {
        if (!courseMembership.getUserId().equals(userId)
          || !courseMembership.getCourseId().equals(courseId))
        {
          throw new IllegalArgumentException("Invalid membership for given user and course.");
        }
      }
    }
    catch (PersistenceException pe)
    {
      // A load failure is logged at info level and leaves the membership null, so the method
      // returns false instead of throwing.
      LogServiceFactory.getInstance().logInfo("Error loading course membership", pe);
    }

    if (courseMembership != null)
    {
      // Available only when the RowStatus attribute is 0 and the membership itself is flagged
      // available; both must hold.
      boolean membershipIsEnabled = (0 == courseMembership.getBbAttributes().getSafeInteger("RowStatus"));
      isAvailable = membershipIsEnabled && courseMembership.getIsAvailable();
    }

    return(isAvailable);
  }

  /**
   * Default handling/handler for exceptions of type FileUrlSignatureSecurityException, log if necessary and report
   * security event.
   *
   * @param bbse BbSecurityException object with the details.
   * @param fullUrl String containing the full url with signature attached.
   */
  public static void defaultLoggingForFileUrlSignatureSecurityException(FileUrlSignatureSecurityException bbse,
    String fullUrl)
  {
    // Log the issue to support logs if requested
    if (bbse.needsLogging())
    {
      // Runs only when the exception asks for logging; then it writes both the support log entry
      // and the InvalidResourceLink security event.
      LogServiceFactory.getInstance().logWarning("Request signature verification failed.", bbse);
      
      String msg = "Invalid signature detected in request URL [%s]. May be an indicator of attempts to gain " +
        "unauthorized access to resources.";
      // fullUrl is a format argument, not the pattern, so percent signs in it are inserted
      // literally.
      msg = String.format(msg, fullUrl);
      SecurityEvent event = new SecurityEvent(SecurityEventCode.InvalidResourceLink, msg, "log");
      SecurityEventManager.Factory.getInstance().fireEvent(event);
    }
  }

}
