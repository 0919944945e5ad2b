/*
 * Keeps one Context per thread and hands it out on demand. Each public setContext builds a
 * ContextImpl and passes it to the private setContext, which attaches it when the thread has none,
 * or else reuses or merges into the attached one and raises its reference count. releaseContext
 * lowers that count and purges at zero, while purgeContext clears the thread at once and deletes
 * its temporary files. When nothing is set, getContext either throws or attaches a default
 * context, depending on a flag read in serviceInit.
 */
package blackboard.platform.context.impl;

import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;

import javax.servlet.http.HttpServletRequest;

public class ContextManagerServerImpl implements ContextManager {
    /**
     * Property key read in serviceInit; its value decides whether getContext throws on a thread
     * with no context.
     */
    private static final String FAIL_ON_UNSET_CTX = "blackboard.service.contextmanager.param.fail-on-unset-context";

    private final ThreadLocal<Context> _threadContext;
    private final LogService _log;

    /**
     * False unless configured, so an unset thread gets the default installation context instead of
     * an exception.
     */
    private boolean _failOnUnsetContext = false;

    public ContextManagerServerImpl() {
        _log = LogServiceFactory.getInstance();
        _threadContext = new ThreadLocal<>();
    }

    @Override
    public Class<?> getServiceInterface() {
        return this.getClass();
    }

    @Override
    public void serviceInit(ConfigurationService config) {
        // Boolean.valueOf yields true only for the text "true" in any letter case; a missing
        // property (null) or any other value leaves the flag false.
        _failOnUnsetContext = Boolean.valueOf(config.getBbProperty(FAIL_ON_UNSET_CTX));
    }

    /**
     * @see blackboard.platform.context.ContextManager#getContext()
     */
    @Override
    public Context getContext() throws UnsetContextException {
        Context ctx = getThreadContext();
        if (ctx == null) {
            if (_failOnUnsetContext) {
                throw new UnsetContextException(
                        "getContext() called before setContext()");
            } else {
                _log.logDebug("Returning default context");
                // The fallback attaches the default context to this thread through setContext, so
                // later calls find it set and a matching releaseContext is needed to drop it.
                ctx = getDefaultContext();
            }
        }

        return ctx;
    }

    @Override
    public AutoCloseable prepareTemporaryContext() {
        // The saved context keeps its reference count; the thread runs with no context until
        // something sets one.
        final Context oldContext = _threadContext.get();
        _threadContext.set(null);

        // Meant for try-with-resources: closing purges any context set in the meantime, deleting
        // its temporary files, then restores the saved context, which may be null.
        return () -> {
            purgeContext();
            _threadContext.set(oldContext);
        };
    }

    @Override
    public boolean isContextSet() {
        return getThreadContext() != null;
    }

    private Context getThreadContext() {
        return _threadContext.get();
    }

    /**
     * @see blackboard.platform.context.ContextManager#setContext(blackboard.persist.Id,
     *      blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id,
     *      blackboard.persist.Id)
     */
    @Override
    public Context setContext(Id virtualHostId, Id courseId, Id userId,
            Id groupId, Id contentId) throws RuntimeException  {
        ContextImpl ctx = new ContextImpl(virtualHostId, courseId, userId,
                groupId, contentId);
        setContext(ctx);
        // Returns getContext rather than ctx because, when a context is already attached, ctx is
        // merged into that object and discarded.
        return getContext();
    }

    /**
     * Sets a context for the given host name on a remote virtual installation.
     */
    public Context setContext(String strHostName) throws RuntimeException  {
        VirtualHost vHost = new VirtualHost();
        vHost.setHostname(strHostName);

        VirtualInstallation vInst = new VirtualInstallation();
        vInst.setIsRemote(true);

        ContextImpl ctx = new ContextImpl(vHost, vInst);
        setContext(ctx);
        return getContext();
    }

    /* (non-Javadoc)
     * @see blackboard.platform.context.ContextManager#setContext(blackboard.platform.vxi.data.VirtualHost)
     */
    @Override
    public Context setContext(VirtualHost vHost)  throws RuntimeException {
        ContextImpl ctx = new ContextImpl(vHost, null);
        setContext(ctx);
        return getContext();
    }

    /* (non-Javadoc)
     * @see blackboard.platform.context.ContextManager#setContext(blackboard.platform.vxi.data.VirtualInstallation)
     */
    @Override
    public Context setContext(VirtualInstallation vInst)   throws RuntimeException {
        ContextImpl ctx = new ContextImpl(vInst);
        setContext(ctx);
        return getContext();
    }

