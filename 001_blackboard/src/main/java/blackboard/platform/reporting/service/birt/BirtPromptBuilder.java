/*
 * Builds the input prompt shown for one parameter of a BIRT report. getPrompt runs
 * createBirtPrompt under AccessController.doPrivileged. createBirtPrompt first asks the
 * PromptBuilders registered at the custom prompt extension point in turn and returns the first
 * non-null prompt. Otherwise it reads the parameter's BIRT definition through a parameter
 * definition task and picks a select, radio, checkbox, course id, date or text prompt from its
 * control type, data type and name. For a cascading parameter it also writes the group's current
 * value back into ReportParameters, and after each lookup the task is closed and unreleased
 * connections are cleaned.
 */
package blackboard.platform.reporting.service.birt;

import blackboard.db.ConnectionManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.impl.CheckboxPrompt;
import blackboard.platform.reporting.prompt.impl.DatePickerPrompt;
import blackboard.platform.reporting.prompt.impl.SelectCourseIdPrompt;
import blackboard.platform.reporting.prompt.impl.SimpleRadioPrompt;
import blackboard.platform.reporting.prompt.impl.SimpleSelectPrompt;
import blackboard.platform.reporting.prompt.impl.TextInputPrompt;
import blackboard.platform.reporting.service.PromptBuilder;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;
import blackboard.platform.reporting.service.ReportTypeManagerFactory;
import blackboard.platform.reporting.service.impl.AbstractBirtPromptBuilder;
import blackboard.platform.reporting.service.impl.ChoiceMap;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;

/**
 * Prompt builder for BIRT report definitions; it keeps no per-call state, so each getPrompt call
 * works only from its arguments.
 */
public class BirtPromptBuilder extends AbstractBirtPromptBuilder
{
  /**
   * Extension point id under which custom PromptBuilders are looked up; createBirtPrompt passes
   * the same id as a literal.
   */
  private static final String CUSTOM_PROMPT_EXTENSION_POINT = "blackboard.platform.customReportPrompt";

  /**
   * Runs createBirtPrompt in a privileged block, so engine and database access use this class's
   * permissions rather than the caller's. Any exception thrown inside is reduced to its root cause
   * and rethrown wrapped in a RuntimeException.
   */
  public Prompt getPrompt(final ParameterInfo paramInfo, final ReportParameters reportParameters, final ReportDefinition reportDef)
  {
    PrivilegedAction<Object> action = (PrivilegedAction<Object>) () -> {
      try {
        return createBirtPrompt(paramInfo, reportParameters, reportDef);
      }
      catch (Exception e) {
        throw new RuntimeException(ExceptionUtil.getRootCause(e));
      }
    };

    return (Prompt)AccessController.doPrivileged(action);
  }

