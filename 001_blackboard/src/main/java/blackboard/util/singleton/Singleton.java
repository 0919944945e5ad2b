package blackboard.util.singleton;

import java.util.Calendar;

/**
 * This is the main interface to create a Singleton lock that is enforced among
 * multiple peers. The lock is defined by a single String {@link #getKey() key}.
 *
 * Clients intending to use this should do so with the following steps:
 *
 * <ol>
 * <li>Create a new (or use an existing) instance of this class by calling {@link SingletonFactory#getInstance(String)}.</li>
 * <li>Attempt to {@link #open() open} this singleton.</li>
 * <li>If the result is true, call {@link #updateExecutionTime(Calendar)} with the current time and perform the desired code execution.</li>
 * <li>Call the {@link #close() close} method to release the lock.</li>
 * </ol>
 *
 * @see SingletonFactory#getInstance(String)
 * @see #open()
 * @see #close()
 * @see #getExecutionStamp()
 * @see #updateExecutionTime(Calendar)
 */
public interface Singleton extends AutoCloseable
{
    /**
     * The key representing this Singleton in a Bb Platform cluster.
     *
     * @return the key.
     */
    public String getKey();

    /**
     * Called to ask if the {@link #open() open} operation was successful
     * within the current Singleton-instance. This essentially reports whether
     * the peer that corresponds to this instance acquired the requested lock.
     *
     * @return true if the lock is currently held by this instance, false
     * otherwise, either because {@link #open() open} hasn't been called yet
     * or because it failed to acquire the lock.
     */
    public boolean isLockGranted();

    /**
     * Returns whether the specified interval has elapsed since the last
     * recorded execution.
     *
     * @param interval the interval since the time stamp was set for the last
     * successful execution.
     * @return true if it has elapsed, false otherwise.
     */
    public boolean isIntervalOk(int interval);

    /**
     * Attempts to open/acquire the lock. Since this lock is globally-unique across
     * the cluster, a false condition returned by open() means that some other peer
     * has already acquired it. A true result means that this peer was able to
     * acquire this Singleton and therefore perform work on it.</p>
     *
     *  Once the work is done, then close() shall be called. Clients may also
     *  "re-use" it by calling open() again to ensure that is is granted.
     *
     * @return true if the lock is currently acquired by this instance or false
     * if it failed to acquire (e.g. some other peer has it open).
     *
     * @see {@link #close()}
     */
    public boolean open();

    /**
     * Retrieves the recorded execution stamp.
     *
     * @return the time of the last recorded execution, or null if there is no
     * such time
     */
    public Calendar getExecutionStamp();

    /**
     * Closes the lock, i.e. releases it so that other peers may compete for
     * its acquisition.
     */
    @Override
    public void close();

    /**
     * Removes the lock entry from the shared store.</p>
     *
     * @throws IllegalStateException if the lock is opened and held by this instance.
     */
    public void removeLock();

    /**
     * Update the record holding the information about the last execution
     * time of the operation. This method should <em>always</em> be called
     * <em>at the very beginning</em> of the execution code using the current
     * time as input.
     *
     * @param successTime the time to replace the one stored in the shared store.
     * If null, then the shared store's record is cleared.
     */
    public void updateExecutionTime(Calendar successTime);

    /**
     * Builds a message tied to the current instance.
     *
     * Example message: <code>[RedisSingleton, foo.bar.baz1]: lock close failed</code>.
     *
     * @param msg the method-specific message
     * @param args any arguments to be formatted
     * @return an attributed message
     */
    public default String getLockMessage(String msg, Object... args)
    {
        // The message is run through String.format, so a literal '%' in a message passed with no
        // args must be escaped as "%%".
        return String.format("[%s, %s]: %s", this.getClass().getSimpleName(), this.getKey(), String.format(msg, args));
    }
}
