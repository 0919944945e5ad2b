package blackboard.platform.reporting.service.birt;

import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.service.ReportProvider;

import java.io.File;

import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportEngine;

/**
 * The report provider that runs BIRT report designs.
 */
public interface BirtReportProvider extends ReportProvider
{
  /** @return the started report engine */
  IReportEngine getEngine();

  /** @return the design file of the definition, in its report package folder */
  File getReportFile( ReportDefinition def );

  /**
   * Passes the report's parameter values to a task, converted to the report's types.
   * @param brand the brand whose image parameters are made full URLs, or null
   */
  void setParameterValues( IEngineTask task, ReportParameters parameters, ReportBrand brand );
}
