package blackboard.util.singleton;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisRuntimeException;
import blackboard.platform.redis.RedisService;
import blackboard.platform.redis.RedisService.KeyRule;
import blackboard.platform.redis.RedisServiceFactory;
import blackboard.util.CalendarUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * A Singleton implementation that uses Redis as the persistent cache. Multiple
 * instances of this class should represent the same Singleton within the cluster
 * provided that they each use the same {@link #getKey() key} and point to the
 * same Redis cache.</p>
 *
 * This implementation uses a "heart-beat"-like approach in which the peer
 * that has successfully acquired the lock will keep it alive by refreshing the
 * corresponding cache entry. The lapse time between each refresh is dependent on
 * the value of the Bb configuration variable "bbconfig.peer.discovery.timeout.dead"
 * (defaulted to 2 hours). The monitor that performs the refreshes is shared ...
 * every instance of this class will register itself with it when acquired and
 * will be removed when released.</p>
 *
 * Instances of this class are thread-safe.
 */
public class RedisSingleton extends AbstractSingleton implements AutoCloseable
{
    /**
     * Both prefixes end in "||", so the info key starts with the lock-key prefix but can never
     * equal a lock key for the same singleton key.
     */
    public static final String LOCK_ENTRY_KEY_PREFIX = "singletonLock||";
    public static final String LOCK_INFO_ENTRY_KEY_PREFIX = LOCK_ENTRY_KEY_PREFIX + "info||";

    // Exposing as package-private for testing.
    @VisibleForTesting static final long DEFAULT_EXPIRY = 2 * 60 * 60; //2 hours of expiry (in seconds) at which the lock entry will be evicted from the cache
    /**
     * Once set to true, nothing shown ever resets it, so every later open() returns false for the
     * rest of the JVM's life.
     */
    @VisibleForTesting static final AtomicBoolean STOPPING = new AtomicBoolean(false); // global flag indicating whether Redis-based singleton locks are no longer needed, e.g. due to shutdown

    // Use Guava's Suppliers for lazy-initialization
    private static final Supplier<Long> CONFIGURED_EXPIRY = Suppliers.memoize(() -> getConfiguredExpiry());

    private static final long MIN_ACTIVITY_INTERVAL = TimeUnit.MINUTES.toMillis(1); //the shortest interval (in millis) at which a lock entry is considered to be alive
    private static final long MONITOR_FREQUENCY = TimeUnit.MINUTES.toMillis(1); //the frequency (in millis) at which the singleton monitor runs to keep all active singleton locks alive

    /**
     * Daemon thread, so the monitor never keeps the JVM alive on its own.
     */
    private static final ScheduledExecutorService LOCK_MONITOR =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setName(RedisSingleton.class.getSimpleName() + ":lock_monitor");
            t.setDaemon(true);
            return t;
        });
    /**
     * Lazily creates the set on first use, and at that same moment registers the shutdown listener
     * and starts the monitor. So merely calling ACTIVE_LOCKS.get() (even from close()) starts the
     * monitor thread.
     */
    private static final Supplier<Set<RedisSingleton>> ACTIVE_LOCKS = Suppliers.memoize(() -> {
          RedisServiceFactory.getInstance().addLifecycleListener(new RedisSingletonServiceListener()); //register a Redis service listener that signals active locks to close on shutdown
          // Zero initial delay, then MONITOR_FREQUENCY between the end of one run and the start of
          // the next. A run that throws would cancel later runs, which is why LockMonitor catches
          // everything.
          LOCK_MONITOR.scheduleWithFixedDelay(new LockMonitor(), 0, MONITOR_FREQUENCY, TimeUnit.MILLISECONDS);
          return Collections.newSetFromMap(new ConcurrentHashMap<>());
      });

    private static final String DEBUG_TIMESTAMP_FORMAT = "yyyy-MMM-dd HH:mm:ss:SSS"; //the timestamp format used when rendering entry timestamps as strings

    /**
     * Creates an instance of this Singleton for the given {@link #getKey() key}.
     * Clients obtain instances through the SingletonFactory class.
     *
     * @param key the globally-unique key that determines global mutual exclusion
     */
    protected RedisSingleton(String key)
    {
        this(null, key, null);
    }

    /**
     * Creates an instance of this Singleton for the given {@link #getKey() key}
     * and {@link RedisService Redis-cache instance}. This constructor is used
     * mainly for testing.
     *
     * @param redisService the RedisService instance that determines the Redis-cache;
     * a null value reverts to the default service
     * @param key the globally-unique key that determines global mutual exclusion
     * @param expiry the Expiry that determines the lapse in seconds at which
     * Redis shall "forget" or evict the entry. A null value reverts to the
     * configured expiry.
     *
     * @see #getConfiguredExpiry()
     */
    @VisibleForTesting
    RedisSingleton(RedisService redisService, String key, Long expiry)
    {
        super(key);
        // _expiry is in seconds and is passed straight to Redis as the entry's time-to-live.
        _expiry = (expiry == null) ? CONFIGURED_EXPIRY.get() : expiry;
        _redisService = (redisService == null) ? RedisServiceFactory.getInstance() : redisService;
        _lockKey = LOCK_ENTRY_KEY_PREFIX + _key;
        _lockInfoKey = LOCK_INFO_ENTRY_KEY_PREFIX + _key;
        // For example, a 7200s expiry gives 60000 + 8 * 60000 = 540000 ms (9 minutes) between
        // refreshes, well inside the 2-hour time-to-live.
        _activityInterval = getActivityInterval(_expiry);
    }

    /**
     * Attempts to open/acquire the lock. Since this lock is globally-unique across
     * the cluster, a false condition returned by open() means that some other peer
     * has already acquired it (using a different instance of this class). A true
     * result means that this peer was able to acquire this Singleton and therefore
     * perform work on it.</p>
     *
     *  Once the work is done, then close() shall be called. Clients may also
     *  "re-use" it by calling open() again to ensure that is is granted.
     *
     * @return true if the lock succeeded (and is thereby enforced globally)
     * or false if it didn't.
     * @see {@link #close()}
     */
    @Override
    public synchronized boolean open()
    {
        boolean result;
        if (_lock != null) //already open/acquired; return true so that clients can keep using it
        {
            result = true;
        }
        else if (STOPPING.get()) //reject locks processing when stopping
        {
            result = false;
        }
        else
        {
            LockEntry lock = new LockEntry();
            // IfNotExists makes this the atomic cluster-wide acquire: only one peer's set can
            // succeed while the entry lives. The LockEntry timestamp written here becomes the
            // value later compared by assertLockSanctity.
            result = _redisService.set(_lockKey, lock, _expiry, KeyRule.IfNotExists); //if we're lucky, we can put an entry with the specified time-to-live
            if (result) //we got the acquired lock, let's set the object state accordingly and start keeping it alive.
            {
                // This must be assigned before loadLockInfo, because loadLockInfo calls
                // assertLocked, and close() only deletes the Redis entry when _lock is non-null.
                _lock = lock;
                try
                {
                    loadLockInfo(true); //refresh local LockInfo-entry state *and* the corresponding cache entry
                    // Registration comes last, so the monitor only refreshes locks whose info
                    // entry was written successfully.
                    ACTIVE_LOCKS.get().add(this);
                }
                catch (Exception e) //failed to caching the lock-info entry, so let's undo our operations
                {
                    LogServiceFactory.getInstance().logError(getLockMessage("failure acquiring lock"), e);
                    result = false;
                    // This runs with _lock set, so close() deletes the freshly created Redis
                    // entry. If close() itself throws, that exception propagates out of open()
                    // instead of returning false.
                    close(); //don't forget to close the lock, e.g. monitor is registered only after a successful entry creation to Redis
                }
            }
        }
        return result;
    }

    /**
     * Closes the lock by removing the corresponding entry from Redis. It also
     * deregisters it from the shared monitor so that the monitor won't attempt
     * to keep it alive anymore.
     *
     * If this singleton isn't currently granted, then no action is taken.
     *
     * Each subsequent (i.e. after the first call that closes the singleton) call
     * to this method will have no effect.
     *
     * @throws IllegalStateException if the attempt to delete the Redis entry fails,
     * most likely due to an illegal removal/update made by some external actor
     * (i.e. outside of this class' direct control).
     */
    @Override
    public synchronized void close()
    {
        try
        {
            if (_lock != null) //if lock is currently granted to us, then attempt to delete it
            {
                // This throws if another party changed or removed the entry, and then nothing is
                // deleted. The finally block still drops local state, so the Redis entry is left
                // to expire.
                assertLockSanctity();
                // The info entry is never deleted here; it outlives the lock so the last execution
                // time survives across holders.
                if (_redisService.del(_lockKey) != 1) //if no entry was deleted ...
                {
                    throw new IllegalStateException(getLockMessage("lock close failed")); //throw an exception (to improve on-call triage)
                }
            }
        }
        finally
        {
            // This runs even when the lock was not held or deletion failed, so close() is always
            // idempotent locally.
            ACTIVE_LOCKS.get().remove(this);
            _lock = null; //might as well make a best-effort to GC the LockEntry instance (if any)
            _lockInfo = null; //ditto
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return true if this instance currently holds the lock entry
     */
    @Override
    public synchronized boolean isLockGranted()
    {
        return _lock != null; //a non-null LockEntry instance means that the lock entry has been created by this instance
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if singleton granted does not hold *or* the
     * corresponding Redis entry isn't as expected (e.g. deleted or modified)
     */
    @Override
    public synchronized boolean isIntervalOk(int interval)
    {
        // Throws unless the lock is held and the info entry in Redis matches the local copy
        // exactly.
        assertLockInfoSanctity();

        long lastExecuted = _lockInfo.getLastExecutionMilliSec();
        return isIntervalOk(interval, lastExecuted);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if this method is invoked when the lock is
     * open/acquired, or if the lock is held by another process.
     */
    @Override
    public synchronized void removeLock()
    {
        if (_lock != null) //already open/acquired
        {
            throw new IllegalStateException(getLockMessage("cannot remove lock when it is still open"));
        }

        // A live lock entry means some peer (possibly this node through another instance) holds
        // the singleton; deleting its info would break that holder's sanctity checks.
        if (_redisService.get(_lockKey, LockEntry.class) != null) //if a lock entry is found, then attempting to remove its lock-info too will create problems!
        {
            LockInfoEntry lockInfo = _redisService.get(_lockInfoKey, LockInfoEntry.class);
            String msg;
            if (lockInfo == null)
            {
                msg = getLockMessage("cannot remove lock that is held by another process");
            }
            else
            {
                msg = getLockMessage("cannot remove lock that is held by %s", lockInfo.getLockOwnerNodeId());
            }
            throw new IllegalStateException(msg);
        }

        // Only the info entry is removed; the return count is ignored, so removing an absent entry
        // succeeds silently.
        _redisService.del(_lockInfoKey);
    }

    /**
     * Updates the lock's last-execution time. This should always be called
     * within the execution code when the work begins and not when it ends.
     *
     * @param executionTime the hi-precision timestamp that has to be stamped
     * @throws IllegalStateException if singleton granted does not hold *or* the
     * corresponding Redis entry isn't as expected (e.g. deleted or modified)
     */
    @Override
    public synchronized void updateExecutionTime(Calendar executionTime)
    {
        assertLockInfoSanctity();
        // A null time is stored as 0, which getExecutionStamp and
        // getLastExecutionTimestampAsString both treat as "never executed".
        _lockInfo.setLastExecutionMilliSec(executionTime == null ? 0L : executionTime.getTimeInMillis());
        // IfExists fails (and throws) if the info entry vanished between the sanctity check and
        // this write.
        runRedisSet(() -> _redisService.set(_lockInfoKey, _lockInfo, KeyRule.IfExists),
                    "failed updating lock-info to set execution time"
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Calendar getExecutionStamp()
    {
        // When not locked, this reads whatever another peer last stored; the loaded value then
        // stays cached locally until close().
        if (_lockInfo == null) //late-load if necessary
        {
            loadLockInfo(false);
        }

        Calendar result;
        if (_lockInfo == null)
        {
            result = null; //protecting the case where lock-info doesn't exist in Redis either
        }
        else
        {
            long lastExecuted = _lockInfo.getLastExecutionMilliSec();
            if (lastExecuted == 0)
            {
                result = null;
            }
            else
            {
                result = Calendar.getInstance();
                result.setTimeInMillis(lastExecuted);
            }
        }
        return result;
    }

    // Called periodically by LockMonitor to keep the lock entry alive; only rewrites the entry once the activity interval has elapsed.
    @VisibleForTesting
    protected synchronized void updateLockTimestamp()
    {
        assertLockSanctity();

        long currentTime = System.currentTimeMillis();
        // For example, with a 540000 ms interval and a 60000 ms monitor period, the entry is
        // rewritten about every 10 monitor runs.
        if (currentTime - _lock.getLastLockUpdate() > _activityInterval)
        {
            LockEntry lock = new LockEntry();
            lock.setLastLockUpdate(currentTime);
            // Resetting the TTL with IfExists never recreates an entry that has already expired or
            // been deleted; in that case this throws and _lock keeps the old timestamp.
            runRedisSet(() -> _redisService.set(_lockKey, lock, _expiry, KeyRule.IfExists),
                        "error updating lock"
            );
            // The local copy is updated only after Redis accepted the write, so later sanctity
            // checks compare against the stored timestamp.
            _lock = lock;
        }
    }

    /**
     * Loads the {@link #_lockInfo} entry from Redis.</p>
     *
     * If this is representing a lock-open operation and the lock-info entry
     * isn't present, then a new entry is created. If the entry, however, is
     * present, then it is updated with the current lock owner's node-id.
     *
     * @param forLockOpen if true, then this method assumes that it represents
     * a lock-open operation. Therefore, an entry is instantiated *and* cached
     * to Redis (in the case where one doesn't already exist). If false, then
     * the entry is only loaded (from Redis). Any local changes are, therefore,
     * not persisted.
     *
     * @throws IllegalStateException if forLockOpen is true but this singleton
     * isn't locked.
     */
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "Verified to be correct: this private method is only called from synchronized methods")
    private void loadLockInfo(boolean forLockOpen)
    {
        // A missing entry leaves _lockInfo null; for reads (forLockOpen false) the caller must
        // handle that.
        _lockInfo = _redisService.get(_lockInfoKey, LockInfoEntry.class);
        if (forLockOpen) //treat this as a "lock-opening" operation
        {
            assertLocked("cannot create or update info entry without acquiring lock");
            if (_lockInfo == null) //if not found, assume creation ...
            {
                _lockInfo = new LockInfoEntry();
                // IfNotExists can fail if another writer created the entry after the get above;
                // that surfaces as RedisRuntimeException and open() undoes the lock.
                runRedisSet(() -> _redisService.set(_lockInfoKey, _lockInfo, KeyRule.IfNotExists),
                            "error creating lock-info"
                );
            }
            else //otherwise, assume update ...
            {
                // Keeps the stored last-execution time but claims ownership for this node, so
                // assertLockInfoSanctity compares against this node id from now on.
                _lockInfo.setLockOwnerNodeId(PeerDiscoveryManagerFactory.getInstance().getNodeId()); //update owner-id, e.g. the lock was previously held by a different peer
                runRedisSet(() -> _redisService.set(_lockInfoKey, _lockInfo, KeyRule.IfExists),
                            "error updating lock-info"
                );
            }
        }
    }

    /**
     * Asserts that this singleton is currently locked.
     *
     * @param msg the exception message in case the assertion fails
     * @throws IllegalStateException if singleton granted is not open/acquired
     */
    private void assertLocked(String msg)
    {
        if (_lock == null)
        {
            throw new IllegalStateException(getLockMessage(msg));
        }
    }

    /**
     * Asserts that the {@link #_lock} object in memory is both non-null and
     * identical to its corresponding entry in Redis. This method should be
     * called before any modification to the lock-entry's timestamp to avoid
     * any conflicts or illegal Redis operations.
     *
     * @throws IllegalStateException if the lock isn't open or doesn't exist
     * anymore in Redis or is different from what the object represents
     */
    private void assertLockSanctity()
    {
        assertLocked("lock must be open");
        LockEntry lock = _redisService.get(_lockKey, LockEntry.class);
        if (lock == null)
        {
            throw new IllegalStateException(getLockMessage("lock does not exist in Redis"));
        }
        // Only the timestamp is compared, since that is LockEntry's only state; any refresh done
        // by another instance shows up as a mismatch.
        if (_lock.getLastLockUpdate() != lock.getLastLockUpdate())
        {
            throw new IllegalStateException(getLockMessage("lock updated illegally (expected=%d, actual=%d)", _lock.getLastLockUpdate(), lock.getLastLockUpdate()));
        }
    }

    /**
     * Asserts that the {@link #_lockInfo} entry is in a legal state, i.e. that
     * it is present locally and in Redis and that its execution timestamp and
     * owner node-id have not been modified.
     *
     * @throws IllegalStateException if the lock isn't open, the entry is missing,
     * or a modification has been detected.
     */
    private void assertLockInfoSanctity()
    {
        assertLocked("lock must be open");
        if (_lockInfo == null)
        {
            throw new IllegalStateException(getLockMessage("lock-info should have been initialized when locked"));
        }
        LockInfoEntry lockInfo = _redisService.get(_lockInfoKey, LockInfoEntry.class);
        if (lockInfo == null)
        {
            throw new IllegalStateException(getLockMessage("lock-info does not exist in Redis"));
        }
        if (_lockInfo.getLastExecutionMilliSec() != lockInfo.getLastExecutionMilliSec()) //execution timestamp modified
        {
            throw new IllegalStateException(getLockMessage("lock-info timestamp was modified (expected=%d, actual=%d)", _lockInfo.getLastExecutionMilliSec(), lockInfo.getLastExecutionMilliSec()));
        }
        // This assumes the local owner id is non-null; a null node id here would throw
        // NullPointerException rather than IllegalStateException.
        if (!_lockInfo.getLockOwnerNodeId().equals(lockInfo.getLockOwnerNodeId())) //owner modified
        {
            throw new IllegalStateException(getLockMessage("lock-info nodeOwner identity was modified (expected=%s, actual=%s)", _lockInfo.getLockOwnerNodeId(), lockInfo.getLockOwnerNodeId()));
        }
    }

    /**
     * Attempts a Redis {@link RedisService#set(String, Serializable, KeyRule) set-operation}
     * via the given operation.
     *
     * @param op the operation whose task is to execute the attempted
     * Redis set-operation
     * @param runtimeExceptionMsg the runtime-exception message that should be
     * thrown if the set-operation fails
     * @throws RedisRuntimeException if the set-operation fails
     */
    private void runRedisSet(RedisSetOperation op, String runtimeExceptionMsg)
    {
        if (!op.execute())
        {
            throw new RedisRuntimeException(getLockMessage(runtimeExceptionMsg));
        }
    }

    /**
     * A local interface that represents an attempt to execute a Redis
     * set-operation.
     *
     * @see #runRedisSet(RedisSetOperation, String)
     */
    private interface RedisSetOperation
    {
        boolean execute();
    }

    /**
     * Returns the value of the Bb-config variable "bbconfig.peer.discovery.timeout.dead",
     * if valid, or {@link #DEFAULT_EXPIRY} otherwise (either because it doesn't
     * exist or it's invalid).
     *
     * @return the expiry in seconds
     */
    static final long getConfiguredExpiry()
    {
        String peerTimeout = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.peer.discovery.timeout.dead", null);
        long expiry;
        // The property is read in seconds, the same unit as DEFAULT_EXPIRY. Zero or negative
        // values parse fine and are not rejected here.
        if (StringUtil.isEmpty(peerTimeout)) //no override ...
        {
            expiry = DEFAULT_EXPIRY;
        }
        else //attempt parsing the Bb-config value ...
        {
            try
            {
                expiry = Long.parseLong(peerTimeout);
            }
            catch (NumberFormatException e) //can't parse, log message and revert to defaults
            {
                String msg = String.format("%s: invalid value '%s' in bb-config", "bbconfig.peer.discovery.timeout.dead", peerTimeout);
                LogServiceFactory.getInstance().logError(msg, e);
                expiry = DEFAULT_EXPIRY;
            }
        }

        return expiry;
    }

    /**
     * Returns the activity interval (in millis) based on the provided expiry (in seconds).
     *
     * The expiry is broken in fixed blocks (of 15 minutes) and 1 minute is
     * awarded for each such block. An expiry of less than 15 minutes translates
     * into the minimum, i.e. 1 minute.
     *
     * @param expiry the expiry value in seconds
     * @return the activity interval in millis
     */
    static final long getActivityInterval(long expiry)
    {
        long interval = MIN_ACTIVITY_INTERVAL;
        // Integer division means that, for example, 1799s gives one block (2 minutes total) and
        // 1800s gives two blocks (3 minutes total).
        if (expiry >= 15 * 60)
        {
            interval += (expiry / (15 * 60)) * 60000; //add 1 minute for every 15 minutes of expiry
        }
        return interval;
    }

    public static final class LockInfoEntry implements Serializable
    {
        private static final long serialVersionUID = 8090161590352710116L;

        private long _lastExecutionMilliSec;
        /**
         * Defaults to the creating node's id, so a freshly created entry is already owned by the
         * opener.
         */
        private String _lockOwnerNodeId = PeerDiscoveryManagerFactory.getInstance().getNodeId(); // Node ID that locked the entry

        public String getLockOwnerNodeId() { return _lockOwnerNodeId; }
        public void setLockOwnerNodeId(String lockOwnerNodeId) { _lockOwnerNodeId = lockOwnerNodeId; }

        public long getLastExecutionMilliSec() { return _lastExecutionMilliSec; }
        public void setLastExecutionMilliSec(long lastExecutionMilliSec) { _lastExecutionMilliSec = lastExecutionMilliSec; }

        public String getLastExecutionTimestampAsString()
        {
            if (_lastExecutionMilliSec == 0)
            {
                return null;
            }
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(_lastExecutionMilliSec);
            return CalendarUtil.calendarToString(time, DEBUG_TIMESTAMP_FORMAT);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            LockInfoEntry that = (LockInfoEntry)o;
            return _lastExecutionMilliSec == that._lastExecutionMilliSec
                   && Objects.equals(_lockOwnerNodeId, that._lockOwnerNodeId);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(_lastExecutionMilliSec, _lockOwnerNodeId);
        }
    }

    public static final class LockEntry implements Serializable
    {
        private static final long serialVersionUID = -2792645899177274054L;

        /**
         * Defaults to the creation time; this value is the identity used to detect foreign
         * modifications.
         */
        private long _lastLockUpdate = System.currentTimeMillis();

        public long getLastLockUpdate() { return _lastLockUpdate; }
        public void setLastLockUpdate(long lastLockUpdate) { _lastLockUpdate = lastLockUpdate; }

        public String getLastLockUpdateAsString()
        {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(_lastLockUpdate);
            return CalendarUtil.calendarToString(time, DEBUG_TIMESTAMP_FORMAT);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            LockEntry lockEntry = (LockEntry)o;
            return _lastLockUpdate == lockEntry._lastLockUpdate;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(_lastLockUpdate);
        }
    }

    /**
     * A Redis-service lifecycle listener that closes all currently active
     * locks upon shutdown (so they won't remain held until their expiry).
     */
    @VisibleForTesting
    static final class RedisSingletonServiceListener implements RedisService.RedisServiceLifecycleListener
    {
        @Override
        public void beforeShutdown()
        {
            // Set first, so no new lock can be acquired while the existing ones are being closed.
            STOPPING.set(true);
            LOCK_MONITOR.shutdownNow(); // wipe out monitor tasks
            Iterator<RedisSingleton> locks = ACTIVE_LOCKS.get().iterator();
            while(locks.hasNext())
            {
                try
                {
                    RedisSingleton lock = locks.next();
                    // Removing through the iterator before closing avoids relying on close() to
                    // mutate the set during iteration. Failures are swallowed so one bad lock does
                    // not block the others.
                    locks.remove();
                    lock.close();
                }
                catch (Exception e)
                {
                    // Ignore
                }
            }
        }
    }

    /**
     * A monitor that runs periodically (every {@link #MONITOR_FREQUENCY}
     * millis) and refreshes all active locks.
     */
   @VisibleForTesting
   static final class LockMonitor implements Runnable
   {
        @Override
        public void run()
        {
            try
            {
                ACTIVE_LOCKS.get().forEach(rs -> {
                    try
                    {
                        // A lock can be closed between iteration and this check;
                        // updateLockTimestamp would throw on it.
                        if (rs.isLockGranted()) // skip closed entries
                        {
                            rs.updateLockTimestamp();
                        }
                    }
                    catch (Throwable t)
                    {
                        // Presumably rethrows ThreadDeath; other throwables are logged so the
                        // scheduled task keeps running.
                        ExceptionUtil.checkForThreadDeath(t);
                        LogServiceFactory.getInstance().logRecurringError(rs.getLockMessage("error updating lock to keep it alive"), t);
                    }
                });
            }
            catch (Throwable t)
            {
                ExceptionUtil.checkForThreadDeath(t);
                LogServiceFactory.getInstance().logRecurringError("Error processing active locks", t);
            }
        }
    }

    private RedisService _redisService;
    private volatile LockEntry _lock;
    private LockInfoEntry _lockInfo;
    private final String _lockKey;
    private final String _lockInfoKey;
    private final long _expiry;
    private final long _activityInterval;
}
