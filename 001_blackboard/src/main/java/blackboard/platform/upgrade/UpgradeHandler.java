package blackboard.platform.upgrade;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.platform.LicenseUtil;
import blackboard.platform.appserver.service.NodeVersionUtil;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.system.event.SystemLifecycleEventHandler;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * UpgradeHandler is a SystemLifecycleEventHandler implementation that fires on startup and execute
 * UpgradeListener extensions if the UpgradeListener has not yet run or if the application has been
 * upgraded since the last successful UpgradeListener execution.
 *
 * @see UpgradeListener
 */
public class UpgradeHandler implements SystemLifecycleEventHandler
{
	/** The thread of the listeners that readyForRequests started, or null. */
	private volatile Thread _listenersThread;

	/**
	 * Gets the current version of of the application from LicenseUtil.
	 *
	 * @return The current version of the application from LicenseUtil.
	 */
	static String getCurrentVersion()
	{
		// A missing build number cannot be recovered here, so startup version checks fail loudly
		// instead of comparing against nothing.
		try
		{
			return LicenseUtil.getBuildNumber();
		}
		catch(PersistenceException pe)
		{
			throw new RuntimeException("Unable to get build number from LicenseUtil.getBuildNumber", pe);
		}
	}

	/**
	 * Gets the last version of the application that successfully ran the UpgradeListener extension point
	 * based on the provided tracking key. If no provided tracking key has not been used, returns an empty string (never null).
	 *
	 * @param registryTrackingKey The registry tracking key to get the last successful version for.
	 * @return The last version of the application that successfully ran the UpgradeListener extension point
	 * based on the provided tracking key. If no provided tracking key has not been used, returns an empty string (never null).
	 */
	public static String getLastProcessedVersion(final String registryTrackingKey)
	{
		// The empty default lets callers test for a first run with isEmpty and call string methods
		// without a null check.
		return SystemRegistryUtil.getString(registryTrackingKey, "");
	}

	/**
	 * Evaluates if the given upgrade extension still needs to run given the current upgrade version.
	 * If the extension hasn't run, or if the extension needs to run on every upgrade and the last
	 * recorded upgrade differs from the current version number then the extension needs to be run.
	 *
	 * @param extension: The instance of the extension that should run only on a version difference.
	 * @param currentVersion: The current version that the extension is evaluated against.
	 * @return true if the extensions needs to run or false if the extensions has already run successfully.
	 */
	protected static boolean needsRunning(UpgradeListener extension, String currentVersion) {
		try
		{
			String lastProcessed = getLastProcessedVersion(extension.getFullRegistryKey());
			final boolean firstTimeRun = StringUtil.isEmpty(lastProcessed);
			// Comparison ignores case, so "9.1.A" and "9.1.a" count as the same version.
			final boolean isUpgrade = !lastProcessed.equalsIgnoreCase(currentVersion);

			// A RunOnce listener runs only when nothing is recorded; a RunEveryUpgrade listener
			// also runs when the recorded version differs.
			return firstTimeRun || (isUpgrade && (extension.runPolicy() == UpgradeListener.UpgradeListenerRunPolicy.RunEveryUpgrade));
		}
		catch (Throwable t)
		{
			// ThreadDeath is passed on; any other failure makes this listener skip the current
			// startup rather than abort the whole scan.
			ExceptionUtil.checkForThreadDeath(t);

			LogServiceFactory.getInstance().logError("Failed needsRunning check for extension: " +
				extension.getClass().getName() + ", not running", t);

			return false;
		}
	}

	/**
	 * Gets the registered UpgradeListeners.
	 * @return A collection of the registered UpgradeListeners.
	 */
	protected static Collection<UpgradeListener> getExtensions()
	{
		return ExtensionRegistryFactory.getInstance().getExtensions(UpgradeListener.EXTENSION_POINT);
	}

	/**
	 * Compares the current version with each UpgradeListener to identify the ones that this build incremented.
	 * @param currentVersion: The current version of this build.
	 * @return A list of all the qualified UpgradeListeners
	 */
	protected static List<UpgradeListener> extensionsNeedingUpdates(String currentVersion)
	{
		// Preserves the iteration order of the registry's collection; listeners are not sorted
		// here.
		List<UpgradeListener> needRun = new ArrayList<>();

		for(UpgradeListener extension : getExtensions())
		{
			if (needsRunning(extension, currentVersion))
			{
				needRun.add(extension);
			}
		}

		return needRun;
	}

	/**
	 * Async wrapper that runs the UpgradeHandlerSingleton, which does all the work.
	 *
	 * @param extensions: A list of UpgradeListener extensions that needs to run on this upgrade.
	 * @param currentVersion: The current version is the upgrade version used to run onUpgradeComplete callback.
	 * @return the thread the Singleton runs on.
	 */
	protected Thread runExtensionsAsyncSingleton(List<UpgradeListener> extensions, String currentVersion)
	{
		Thread thread = null;
		// No thread is started when nothing needs running, so callers must accept a null return.
		if(extensions.size()>0)
		{
			// Work runs off the startup thread so readyForRequests returns without waiting for the
			// node version or the singleton lock.
			thread = new Thread(() -> {
				try
				{
					//Wait to do any work until the node is at the current version
					NodeVersionUtil.waitForCurrentVersion();

					//Allow all the update tasks to execute 1 by 1
					SingletonManager.execute(new UpgradeHandlerSingleton(extensions, currentVersion));
				}
				catch (Exception exc)
				{
					LogServiceFactory.getInstance().logWarning(
							"Ignoring unexpected exception during UpgradeHandler.runExtensionsAsyncSingleton", exc);
				}
			});
			// As a daemon, this thread does not keep the JVM alive; shutdown can cut an upgrade
			// run short.
			thread.setDaemon(true);
			thread.start();
		}

		return thread;
	}

	@Override
	public void readyForRequests()
	{
		// The list is computed on this node before the async run; the singleton rechecks each
		// listener because another node may have finished it meanwhile.
		String currentVersion = getCurrentVersion();
		List<UpgradeListener> extensions = extensionsNeedingUpdates(currentVersion);
		_listenersThread = runExtensionsAsyncSingleton(extensions, currentVersion);
	}

	@Override
	public void awaitReadyForRequests() throws InterruptedException
	{
		Thread thread = _listenersThread;
		if (thread != null)
		{
			thread.join();
		}
	}
}
