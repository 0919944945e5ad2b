package blackboard.util.singleton;

import blackboard.platform.appserver.service.NodeVersionUtil;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.redis.RedisServiceFactory;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A factory class that returns instances of {@link Singleton} implementations,
 * choosing among them depending on whether Redis is configured, whether a
 * lock-dir is available and whether all peers are on the latest release.</p>
 *
 * <ol>
 * <li>Redis not configured: {@link NativeFileSingleton} (creating the lock-dir if needed).</li>
 * <li>Redis configured, no lock-dir: {@link RedisSingleton}.</li>
 * <li>Redis configured, lock-dir present, all peers on latest: {@link MigrationModeSingleton}
 * if a lock file for the key still exists, {@link RedisSingleton} otherwise.</li>
 * <li>Otherwise: {@link DualModeSingleton}.</li>
 * </ol>
 *
 * @see #getInstance(String)
 */
public final class SingletonFactory
{
    private static final int CHECK_FREQUENCY = 5 * 60 * 1000; //5 minutes (in millis)

    /**
     * Null until first checked; after that the same AtomicBoolean instance is mutated in place,
     * including by the stale-lockfile callback.
     */
    private static volatile AtomicBoolean LOCKDIR_AVAILABLE = null; //flag indicating whether a lock-dir can be found at the moment
    private static volatile Boolean REDIS_AVAILABLE = null; //flag indicating whether the Redis service is configured

    /**
     * This is recomputed every CHECK_FREQUENCY, so it can go back to false if a peer with an older
     * release joins.
     */
    private static AtomicBoolean ALL_PEERS_ON_LATEST = new AtomicBoolean(); // Set to true once all peers have been checked and found to be running the latest release
    private static AtomicLong LAST_APPSERVER_RELEASE_CHECK = new AtomicLong(); // Time of the last version check
    private static AtomicLong LAST_LOCKDIR_AVAILABILITY_CHECK = new AtomicLong(); // Time of the last lock-dir availability check
    private static StaleLockFileRemover STALE_LOCKFILE_REMOVER = new StaleLockFileRemover(); // Utility that removes stale local lock files

    /**
     * Returns an instance of the best Singleton implementation for the current
     * configuration (see class JavaDoc).
     *
     * Redis configuration is checked once. Peer-dependent checks (i.e. ensuring
     * all members are on latest) and lock-dir checks are cached for
     * CHECK_FREQUENCY millis.
     *
     * @param lockKey the key that represents the singleton's globally-unique identity
     * @return an implementation
     */
    public static final Singleton getInstance(String lockKey)
    {
        Singleton singleton;
        if (!isRedisAvailable())
        {
            if (!isLockDirAvailable(false))
            {
                NativeFileSingleton.createLockDir();
                // LOCKDIR_AVAILABLE is non-null here because isLockDirAvailable(false) has just
                // initialized it.
                LOCKDIR_AVAILABLE.set(true); //lock-dir has just been created
            }
            singleton = new NativeFileSingleton(lockKey);
        }
        else if (!isLockDirAvailable(true)) //lockdir not available but we have Redis configured
        {
            singleton = new RedisSingleton(lockKey);
        }
        else if (allPeersOnLatest())
        {
            // The temporary instance is used only to probe for the lock file, and the lock is
            // never opened through it.
            if (new NativeFileSingleton(lockKey).lockFileExists()) // a lock file for this key still exists, so use migration mode
            {
                singleton = new MigrationModeSingleton(lockKey); //lock file exists
            }
            else
            {
                singleton = new RedisSingleton(lockKey);
            }
            STALE_LOCKFILE_REMOVER.run(b -> LOCKDIR_AVAILABLE.set(b)); // remove stale lock files; the callback updates the lock-dir flag
        }
        else
        {
            singleton = new DualModeSingleton(lockKey);
        }
        return singleton;
    }

    static boolean allPeersOnLatest()
    {
        // The first call always runs the check, because the last-check time starts at 0.
        if (isAppServerReleaseCheckDue()) // recheck updates status if needed, double-check approach so we don't have many threads trying to do the check if the check is needed
        {
            synchronized (SingletonFactory.class)
            {
                if (isAppServerReleaseCheckDue())
                {
                    ALL_PEERS_ON_LATEST.set(NodeVersionUtil.passesVersionCheck(PlugInManagerFactory.getInstance().getPlatformVersion()));
                    LAST_APPSERVER_RELEASE_CHECK.set(Calendar.getInstance().getTimeInMillis());
                }
            }
        }
        return ALL_PEERS_ON_LATEST.get();
    }

    static boolean isRedisAvailable()
    {
        if (REDIS_AVAILABLE == null)
        {
            synchronized (SingletonFactory.class)
            {
                if (REDIS_AVAILABLE == null)
                {
                    REDIS_AVAILABLE = RedisServiceFactory.isServiceConfigured();
                }
            }
        }
        return REDIS_AVAILABLE;
    }
    static boolean isLockDirAvailable(boolean checkPeriodicallyForMissingLockDir)
    {
        if (LOCKDIR_AVAILABLE == null)
        {
            synchronized (SingletonFactory.class)
            {
                if (LOCKDIR_AVAILABLE == null)
                {
                    LOCKDIR_AVAILABLE = new AtomicBoolean(NativeFileSingleton.isLockDirAvailable());
                }
            }
        }
        // Rechecks only while the dir is believed present; once false, it stays false until
        // something sets it back, such as the stale-lockfile callback or line 886.
        if (checkPeriodicallyForMissingLockDir && LOCKDIR_AVAILABLE.get() && // check only if both saying dir's available and periodic checking is selected ...
            Calendar.getInstance().getTimeInMillis() - LAST_LOCKDIR_AVAILABILITY_CHECK.get() > CHECK_FREQUENCY) // and it has been sufficiently long since the last availability check
        {
            // This happens outside the lock, so concurrent callers may both perform the check; the
            // result is only a flag, so a duplicate check is harmless.
            LOCKDIR_AVAILABLE.set(NativeFileSingleton.isLockDirAvailable());
            LAST_LOCKDIR_AVAILABILITY_CHECK.set(Calendar.getInstance().getTimeInMillis());
        }
        return LOCKDIR_AVAILABLE.get();
    }

    static boolean isAppServerReleaseCheckDue()
    {
        return Calendar.getInstance().getTimeInMillis() - LAST_APPSERVER_RELEASE_CHECK.get() > CHECK_FREQUENCY;
    }

}
