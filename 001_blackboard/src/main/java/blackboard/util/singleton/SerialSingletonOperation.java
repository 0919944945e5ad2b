package blackboard.util.singleton;

/**
 * A SingletonOperation whose executions are meant to be sequential/serial.
 *
 * Clients have to implement {@link #getBusyWaitInterval()}; {@link #getMaxWaitTime()}
 * is optional.
 */
public interface SerialSingletonOperation extends SingletonOperation
{
    /**
     * The amount of time to wait before this instance retries to execute
     * after the previous execution attempt has failed.
     *
     * @return the amount of time to wait after a failed attempt.
     */
    public long getBusyWaitInterval();

    /**
     * The max amount of time that this operation can remain in busy-wait state.
     *
     * @return 30 * {@link #getBusyWaitInterval()} by default.
     */
    public default long getMaxWaitTime()
    {
        // For example, a 2000 ms busy-wait interval gives a default max wait of 60000 ms.
        return 30L * this.getBusyWaitInterval();
    }

    /**
     * Returns 0 by default as these types of operations are not limited in
     * terms of execution frequency.
     *
     * @return 0
     */
    @Override
    public default int getInterval()
    {
        // An interval of 0 means any elapsed time qualifies, so frequency never blocks an
        // execution.
        return 0;
    }
}