  /**
   * Returns null when the parameter is not a scalar, or when its control type matches none of the
   * handled cases.
   */
  private final Prompt createBirtPrompt(ParameterInfo paramInfo, ReportParameters reportParameters, ReportDefinition reportDef)
  {
    try {
      // Custom prompt builders registered at the extension point take precedence over the BIRT definition
      Collection<PromptBuilder> builders = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.customReportPrompt");
      for (PromptBuilder builder : builders) {
        Prompt prompt = builder.getPrompt(paramInfo, reportParameters, reportDef);
        if (prompt != null) {
          return prompt;
        }
      }

      ReportProvider reportProvider = ReportProviderServiceFactory.getInstance().getProvider(reportDef.getProvider());
      BirtReportProvider birt = (BirtReportProvider)reportProvider;
      // The task must be closed once the prompt is built, which the finally block below always
      // does, whichever branch returns.
      IGetParameterDefinitionTask task = getParameterDefinitionTask(birt, reportDef);
      try {
        IParameterDefnBase paramDef = task.getParameterDefn(paramInfo.getName());

        if (!(paramDef instanceof IScalarParameterDefn)) {
          return null;
        }
        IScalarParameterDefn scalar = (IScalarParameterDefn)paramDef;
        switch (scalar.getControlType()) {
        case 1:
          // Pushes the current report parameter values into the task before any choice list is
          // read from it.
          birt.setParameterValues(task, reportParameters, null);

          Collection<IParameterSelectionChoice> choices = new ArrayList<>();

          // The current value is used only by the cascading branch, to keep the group's recorded
          // value consistent with the list.
          Object value = reportParameters.getValue(paramInfo.getName());
          if (!paramInfo.isCascadingParam()) {
            for (Object choice : task.getSelectionList(paramInfo.getName())) {
              choices.add((IParameterSelectionChoice)choice);
            }
          }
          else {
            // A cascading list is read for the whole group, using the values already recorded for
            // that group in reportParameters.
            for (Object choice : task.getSelectionListForCascadingGroup(paramInfo.getCascadingParamGrpName(), 
              reportParameters.getCascadingParamValues(paramInfo.getCascadingParamGrpName()))) {
              choices.add((IParameterSelectionChoice)choice);
            }

            // For a cascading parameter the group's recorded values must stay in step with what is
            // shown. A non-null value is recorded when it matches a choice; a null value or one not
            // among the choices records the first choice's value as the default.
            if (choices != null && choices.size() > 0) {
              boolean isValueSet = false;
              if (value != null) {
                for (Iterator<IParameterSelectionChoice> iter = choices.iterator(); iter.hasNext(); ) {
                  // An empty string value also counts as a match, so it is recorded as is whenever
                  // the list has at least one choice.
                  if ((String.valueOf(iter.next().getValue()).equals(String.valueOf(value))) || (StringUtil.isEmpty(String.valueOf(value)))) {
                    reportParameters.addCascadingParamValue(paramInfo.getCascadingParamGrpName(), 
                      String.valueOf(value));
                    isValueSet = true;
                    break;
                  }
                }
              }
              if (!isValueSet) {
                reportParameters.addCascadingParamValue(paramInfo.getCascadingParamGrpName(), 
                  String.valueOf(choices.iterator().next().getValue()));
              }
            }
          }

          return new SimpleSelectPrompt(paramInfo, new ChoiceMap(choices), reportDef.getId());
        case 2:
          birt.setParameterValues(task, reportParameters, null);

          // Radio choices come straight from the task's selection list; no value is written back
          // here, unlike the cascading select case.
          return new SimpleRadioPrompt(paramInfo, new ChoiceMap(task.getSelectionList(paramInfo.getName())), reportDef.getId());
        case 3:
          Object defaultValue = task.getDefaultValue(scalar);
          // The BIRT default is read as a Boolean; a missing default leaves the box unchecked.
          boolean checked = (defaultValue != null) && (((Boolean)defaultValue).booleanValue());
          return new CheckboxPrompt(paramInfo, checked, reportDef.getId());
        case 0:
          // The reserved course id parameter gets a picker whose mode (organization or course)
          // depends on the report's types.
          if (scalar.getName().equalsIgnoreCase("param#select#course#id")) {
            SelectCourseIdPrompt courseIdPrompt = new SelectCourseIdPrompt(paramInfo, reportDef.getId());
            courseIdPrompt.setForOrganization(definitionIsForOrganizationReport(reportDef));
            return courseIdPrompt;
          }
          if (scalar.getDataType() == 7) {
            // For the minimum timestamp parameter the default is the current time shifted back by
            // calendar.add. Every other date parameter defaults to the current moment.
            if (scalar.getName().equalsIgnoreCase("param#min#timestamp")) {
              Date today = new Date();
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(today);
              calendar.add(5, -1);
              return new DatePickerPrompt(paramInfo, calendar.getTime(), reportDef.getId());
            }
            return new DatePickerPrompt(paramInfo, new Date(), reportDef.getId());
          }
          // Any other free-entry parameter becomes a text field seeded with the default the BIRT
          // task reports for it.
          return new TextInputPrompt(paramInfo, task.getDefaultValue(scalar), reportDef
            .getId());
        }return null;
      }
      finally
      {
        // Closing the task and cleaning unreleased connections runs on every exit path, including
        // exceptions.
        task.close();
        ConnectionManager.getDefaultInstance().cleanUnreleasedConnections();
      }
    }
    catch (ReportingException e) {
      // ReportingException is rethrown unchanged so that it is not wrapped a second time by the
      // handler below.
      throw e;
    }
    catch (EngineException err)
    {
      // Engine failures are converted to ReportingException, the exception type this builder
      // exposes.
      throw new ReportingException(err);
    }
  }

  /**
   * Returns true as soon as any report type attached to the definition is an LS organization
   * report. An empty type list, or a persistence failure, gives false, which selects the course
   * picker.
   */
  private static boolean definitionIsForOrganizationReport(ReportDefinition reportDef)
  {
    try {
      List<ReportDefinitionType> typeList = ReportDefinitionDbLoader.Default.getInstance().loadReportTypeByReportDefinition(reportDef);
      if (CollectionUtils.notEmpty(typeList)) {
        for (ReportDefinitionType reportDefType : typeList) {
          ReportType type = ReportTypeManagerFactory.getInstance().getReportType(reportDefType.getName());
          if (type.isLsOrgReport()) {
            return true;
          }
        }
      }
    }
    catch (PersistenceException pe)
    {
      // The failure is only logged; the false return below makes the prompt fall back to the
      // course picker.
      LogServiceFactory.getInstance().logError("Failed to determine report type to decide between a course or org picker for " + reportDef
        .getName() + " - defaulting to course", pe);
    }
    return false;
  }

  /**
   * Leaves reportParameters and the map untouched; values reach reportParameters from
   * createBirtPrompt, which records the current value of a cascading group.
   */
  public void setParameters(ReportParameters reportParameters, Map<String, Object> parameters)
  {
  }
}
