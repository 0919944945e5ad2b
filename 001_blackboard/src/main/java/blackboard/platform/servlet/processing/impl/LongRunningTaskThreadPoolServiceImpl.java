/*
 * Runs submitted Callables on a fixed-size thread pool and can record each task's Future and its
 * callable in the shared LongRunningTaskCache, so later requests can poll the task's status by id.
 * serviceInit must run first: it sizes the pool from bb properties and sets the static cache, and
 * serviceShutdown drains the pool and clears the cache. Every executeTask variant goes through
 * submitTaskToPool. That method wraps the worker so it runs with the submitter's class loader and
 * access control context, and fires start and finish events when task monitoring is on.
 * getFutureByKey removes finished tasks from the cache as it returns them.
 */
package blackboard.platform.servlet.processing.impl;

import blackboard.db.LeakCheckCallable;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.task.LongRunningTaskEvent;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.task.impl.TaskMonitorImpl;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.util.NamedThreadFactory;
import blackboard.util.ThreadUtil;
import blackboard.xml.XmlUtil;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This service holds the <code>Thread Pool</code> that <code>LongRunningTask</code>'s are submitted to
 *
 */
public class LongRunningTaskThreadPoolServiceImpl implements LongRunningTaskThreadPoolService, SingletonService {
    /**
     * Static and shared by all instances: serviceInit sets it and serviceShutdown sets it to null,
     * so lookups work only between those two calls.
     */
    private static LongRunningTaskCache TASK_CACHE;

    /**
     * The number of threads in the threadpool.
     */
    private int _threadCount;

    /**
     * The number of seconds to wait for tasks to terminate before forcefully terminating them.
     */
    private int _secondsToWait;

    /**
     * Created in serviceInit, so executeTask needs serviceInit to have run first.
     */
    private ExecutorService _threadPool;

    @Override
    public Future<?> executeTask(final Callable<?> aWorker) {
        // Storing is the default, so the future can be looked up later by its id.
        return executeTask(aWorker, true);
    }

    @Override
    public Future<?> executeTask(final Callable<?> aWorker, final boolean storeTask) {
        return submitTaskToPool(aWorker, storeTask);
    }

    @Override
    public Future<?> executeTask(final Callable<?> aWorker, final boolean storeTask, final String threadName) {
        // The name applies only while the task runs on the pooled thread; the thread's own name is
        // restored afterwards.
        return submitTaskToPool(new ThreadNameCallable(aWorker, threadName), storeTask);
    }

    @Override
    public boolean isFutureDone(final String id) {
        Future<?> f = null;
        try {
            // The cache lookup declares Exception; a failure is logged at debug level and treated
            // as a missing task.
            f = TASK_CACHE.getTaskById(id);
        } catch (Exception e) {
            // log it
            LogHolder.LOG.logDebug(e.getMessage(), e);
        }
        // An unknown id, a flushed entry and a failed lookup all give false, the same answer as
        // for a task that is still running.
        return (f != null && f.isDone());
    }

    @Override
    public Future<?> getFutureByKey(String id) {
        Future<?> f = null;
        try {
            f = TASK_CACHE.getTaskById(id);
        } catch (Exception e) {
            // log it
            LogHolder.LOG.logDebug(e.getMessage(), e);
        }
        if (f != null) {
            // A finished or cancelled future is removed on its first read, so this call still
            // returns it but the next call with the same id returns null; flushTaskByTaskId also
            // drops the stored callable.
            if (f.isDone() || f.isCancelled()) {
                // clean it out
                TASK_CACHE.flushTaskByTaskId(id);
            }
        }
        return f;
    }

    @Override
    public Callable<?> getCallableByKey(String id) {
        // Does not flush, so the callable stays cached until getFutureByKey finds the task
        // finished.
        return TASK_CACHE.getCallableById(id);
    }

    @Override
    public void serviceShutdown() {
        try {
            // Stops new submissions, then waits up to _secondsToWait seconds for running tasks
            // before shutdownNow interrupts them.
            _threadPool.shutdown();
            if (!_threadPool.awaitTermination(_secondsToWait, TimeUnit.SECONDS)) {
                _threadPool.shutdownNow();
            }
        } catch (InterruptedException ie) {
            _threadPool.shutdownNow();
            // Restores the interrupt flag so the thread that called shutdown can still see that it
            // was interrupted.
            Thread.currentThread().interrupt();
        }
        setTaskCache(null);
    }

    @Override
    public void serviceInit(ConfigurationService config) {
        setTaskCache(LongRunningTaskCache.getInstance());
        ConfigurationService configService = ConfigurationServiceFactory.getInstance();
        String threadCountString = configService.getBbProperty("bbconfig.pleasewait.threadpool.size");
        String secondsString = configService.getBbProperty("bbconfig.pleasewait.seconds_to_wait");
        // Both values come from bb properties; newFixedThreadPool throws IllegalArgumentException
        // when the thread count is 0 or less.
        _secondsToWait = XmlUtil.parseInteger(secondsString);
        _threadCount = XmlUtil.parseInteger(threadCountString);
        _threadPool = Executors.newFixedThreadPool(_threadCount, new ContextPreservingThreadFactory());
    }

    /**
     * Return the number of working threads in the thread pool.
     */
    protected int getThreadCount() {
        return _threadCount;
    }

    private static void setTaskCache(LongRunningTaskCache taskCache) {
        TASK_CACHE = taskCache;
    }

