package blackboard.platform.upgrade;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonOperation;

import java.util.List;

/**
 * Uses a list of UpgradeListener extensions to execute the changes on a version upgrade.
 *
 * @see UpgradeListener
 */
class UpgradeHandlerSingleton implements SingletonOperation
{
	private List<UpgradeListener> _extensions;
	private String _version;

	/**
	 * Constructor
	 *
	 * @param extensions: list of extensions to process.
	 * @param version: The current version of the system
	 */

	UpgradeHandlerSingleton(List<UpgradeListener> extensions, String version)
	{
		_extensions = extensions;
		_version = version;
	}

    /**
     * Executes the tasks specified for an upgrade. If execution failed the extension will not be marked
     * as completed, and will be attempted again on next upgrade.
     */
    @Override
    public void execute() throws Exception
    {
		for (UpgradeListener extension: _extensions)
		{
			try
			{
				String trackingKey = extension.getFullRegistryKey();
				// Null when no run is recorded, unlike getLastProcessedVersion, which returns an
				// empty string.
				String currentVersionRun =  SystemRegistryUtil.getString(trackingKey, null);

				// Rechecked under the singleton lock so a listener already recorded by another
				// node is not run twice.
				boolean runOnceAlreadyRan = extension.runPolicy() == UpgradeListener.UpgradeListenerRunPolicy.RunOnce &&
						StringUtil.notEmpty(currentVersionRun);

				boolean runEveryAlreadyRunForThisVersion = extension.runPolicy() == UpgradeListener.UpgradeListenerRunPolicy.RunEveryUpgrade &&
						StringUtil.isEqual(currentVersionRun, _version);

				if (!runOnceAlreadyRan && !runEveryAlreadyRunForThisVersion)
				{
					extension.onUpgradeComplete();
					// Recorded only after the callback returns normally, so a throwing listener
					// stays unrecorded and is retried.
					SystemRegistryUtil.setString(trackingKey, _version);
				}
			}
			catch (Throwable e)
			{
				ExceptionUtil.checkForThreadDeath(e);

				//Log and ignore failure, don't block other tasks.
				//Task #3 failing will not prevent #4 and 5 from executing.
				//These failed tasks will not be marked as completed and should run again on next upgrade
				LogServiceFactory.getInstance().logError(
						"Failed running upgrade task for: " + extension.getFullRegistryKey()
								+ ". This will run attempt to run again on next startup or upgrade", e);
			}
		}
    }

    @Override
    public String getLockId()
    {
        // Fixed lock id: all nodes share one lock, so only one runs these listeners at a time.
        return "UpgradeHandlerSingleton";
    }

    @Override
    public int getInterval()
    {
        return 0;
    }
}