    public void setFailOnUnsetContext(boolean value) {
        this._failOnUnsetContext = value;
    }

    /**
     * Attaches the given context to the thread, or reuses or merges into an
     * already attached one.
     *
     * @param current the prospective context
     */
    private ContextImpl setContext(ContextImpl current) {
        ContextImpl orig = (ContextImpl) getThreadContext();

        // A context is already set: reuse it or merge the new one into it.
        if (orig != null)
        {
        	try
        	{
	        	// Make sure the existing context has been set up properly
	        	orig.getVirtualHost();
        	}
        	catch(VirtualSystemException vse)
        	{
                throw new RuntimeException(vse);
        	}

        	if (orig.equals(current))
        	{
        		// An equal context is shared rather than replaced, so one more releaseContext is
        		// needed before it is purged.
        		orig.incRefCount();
        		return orig;
        	}
        	
        	String msg = "Nested context set in ContextManager. Existing context reference count: %s, original context: %s, prospective context: %s";
            _log.logDebug(String.format(msg, orig.getRefCount(), orig.toString(), current.toString()));

            // Make the nested context "inherit" from the original; the
            // current object is thrown away.
            orig.merge(current);
            orig.incRefCount();
            return orig;
        }

        // The first set.
         attach(current);
        return current;
    }

    /**
     * @see blackboard.platform.context.ContextManager#setContext(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public Context setContext(HttpServletRequest req) throws RuntimeException
    {
        ContextImpl target = new ContextImpl(req);

        // With no context, the new one is attached before resolveKeys runs, so it is already on
        // the thread while its keys resolve.
        if (!isSet())
        {
            attach(target);
            target.resolveKeys();
        }
        else
        {
        	ContextImpl threadContext = (ContextImpl)getThreadContext();

        	// If the original context was not built from this request
        	// then resolve the keys before merging.
        	if (!threadContext.hasResolvedKeysFromRequest(req))
        	{
        		target.resolveKeys();
        	}

        	// The private setContext hands back the thread's existing object, so the caller gets
        	// that object, not the one built from req.
        	target = setContext(target);
        }

        return target;
    }

    private void attach(ContextImpl ctx) {
        _threadContext.set(ctx);
        ctx.incRefCount();
    }

    /**
     * Create a default context based on the default virtual installation.
     */
    private Context getDefaultContext() {
        // setContext(vi) attaches the default context before calling getContext, so that call
        // finds it set and the fallback does not recurse.
        VirtualInstallation vi = VirtualInstallationManagerFactory
            .getInstance()
            .getDefaultVirtualInstallation();
        return setContext(vi);
    }

    @Override
    public void releaseContext() {
        ContextImpl ctx = (ContextImpl) getThreadContext();
        // For example, a context set once and then set again with an equal context needs two calls
        // here: the first leaves it attached, the second purges it. Nothing happens when no
        // context is set.
        if ((ctx != null) && (ctx.decRefCount() <= 0)) {
           purgeContext();
        }
    }

    @Override
    public void purgeContext() {
        Context ctx = _threadContext.get();
        if (ctx != null) {
                // An open transaction is only logged, with a new Exception supplying the stack
                // trace; the purge still goes on.
                if (ConnectionManager.getDefaultInstance().isInTransaction(null)) {
                    LogServiceFactory.getInstance().logError("Purging context while inside a transaction", new Exception());
                }
                ctx.purgeTemporaryFiles();
                ctx = null;
        }
        // The slot is cleared whatever the reference count, so callers still holding references
        // lose the context too.
        _threadContext.set(null);
    }

    /**
     * @see blackboard.platform.context.ContextManager#refreshContext(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void refreshContext(HttpServletRequest req) {
        // Purging first makes setContext(req) take the empty-slot branch, so a fresh context is
        // built from req instead of merged into the old one.
        purgeContext();
        setContext(req);
    }

    /**
     * @see blackboard.platform.context.ContextManager#refreshContext(blackboard.persist.Id)
     */
    @Override
    public void refreshContext(Id workContextId)
    {
        // getContext may throw UnsetContextException, or attach a default context, when none is
        // set; the attributes below then change that thread context.
        ContextImpl context = (ContextImpl)getContext();
        context.setAttribute("work_context", workContextId);
        context.setAttribute("caliper.entitlement_work_context", workContextId);
        context.removeAttribute("caliper.effective_entitlements");
        context.setUser(context.getUser());
    }

    /**
     * Returns true if the context has been set.
     */
    private boolean isSet() {
        return (_threadContext.get() != null);
    }
}
