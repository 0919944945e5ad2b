/*
 * Reads a report parameter's choices for single-selection list prompts and hands them to
 * subclasses to build the prompt. The public getPrompt first checks isSupported and then gets the
 * report's provider, treating it as a BIRT provider. It opens a parameter-definition task and
 * confirms the parameter is a scalar list box. It applies the current parameter values, reads the
 * selection list, wraps it in a ChoiceMap and passes it to the abstract getPrompt. Null is
 * returned when the parameter is unsupported, not scalar, or not a list box.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;
import blackboard.platform.reporting.service.birt.BirtReportProvider;

import java.util.Collection;
import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;

/**
 * Re-usable abstract class for all prompts that are derived from BIRT SelectionLists that have 
 * a SingleSelection CardType ("radio" via HTML).
 */
public abstract class AbstractRadioSelectPromptBuilder extends AbstractBirtPromptBuilder
{
	/**
	 * Gate checked before any engine work; returning false makes getPrompt return null without
	 * opening the report design.
	 */
	protected abstract boolean isSupported(ParameterInfo info);
	/**
	 * Receives the selection list already filtered by the current parameter values, so a subclass
	 * builds the prompt from the ChoiceMap alone.
	 */
	protected abstract Prompt getPrompt(ParameterInfo info, ReportParameters params, ReportDefinition def, ChoiceMap choiceMap);
	
	@Override
	public Prompt getPrompt(ParameterInfo info, ReportParameters params, ReportDefinition def)
	{
		if (!isSupported(info))
			return(null);
		try
		{
			ReportProvider provider = ReportProviderServiceFactory.getInstance().getProvider(def.getProvider());
			// The cast requires the provider registered for this definition to be a
			// BirtReportProvider; any other provider type raises ClassCastException here.
			BirtReportProvider bbProvider = (BirtReportProvider) provider;
			IGetParameterDefinitionTask task = getParameterDefinitionTask(bbProvider, def); 
			try
			{
				IParameterDefnBase param = task.getParameterDefn(info.getName());
				if (!(param instanceof IScalarParameterDefn))
					return(null); // nothing to do here
				IScalarParameterDefn sparam = (IScalarParameterDefn) param;
				if (sparam.getControlType() != IScalarParameterDefn.LIST_BOX)
					return(null); // we're expecting a dropdown/radio
				bbProvider.setParameterValues(task, params, null); // apply the current parameter values before reading the selection list
				@SuppressWarnings("unchecked")
				Collection<IParameterSelectionChoice> choices = task.getSelectionList(info.getName());
				return(getPrompt(info, params, def, new ChoiceMap(choices)));
			}
			finally
			{
				// Closing in finally releases the task on every exit path, including the early
				// null returns and any exception thrown while reading the list.
				task.close();
			}
		}
		catch (EngineException e)
		{
			// Engine failures from opening the design, reading the definition or reading the list
			// all surface to callers as ReportingException.
			throw new ReportingException(e);
		}
	}	
	

	/**
	 * Do nothing and throw.
	 */
	@Override
	public void setParameters(ReportParameters params, Map<String,Object> paramMap)
	{
		// Submitting values through this builder always fails, so a subclass that accepts values
		// must override setParameters.
		throw new RuntimeException("not implemented");
	}
	
}
