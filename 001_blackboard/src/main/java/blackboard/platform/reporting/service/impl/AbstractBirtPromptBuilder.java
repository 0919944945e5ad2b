/*
 * Builds a BIRT parameter-definition task for a report definition, for subclasses that turn report
 * parameters into prompts. It opens the report design file named by the provider, then sets the
 * task's app context and locale from the current BbLocale so that report resources resolve in that
 * locale.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.PromptBuilder;
import blackboard.platform.reporting.service.birt.BbUtil;
import blackboard.platform.reporting.service.birt.BirtReportProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;

public abstract class AbstractBirtPromptBuilder implements PromptBuilder
{
	/**
	 * Returns an open task, and the caller owns it; AbstractRadioSelectPromptBuilder closes it in
	 * a finally block once it has read the selection list.
	 */
	protected IGetParameterDefinitionTask getParameterDefinitionTask(BirtReportProvider provider, ReportDefinition def)
	throws EngineException
	{
		IReportEngine engine = provider.getEngine();
		IReportRunnable design = engine.openReportDesign(provider.getReportFile(def).getAbsolutePath());
		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);
		
		//
		// Setup the app context to handle any BB resources.
		// 
		Map<String, Object> appContext = new HashMap<String, Object>();
		BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
		BbUtil bbUtil = new BbUtil(locale, null, null);
		// The app context map is keyed case-sensitively, so the same BbUtil instance is stored
		// under both spellings and either lookup finds it.
		appContext.put("BbUtil", bbUtil);
		appContext.put("bbUtil", bbUtil);
		appContext.put("lc_string", locale.getLocale());
		task.setAppContext(appContext);
		// The locale is fetched only once, so the app context's lc_string and the task's own
		// locale always come from the same BbLocale.
		task.setLocale(locale.getLocaleObject());
		return(task);
	}	
}
