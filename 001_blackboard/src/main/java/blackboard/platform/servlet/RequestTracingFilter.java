/*
 * Gives each HTTP request a correlation id that is held per thread and echoed in a response
 * header, and can also count the SQL calls made on that thread. doFilter reuses an incoming
 * Correlation-ID header or makes a random UUID. It stores the id through setTraceId and sets the
 * same header on the response before passing the request on. When detail tracing is on, init
 * registers one shared SQLCountListener with each database monitor and destroy removes it.
 * incrementSqlCalls adds to the per-thread counter, and setTraceId resets that counter to zero.
 */
package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.platform.monitor.db.SQLExecutionListener;
import blackboard.platform.monitor.db.impl.SQLCountListener;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestTracingFilter implements Filter {

    private static ThreadLocal<String> _traceId = new ThreadLocal<>();
    /**
     * Read once when the class loads, so later property changes are not seen; Boolean.valueOf
     * gives false for a missing property or for any value other than "true" in any case.
     */
    private static boolean _requestTracingEnabled = Boolean.valueOf(
            ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.request.tracing.enabled"));
    /**
     * Each thread gets its own counter starting at 0, so getSqlCount never returns null and one
     * thread's count never mixes with another's.
     */
    private static ThreadLocal<AtomicLong> _sqlCount = ThreadLocal.withInitial(() -> new AtomicLong(0));
    private static boolean _requestTracingDetailsEnabled = Boolean.valueOf(ConfigurationServiceFactory.getInstance()
            .getBbProperty("bbconfig.appserver.request.tracing.details.enabled"));
    private static SQLExecutionListener _listener;

    public static boolean requestTracingEnabled() {
        return _requestTracingEnabled;
    }

    public static boolean requestTracingDetailsEnabled() {
        return _requestTracingDetailsEnabled;
    }

    public static void setTraceId(String traceId) {
        if (_requestTracingEnabled) {
            _traceId.set(traceId);
            if (_requestTracingDetailsEnabled) {
                // Resetting here starts the new request's count at 0, because a pooled thread
                // keeps the value left by the request it ran before.
                _sqlCount.get().set(0);
            }
        }
    }

    public static String getTraceId() {
        // Returns null on a thread where setTraceId has not stored an id, which includes every
        // thread when tracing is disabled.
        return _traceId.get();
    }

    public static void incrementSqlCalls() {
        if (_requestTracingEnabled && _requestTracingDetailsEnabled) {
            _sqlCount.get().incrementAndGet();
        }
    }

    public static long getSqlCount() {
        return _sqlCount.get().get();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The listener is static, so the null check lets several filter instances register it only
        // once.
        if (_requestTracingDetailsEnabled && null == _listener) {
            _listener = new SQLCountListener();
            ConnectionMonitorService connectionMonitorService = ConnectionMonitorServiceFactory.getInstance();
            for (String dbName : connectionMonitorService.getDatabaseNames()) {
                connectionMonitorService.getMonitor(dbName).addMonitorListener(_listener);
            }
        }
    }

    @Override
    public void destroy() {
        if (null != _listener) {
            ConnectionMonitorService connectionMonitorService = ConnectionMonitorServiceFactory.getInstance();
            for (String dbName : connectionMonitorService.getDatabaseNames()) {
                connectionMonitorService.getMonitor(dbName).removeMonitorListener(_listener);
            }
            // Clearing the field lets a later init register the listener again.
            _listener = null;
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            // An id sent by the caller is kept so traces line up across services; with no header,
            // a new random UUID string is used.
            String uuid = Optional.ofNullable(req.getHeader("Correlation-ID")).orElseGet(() -> UUID.randomUUID().toString());
            setTraceId(uuid);
            // Set before the chain runs, while the response can still take headers.
            resp.setHeader("Correlation-ID", uuid);
            chain.doFilter(request, response);
        } else {
            // Non-HTTP requests pass straight through, and no trace id is set for them.
            chain.doFilter(request, response);
        }
    }
}
