/*
 * Gathers one SessionInvalidationAsyncConfig per session into a list, describing a batch of
 * sessions for asynchronous invalidation. Equality and hashing delegate to the list, so two
 * batches are equal only when they hold equal configs in the same order.
 */
package blackboard.platform.session.impl;

import blackboard.platform.session.BbSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A DTO that contains a list of configurations used to invalidate session asynchronously.
 */
public class SessionInvalidationAsyncConfigs
{
    /**
     * Stays null after the no-argument constructor until setConfigs is called.
     */
    private List<SessionInvalidationAsyncConfig> _configs;

    public SessionInvalidationAsyncConfigs()
    {
    }

    SessionInvalidationAsyncConfigs(final List<BbSession> sessions)
    {
        // Configs follow the iteration order of the given sessions; an empty input gives an empty
        // list rather than null.
        _configs = new ArrayList<>();
        for (BbSession session : sessions)
        {
            _configs.add(new SessionInvalidationAsyncConfig(session));
        }
    }

    public List<SessionInvalidationAsyncConfig> getConfigs()
    {
        return _configs;
    }

    public void setConfigs(final List<SessionInvalidationAsyncConfig> configs)
    {
        this._configs = configs;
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
        final SessionInvalidationAsyncConfigs that = (SessionInvalidationAsyncConfigs)o;
        return Objects.equals(_configs, that._configs);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_configs);
    }
}
