package blackboard.platform.session.impl;

/**
 * This class defines the flag values used for a session.
 * The session flag is stored under the session table.
 *<p>
 * The session flag value is a sum of all existing flag values (BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS,
 * MOBILE, etc).<br>
 * Ex. if a mobile session starts using BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS, the flag value should
 * have 3 (i.e. BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS + MOBILE).
 */
public class SessionFlag
{
    /** Session id is a secure md5 flag with no sub-directories support */
    static final Integer BB_SECURE_SESSION_ID_MD5 = null;
    /** Session id is a secure md5 flag with sub-directories support */
    static final Integer BB_SECURE_SESSION_ID_MD5_NESTED_SESSION_FOLDERS = 0;
    /** Session id is a prefix session flag with sub-directories support */
    public static final Integer BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS = 1;
    /** Mobile client session flag.
     * A mobile session just indicates that this session is being used by a mobile client.
     * SessionFlag does not know anything about different mobile versions.
     */
    public static final Integer MOBILE = 2;
    /** The current session flag value */
    private Integer _flag;

    private SessionFlag(Integer value){
        this._flag = value;
    }

    public Integer getIntValue(){
        return this._flag;
    }

    public static SessionFlag getFlagByValue(Integer value) throws IllegalArgumentException{
        checkFlagIsValid(value);

        return new SessionFlag(value);
    }

    /**
     * Checks if this session is a web session.
     *
     * @return True - web session; False - A non-web session. Ex. A mobile app.
     * @see #isMobileSession()
     */
    public boolean isWebSession() {
        return !isMobileSession();
    }

    /**
     * Checks if this session is a mobile session.
     *
     * @return True (the session was created by a mobile app) /False (the session was created by a web);
     */
    public boolean isMobileSession(){
        return isMobileSession(_flag);
    }

    /**
     * Checks if the session is managed using BB session folder based on the secure md5 flag.
     *
     * @return True (Used by BB Session Folder based on the secure md5 flag:
     *     i.e. @see #BB_SECURE_SESSION_ID_MD5_NESTED_SESSION_FOLDERS) /False;
     */
    public boolean isUsingSessionFolderBasedOnSecureMd5(){
        return isNoPrefixLegacySession(_flag) || isPrefixLegacySession(_flag);
    }

    /**
     * Only the null (legacy, no prefix) flag skips the prefix.
     */
    public boolean requiresPrefix(){
        return !isNoPrefixLegacySession(_flag);
    }

    /** Checks if this session is using no prefix no sub-folders */
    private static boolean isNoPrefixLegacySession(Integer flag) {
        // Reference comparison is deliberate: it holds only when the flag is null.
        return BB_SECURE_SESSION_ID_MD5 == flag;
    }

    /** Checks if this session is using prefix and sub-folders */
    private static boolean isPrefixLegacySession(Integer flag) {
        return BB_SECURE_SESSION_ID_MD5_NESTED_SESSION_FOLDERS.equals(flag);
    }

    /** Checks if this session has the nested session folders bit set */
    private static boolean isPrefixSession(Integer flag) {
        // Any non-negative value with bit 1 set is accepted, e.g. 3 = nested folders plus mobile.
        return flag != null && flag >= 0
            && (flag & BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS) == BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS;
    }

    /** Checks if this is a mobile session. */
    private static boolean isMobileSession(Integer flag) {
        // Null and negative flags are never mobile, so isWebSession is true for them.
        return flag != null && flag >= 0 && ((flag & MOBILE) == MOBILE);
    }

    /**
     * Checks if a session flag is allowed.
     *
     * @param flag a session flag to be verified for correctness.
     * @throws IllegalArgumentException if session's flag is invalid.
     */
    private static void checkFlagIsValid(Integer flag) {
        // Null and 0 are allowed on top of the bit flags; 2 passes through the mobile check.
        // Negative values are rejected.
        final boolean isValid =
            isPrefixSession(flag) || isMobileSession(flag) || isPrefixLegacySession(flag) || isNoPrefixLegacySession(flag);
        if (!isValid) {
            final String errMessage = String.format("Failed to update session flag. Flag: %s not valid.", flag);
            throw new IllegalArgumentException(errMessage);
        }
    }
}
