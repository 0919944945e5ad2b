/*
 * Holds the three values that identify one session for later invalidation: its storage
 * sub-directory, its session key and its user name. They are either copied out of a live BbSession
 * or set one by one through the setters. Two instances are equal exactly when all three values
 * match, and hashCode uses the same three values, so instances behave consistently as set members
 * or map keys.
 */
package blackboard.platform.session.impl;

import blackboard.platform.filesystem.SessionFolderUtil;
import blackboard.platform.session.BbSession;

import java.util.Objects;

/**
 * A DTO that contains all configurations make up one logical session.
 */
public class SessionInvalidationAsyncConfig
{
    private String _sessionSubDirectory;
    private long _sessionKey;
    private String _userName;

    /**
     * Leaves both string fields null and the key 0 until the setters fill them in.
     */
    SessionInvalidationAsyncConfig()
    {
    }

    SessionInvalidationAsyncConfig(final BbSession session)
    {
        // The sub-directory is derived from the session by SessionFolderUtil, and all three values
        // are read once here, so later changes to the session are not reflected in this object.
        _sessionSubDirectory = SessionFolderUtil.getSessionSubDirectory(session);
        _sessionKey = session.getBbSessionKey();
        _userName = session.getUserName();
    }

    /**
     * Initializes an instance of SessionInvalidationAsyncConfig.
     *
     * @param sessionSubDirectory Directory where session file is stored.
     * @param sessionKey Unique session key.
     * @param userName User name associated with the session.
     */
    public SessionInvalidationAsyncConfig(final String sessionSubDirectory, final long sessionKey, final String userName)
    {
        _sessionSubDirectory = sessionSubDirectory;
        _sessionKey = sessionKey;
        _userName = userName;
    }

    public String getSessionSubDirectory()
    {
        return _sessionSubDirectory;
    }

    public void setSessionSubDirectory(final String sessionSubDirectory)
    {
        this._sessionSubDirectory = sessionSubDirectory;
    }

    public long getSessionKey()
    {
        return _sessionKey;
    }

    public void setSessionKey(final long sessionKey)
    {
        this._sessionKey = sessionKey;
    }

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(final String userName)
    {
        this._userName = userName;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final SessionInvalidationAsyncConfig that = (SessionInvalidationAsyncConfig)o;
        // The primitive key is compared first; the two strings go through Objects.equals, so a
        // null field matches only another null field.
        return _sessionKey == that._sessionKey && Objects.equals(_sessionSubDirectory, that._sessionSubDirectory)
            && Objects.equals(_userName, that._userName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_sessionSubDirectory, _sessionKey, _userName);
    }
}