    /**
     * Return the class associated with this service
     */
    @Override
    public Class<?> getServiceInterface() {
        return LongRunningTaskThreadPoolService.class;
    }

    private Future<?> submitTaskToPool(final Callable<?> aWorker, final boolean storeTask) {

        Callable<Object> task = null;
        // Monitoring is checked at submit time, and MonitoringCallable checks it again when it
        // runs, since the setting may change in between.
        if (TaskMonitorServiceFactory.getInstance().getMonitor().isMonitoring()) {
            task = new MonitoringCallable(aWorker);
        } else {
            task = new ContextPreservingCallable(aWorker);
        }

        // The wrappers nest from the outside in: LeakCheckCallable, then the monitoring or context
        // wrapper, then ThreadNameCallable for named tasks, then the worker.
        Future<?> future = _threadPool.submit(new LeakCheckCallable(task));
        if (storeTask) {
            // The id is the decimal form of the future's hashCode, so 12345 becomes "12345". The
            // stored callable is aWorker as passed in, which for named tasks is the
            // ThreadNameCallable.
            TASK_CACHE.putTaskInCache(Integer.toString(future.hashCode()), aWorker, future);
        }
        return future;
    }

    private static class ThreadNameCallable implements Callable<Object> {
        private final Callable<?> realCallable;
        private final String threadName;

        public ThreadNameCallable(final Callable<?> target, final String name) {
            this.realCallable = target;
            this.threadName = name;
        }

        @Override
        public Object call() throws Exception {
            Thread thisThread = Thread.currentThread();
            String originalName = thisThread.getName();
            // The finally block restores the original name even when the task throws, because pool
            // threads are reused for later tasks.
            try {
                try {
                    // A SecurityException from renaming is ignored, so the task still runs under
                    // the thread's old name.
                    thisThread.setName(this.threadName);
                } catch (SecurityException e) {
                    // If we can't set the name of the current thread, ignore and continue.
                }
                return this.realCallable.call();
            } finally {
                try {
                    thisThread.setName(originalName);
                } catch (SecurityException e) {
                    // If we can't set the name of the current thread back, ignore and continue.
                }
            }
        }
    }

    /**
     * A threadfactory that uses the NamedThreadFactory, and also sets the context class loader of each new thread
     * to the class loader of this factory.
     */
    private static class ContextPreservingThreadFactory extends NamedThreadFactory {
        public ContextPreservingThreadFactory() {
            super(LongRunningTaskThreadPoolServiceImpl.class.getSimpleName());
        }

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = super.newThread(r);
            // New pool threads get the class loader that loaded this factory, not the loader of
            // whatever thread created them.
            thread.setContextClassLoader(this.getClass().getClassLoader());
            return thread;
        }
    }

    private static class ContextPreservingCallable implements Callable<Object> {
        protected final Callable<?> _delegate;
        private final ClassLoader _classLoader;
        /**
         * Captured at construction, which happens in submitTaskToPool on the submitting thread, so
         * the task later runs under the submitter's access control context.
         */
        private final AccessControlContext _accessControl = AccessController.getContext();

        public ContextPreservingCallable(final Callable<?> delegate) {
            // Also taken from the submitting thread, not from the pool thread that will run the
            // task.
            _classLoader = Thread.currentThread().getContextClassLoader();
            _delegate = delegate;
        }

        @Override
        public Object call() throws Exception {
            // Runs ThreadUtil.callWithContextClassLoader with the delegate and the captured
            // loader, under the captured access context. A checked exception from inside arrives
            // wrapped in PrivilegedActionException, while unchecked ones pass through unchanged.
            return AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () ->
                    ThreadUtil.callWithContextClassLoader(_delegate, _classLoader), this._accessControl);
        }
    }

    private static class MonitoringCallable extends ContextPreservingCallable {
        public MonitoringCallable(final Callable<?> delegate) {
            super(delegate);
        }

        @Override
        public Object call() throws Exception {
            TaskMonitorImpl monitor = (TaskMonitorImpl) TaskMonitorServiceFactory.getInstance().getMonitor();
            Object response = null;

            // Taken before the start event, so the start time passed to the finish event also
            // covers the time spent firing the start event.
            long startTime = System.currentTimeMillis();

            if (monitor.isMonitoring()) {
                try {
                    LongRunningTaskEvent event = new LongRunningTaskEvent(monitor, this._delegate);
                    // Event errors are only logged at debug level, so a monitoring failure never
                    // stops the task.
                    monitor.getMonitorSupport().fireEvent(event);
                } catch (Exception err) {
                    LogHolder.LOG.logDebug(err.getMessage(), err);
                }
            }
            try {
                response = super.call();
            } finally {
                // Inside the finally block, the finish event fires even when the task throws; the
                // exception then propagates and no response is returned.
                if (monitor.isMonitoring()) {
                    try {
                        LongRunningTaskEvent event = new LongRunningTaskEvent(monitor, this._delegate,
                                                                              startTime, true);
                        monitor.getMonitorSupport().fireEvent(event);
                    } catch (Exception err) {
                        LogHolder.LOG.logDebug(err.getMessage(), err);
                    }
                }
            }
            return response;
        }
    }

    /**
     * The holder class delays fetching the log until LOG is first used.
     */
    private static final class LogHolder {
        private static final Log LOG = LogServiceFactory.getInstance().getDefaultLog();
    }
}
