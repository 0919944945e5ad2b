package blackboard.platform.authentication.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.install.SystemHistoryEntry;
import blackboard.platform.install.impl.SystemHistoryManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

public class AuthenticationMigrationLifecycleListener extends AbstractExtensionLifecycleListener {

    /**
     * System registry key recording that the migration has been run.
     */
    static final String UPGRADE_HAS_RUN_KEY = "auth_settings_migration_done";

    private Boolean _hasRunBefore;
    private Boolean _isNewInstall;

    @Override
    public void extensionRegistered(String extensionPoint, String extensionId) {
        // Reacts only to hooks registered at the auth migration extension point.
        if (!"blackboard.platform.authMigrationHook".equals(extensionPoint)) {
            return;
        }

        // The migration runs at most once, and only while the provider setup is still at its
        // defaults.
        if (hasRunBefore() || authDefaultsHaveChanged()) {
            return;
        }

        String authType = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.auth.type", "rdbms");
        AuthenticationMigrationHook migrationHook = (AuthenticationMigrationHook)ExtensionRegistryFactory.getInstance().getExtension(extensionId);

        // The flag is written before migrate runs, so a failed migration is logged and never
        // retried.
        if (migrationHook.canHandle(isNewInstall(), authType)) {
            setHasRunBefore();
            try {
                migrationHook.migrate(isNewInstall());
            } catch (Exception e) {
                LogServiceFactory.getInstance().logError("Failed to migrate authentication settings", e);
            }
        }
    }

    /**
     * Check whether the auth migration has already run or not. This is actually checking
     * for the value of UPGRADE_HAS_RUN_KEY in the system registry.
     * 
     * @return TRUE if it has already run, FALSE otherwise.
     */
    protected boolean hasRunBefore() {
        // Only a true value is cached; false is reread from the registry every time, so a run
        // recorded later is still seen.
        if (null == _hasRunBefore || !_hasRunBefore) {
            _hasRunBefore = SystemRegistryUtil.getBoolean(UPGRADE_HAS_RUN_KEY, false);
        }
        return _hasRunBefore;
    }
    
    /**
     * Set the system registry entry to record that the auth migration has already
     * run and should not run again.
     */
    protected void setHasRunBefore() {
        SystemRegistryUtil.setBoolean(UPGRADE_HAS_RUN_KEY, true);
    }
    
    /**
     * Check if this is a new install of Learn or an upgrade.
     * <p>
     * We will consider it a new install if the original install was > 9.1.80000.0.
     *
     * @return TRUE if new install, FALSE otherwise.
     */
    protected boolean isNewInstall() {
        if (null == _isNewInstall) {
            _isNewInstall = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
            {
                @Override
                public Boolean run()
                {
                    try
                    {
                        // A first install newer than 9.1.80000.0 counts as a new install; that
                        // exact version counts as an upgrade.
                        Version minInstallVersion = new Version(9, 1, 80000, 0);
                        // Runs privileged because this history lookup skips the entitlement check.
                        List<SystemHistoryEntry> systemHistory = SystemHistoryManagerFactory.getInstance().getSystemHistoryNoEntitlementCheck();
                        //Entries are sorted descending, so the last entry is the first install.
                        SystemHistoryEntry firstInstall = systemHistory.get(systemHistory.size() - 1);
                        // The oldest history entry holds the first install version; an empty
                        // history throws.
                        Version firstVersion = Version.parse(firstInstall.getVersion());
                        // Only a result of exactly 1 is treated as newer.
                        return firstVersion.compare(minInstallVersion) == 1;
                    }
                    catch (VersionException e)
                    {
                        // we can't migrate without knowing this. Just throw.
                        throw new RuntimeException("Could not parse version number", e);
                    }
                }
            });
        }
        // The result is cached after the first lookup.
        return _isNewInstall;
    }


    /**
     * Determine if the auth providers differ from their defaults: exactly two providers, the default
     * provider disabled and the legacy provider enabled. Auth migration only runs when the defaults
     * are unchanged.
     * 
     * @return TRUE if auth defaults have changed, FALSE otherwise.
     */
    private boolean authDefaultsHaveChanged()
    {
        AuthenticationProviderManagerEx apMgr = AuthenticationProviderManagerEx.Factory.getInstance();
        List<AuthenticationProvider> allProviders = apMgr.loadAllAuthenticationProviders();
        // Any count other than two means the setup is no longer the default.
        if (allProviders.size() != 2) {
            return true;
        }

        // check that default learn auth prov is disabled
        AuthenticationProvider defaultAp = getProvider(allProviders, DefaultAuthenticationProvider.getId());
        // getProvider throws when either default provider is missing, so that case throws rather
        // than returning true.
        if (defaultAp.isEnabled()) {
            return true;
        }

        // check that legacy auth prov is enabled
        AuthenticationProvider legacyAp = getProvider(allProviders, LegacyAuthenticationProvider.getId());
        if (!legacyAp.isEnabled()) {
            return true;
        }

        return false;
    }

    /**
     * Get provider using the ID.
     * 
     * @param allProviders the providers to search
     * @param providerId the id of the provider to find
     * @return A provider with the ID.
     */
    private AuthenticationProvider getProvider(List<AuthenticationProvider> allProviders, Id providerId)
    {
        for (AuthenticationProvider provider : allProviders)
        {
            // The target id is compared against each provider's id in list order; the first match
            // wins.
            if (providerId.equals(provider.getId()))
            {
                return provider;
            }
        }

        throw new PersistenceRuntimeException("Could not find auth provider with id " + providerId);
    }
}
