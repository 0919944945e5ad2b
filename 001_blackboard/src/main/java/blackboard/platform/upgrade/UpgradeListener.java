package blackboard.platform.upgrade;

/**
 * UpgradeListener is an extension point to allow plugin/extension creators to execute code on upgrade. When
 * UpgradeHandler is invoked on startup, it will examine all registered UpgradeListener extensions and
 * execute them in an unspecified order based on the UpgradeListenerRunPolicy of the UpgradeListener and
 * look at the last recorded successful execution. Successful UpgradeListener executions will be recorded in the 
 * SystemRegistry under the key blackboard.upgrade.listener.${getRegistryTrackingKey()}
 */
public interface UpgradeListener
{
	static final String EXTENSION_POINT = "blackboard.platform.upgradeListener";

	/**
	 * The key prefix to use for UpgradeListener system registry key to track whether or not it has been executed.
	 * The full key using this prefix should be found using getFullRegistryKey().
	 */
	static final String REGISTRY_PREFIX = "blackboard.upgrade.listener.";
	/**
	 * The UpgradeListenerRunPolicy indicates how often the UpgradeTask should be executed. Using
	 * RunEveryUpgrade should only be done if you expect the code that is run
	 * to safely run every upgrade and may lead to unexpected side effects.
	 */
	enum UpgradeListenerRunPolicy
	{
		/**
		 * Execute the UpgradeListener only once.
		 */
		RunOnce,

		/**
		 * Execute the UpgradeListener on every upgrade. The UpgradeListener must determine
		 * if the it needs to run its tasks on every upgrade.
		 */
		RunEveryUpgrade
	}

	/**
	 * The run policy of the extension.
	 * @return The run policy of the extension.
	 */
	UpgradeListenerRunPolicy runPolicy();

	/**
	 * Gets the full SystemRegistry tracking key. This is the value used to track the last run.
	 * @return The full SystemRegistry key this extension uses for tracking successful runs.
	 */
	default String getFullRegistryKey()
	{
		// For example a tracking key "myTask" gives "blackboard.upgrade.listener.myTask"; two
		// listeners returning the same tracking key share one record.
		return REGISTRY_PREFIX + getRegistryTrackingKey();
	}

	/**
	 * The name of the SystemRegistry key to use with this that uniquely identifies this task. The name of the SystemRegistry
	 * that will be created is "blackboard.upgrade.listener." + getRegistryTrackingKey().
	 *
	 * @return a unique tracking key name to be combined with the registry key "blackboard.upgrade.listener."
	 * to track if the upgrade task has run already. The value cannot be null or empty.
	 */
	String getRegistryTrackingKey();

	/**
	 * Callback executed on a successful run (that does not throw an exception). If the task
	 * throws an exception it will attempted again on the next upgrade.
	 */
	void onUpgradeComplete() throws Exception;
}
