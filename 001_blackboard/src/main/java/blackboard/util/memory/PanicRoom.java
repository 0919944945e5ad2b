package blackboard.util.memory;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Regulates the fire brigade for freeing up some memory in OOM emergencies
 *
 * Usage of this fire brigade is very simple - just call {@link #registerMemoryPanic(Panicable)} at some
 * stage during product init.
 * <p>
 * If the memory drops below a threshold, all the Panicable's will have their cleanupOnLowMemory() method
 * called, allowing them to do what they can to free up some memory.
 *
 */
public class PanicRoom extends Thread {

	/**
	 * Created eagerly; the thread only starts checking once start() is called on it by its owner.
	 */
	private static final PanicRoom THE_PANIC_ROOM = new PanicRoom();

	// Flag as to whether the memory checker thinks we need some more memory
	private static boolean MAY_NEED_MEMORY = false;

	/**
	 * Default to 129MB if not specified
	 */
	public static final long DEFAULT_PANIC_SIZE = 129L * 1048576L;

	private final Object _semaphore = new Object();

	private List<Panicable> _panicables = new ArrayList<Panicable>();

	/**
	 * Held only softly, so the collector clears it under memory pressure; its finalizer sets
	 * MAY_NEED_MEMORY, which is how low memory is detected.
	 */
	private SoftReference<LowMemoryIndicator> _softReference = new SoftReference<LowMemoryIndicator>(new LowMemoryIndicator());

	private long _panicSize = DEFAULT_PANIC_SIZE ;

	private final LogService _log = LogServiceFactory.getInstance();

	/**
	 * Checker thread.  This checks the SoftReference once a second, so it isn't
	 * instant on memory required, but would ideally still ensure that the memory
	 * is freed before an actual OOM occurs
	 */
	private static class MemoryChecker extends Thread {

		private PanicRoom _panicRoom;

		public MemoryChecker(PanicRoom panicRoom)
		{
			setName("MemoryChecker");

			setPriority(MAX_PRIORITY);

			//Don't keep the VM alive on exit
			setDaemon(true);

			_panicRoom = panicRoom;
		}

		@Override
		public void run() {

			try {

				while (true) {
					// Polling once a second bounds how late a cleared reference is noticed.
					Thread.sleep(1000L);
					_panicRoom.checkMemory();
				}

			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

	}

	private PanicRoom() {

		setName("PanicRoom");

		setPriority(MAX_PRIORITY);

		setDaemon(true);

	}

	public static PanicRoom getInstance() {

		return THE_PANIC_ROOM;
	}

	/**
	 * Start the checker thread and repeatedly run the Panicables when notified
	 */
	@Override
	public void run() {

		//Start up a memory checker thread
		new MemoryChecker(this).start();

		// Waits for notifyAll from checkMemory; a notify sent while this thread is busy freeing
		// memory is not queued, so that round is missed until the reference is cleared again.
		while (true) {

			try {

				synchronized (_semaphore) {
					_semaphore.wait();
				}

				freeMemoryIfRequired();

			} catch (Exception e) {

				LogServiceFactory.getInstance().logError("Failed while attempting to free memory", e);

				//Reset the interrupted status if necessary
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Register a hook which can free some memory
	 *
	 * @param panicable The object which will have cleanupOnLowMemory() invoked if
	 *                  a memory shortage is encountered
	 */
	public void registerMemoryPanic(Panicable panicable)
	{
		// Plain ArrayList with no lock; registrations must happen before the thread starts
		// iterating it.
		_panicables.add(panicable);
	}

	/**
	 * Check the memory to see if we need to free some up
	 */
	private void checkMemory() {

		//Most of the time no memory should be required and the flag is set to false
		// so there is no need to lock anything
		if (MAY_NEED_MEMORY) {

			// Clearing the flag before checking the reference means a finalizer firing during
			// cleanup sets it again for the next pass.
			synchronized(PanicRoom.class) {

				//Flag this as handled - if more memory is required again as we do
				// some cleanups, this flag will be set again so it will go around
				// again
				MAY_NEED_MEMORY = false;

				//Means the soft reference has been cleared - an indicator of
				// low memory in Java
				if (_softReference.get() == null) {

					//Wake up the main thread of this class so that clients can free memory
					synchronized (_semaphore) {
						_semaphore.notifyAll();
					}

					//Create a new soft reference ready to see if we drop below the threshold again
					_softReference = new SoftReference<LowMemoryIndicator>(new LowMemoryIndicator());

				}

			}
		}

	}

	private static class LowMemoryIndicator {

		private StringBuilder _sb = null;

		public LowMemoryIndicator() {

			//Initialise a StringBuilder to a considerable size unless there isn't enough memory
			// to do that, in which case keep trying with less memory
			int sbsize = 10000;
			// Allocation shrinks by 100 characters per OutOfMemoryError; at zero or below it gives
			// up and leaves _sb null, so the indicator still exists but holds almost nothing.
			while (_sb == null) {

				try {

					_sb = new StringBuilder(sbsize);

				} catch (OutOfMemoryError oom) {

					// Example: 10000 fails, then 9900, 9800, ... until one succeeds or 100 reaches
					// 0.
					sbsize -= 100;
					if (sbsize <= 0) {
						return;
					}

				}

			}

		}

		@Override
		protected void finalize() throws Throwable {

			//The soft reference has been collected, so flag it for the memory checker thread
			MAY_NEED_MEMORY = true;

		}

	}

	/**
	 * If the memory drops below this level (and they can't free just the difference of maximum memory
	 * versus total memory), all the objects passed in via {@link #registerMemoryPanic(Panicable)} will
	 * be called and asked to free up some memory.
	 *
	 * @param panicSize The last resort memory limit
	 */
	public void setPanicSize(long panicSize) {

		_panicSize = panicSize;

	}

	/**
	 * The minimum amount of free memory we will permit ourselves to have without
	 * a cleanup
	 *
	 * @return The last resort memory limit
	 */
	private long getPanicSize() {

		return _panicSize;

	}

	/**
	 * Check that we have sufficient memory and then free memory if we don't
	 */
	private void freeMemoryIfRequired() {

		long freemem = Runtime.getRuntime().freeMemory();

		long panicSize = getPanicSize();

		if (freemem < panicSize) {

			//Check if the diff between total and max will get us above the limit
			// (the difference between total and max may be pulled off the heap as required)
			long maxMemory = Runtime.getRuntime().maxMemory();

			long totalMemory = Runtime.getRuntime().totalMemory();

			// Example: max 1024MB, total 1000MB, free 100MB gives 124MB available, below the
			// default 129MB, so cleanup runs; with free 110MB it would be 134MB and nothing runs.
			if (maxMemory - totalMemory + freemem < panicSize) {
				actuallyFreeMemory(true);
			}
		}

	}


	private void actuallyFreeMemory(boolean logWarnings) {

		if (logWarnings) {
			_log.logWarning("actuallyFreeMemory: Starting to free up registered caches");
		}

		//Run all the registered panicables
		runPanicables(_panicables);

		//Extension based panicables
		Collection<Panicable> extensionPanicables = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.panicRoomPanicable");

		runPanicables(extensionPanicables);

		if (logWarnings) {
			_log.logWarning("actuallyFreeMemory: Finished freeing registered caches");
		}

	}

	/**
	 * Each panicable is isolated: one failing does not stop the rest.
	 */
	private void runPanicables(Collection<Panicable> panicables) throws ThreadDeath {
		if (panicables != null) {
			for (Panicable panicable : panicables) {

				try {

					panicable.cleanupOnLowMemory();

				} catch (Throwable th) {

					//Let ThreadDeath through
					ExceptionUtil.checkForThreadDeath(th);

					//Still don't want anything pausing us.
					_log.logError("actuallyFreeMemory: Failure in one of the runnables - ignoring and continuing", th);
				}
			}
		}
	}

	/**
	 * Allow other code to force the cleanup if the conditions are clearly going to get us killed
	 */
	public static void forceFreeMemory() {

		PanicRoom.getInstance().actuallyFreeMemory(true);

	}


	/**
	 * Allow other code to force the cleanup if the conditions are clearly going to get us killed
	 *
	 * @param logWarnings
	 *            If false, don't make log entries saying you forced it - useful
	 *            for forcing before an op but not really abnormal
	 */
	public static void forceFreeMemory(boolean logWarnings)
	{
		PanicRoom.getInstance().actuallyFreeMemory(logWarnings);
	}
}
