/*
 * Keeps the Ultra UI settings in the system registry: the enabled flag, a separate decision flag,
 * the default landing page and the course catalog link. Enabling needs an entitlement, a runtime
 * permission and a decision flag that is already on. After the enabled flag is written, a queued
 * task is added inside a privileged block. Text lookups try an Ultra-specific bundle key first
 * while Ultra is on. The landing page and catalog link getters and setters turn any unparseable
 * value into a fixed default instead of failing.
 */
package blackboard.platform.ultra.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ultra.UltraEnabledQueuedOperation;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UltraUiManagerImpl implements UltraUiManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(UltraUiManagerImpl.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUltraUiEnabled()
	{
		return SystemRegistryUtil.getBoolean("ultraui.enabled", false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUltraUiEnabled(boolean isEnabled)
	{
		// Both security checks run before any registry read or write, so a caller that fails
		// either one leaves every setting as it was.
		SecurityUtil.checkEntitlement("system.plugin.MODIFY");
		SecurityUtil.checkPermission(new RuntimePermission("blackboard.ultra.EnablePermission"));

		// isUltraUiDecisionEnabled is also true when Ultra is already on, so enabling an
		// already-enabled server passes even with the decision flag off. Disabling is never
		// blocked here.
		if (isEnabled && !isUltraUiDecisionEnabled())
		{
			throw new RuntimeException("Forbidden since flag \"ultraui.decision.enabled\" is not turned on");
		}

		// Whether Ultra is being enabled on the server for the first time; passed on to the queued task
		Boolean firstTimeEnabled = !isUltraUiEnabled();

		// firstTimeEnabled has to be read before this write, because afterwards isUltraUiEnabled
		// returns the new value.
		SystemRegistryUtil.setBoolean("ultraui.enabled", isEnabled);

		// Disabling only writes the flag. Enabling a server that is already on still queues a
		// task, with firstTimeEnabled false.
		if (isEnabled)
		{
			enableUltraTask(firstTimeEnabled);
		}
	}

	/**
	 * Adds a QueueTask to enable Ultra
	 *
	 * @param firstTimeEnabled
	 *            Whether Ultra is being enabled for the first time
	 */
	private void enableUltraTask(Boolean firstTimeEnabled)
	{
		try
		{
			// The task is created and queued with this class's own permissions rather than the
			// caller's. A checked exception from run arrives wrapped in PrivilegedActionException
			// and is rethrown unchecked, while the registry flag written above stays set.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
			{

				@Override
				public Object run() throws Exception
				{
					QueueTask task = UltraEnabledQueuedOperation.createTask(firstTimeEnabled);
					QueuedTaskManagerFactory.getInstance().addTask(task);
					return null;
				}

			});
		}
		catch (PrivilegedActionException e)
		{
			throw new RuntimeException(e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUltraTextForBundleKey(BbResourceBundle bundle, String key)
	{
		String message = null;

		if (isUltraUiEnabled())
		{
			// For example, key "welcome" becomes "welcome.ultra.enabled". When Ultra is off,
			// message stays null and the plain key is always used.
			String messageKey = key + ".ultra.enabled";
			message = bundle.getStringWithFallbackLocale(messageKey, true, true);
		}

		// This also catches an Ultra key that resolves to null or an empty string, so the plain
		// key is the fallback in both cases.
		if (StringUtil.isEmpty(message))
		{
			message = bundle.getString(key, true);
		}

		return message;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUltraUiDecisionEnabled()
	{
		// Decision enabled is either when Ultra UI is enabled, or when the Ultra
		// decision flag is enabled already

		return isUltraUiEnabled()
				|| SystemRegistryUtil.getBoolean("ultraui.decision.enabled", false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LandingPage getUltraUiLandingPage()
	{
		String landingPageSystemSetting = SystemRegistryUtil.getString("ultraui.landingpage.default", LandingPage.ActivityStream.toString());

		try
		{
			// valueOf needs the exact, case-sensitive constant name. A stored "activitystream"
			// logs an error and yields ActivityStream.
			return LandingPage.valueOf(landingPageSystemSetting);
		}
		catch (Exception e)
		{
			LOGGER.error("Unexpected landing page enum", e);
			return LandingPage.ActivityStream;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUltraDefaultLandingPage(String landingPageSelection)
	{
		SecurityUtil.checkEntitlement("system.plugin.MODIFY");

		LandingPage landingPageEnum;

		try
		{
			// A null selection, which makes valueOf throw NullPointerException, or an unknown
			// selection is stored as ActivityStream instead of being rejected.
			landingPageEnum = LandingPage.valueOf(landingPageSelection);
		}
		catch (Exception e)
		{
			LOGGER.error("Unexpected landing page enum", e);
			landingPageEnum = LandingPage.ActivityStream;
		}

		SystemRegistryUtil.setString("ultraui.landingpage.default", landingPageEnum.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CourseCatalogLink getUltraUiCourseCatalogLink()
	{
		String courseCatalogLinkSystemSetting = SystemRegistryUtil.getString("ultraui.coursecatalog.link", CourseCatalogLink.Disabled.toString());

		try
		{
			return CourseCatalogLink.valueOf(courseCatalogLinkSystemSetting);
		}
		catch (Exception e)
		{
			LOGGER.error("Unexpected course catalog link enum", e);
			return CourseCatalogLink.Disabled;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUltraUiCourseCatalogLink(String courseCatalogLinkSelection)
	{
		SecurityUtil.checkEntitlement("system.plugin.MODIFY");

		CourseCatalogLink courseCatalogLinkEnum;

		try
		{
			// Same rule as the landing page setter: null or unknown input is saved as Disabled.
			courseCatalogLinkEnum = CourseCatalogLink.valueOf(courseCatalogLinkSelection);
		}
		catch (Exception e)
		{
			LOGGER.error("Unexpected course catalog link", e);
			courseCatalogLinkEnum = CourseCatalogLink.Disabled;
		}

		SystemRegistryUtil.setString("ultraui.coursecatalog.link", courseCatalogLinkEnum.toString());
	}
}
