package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportingException;

import java.io.File;
import java.util.List;

/**
 * An engine that runs reports of one kind (see ReportDefinition.getProvider): it reads the
 * parameters a definition declares and writes the report's output files.
 */
public interface ReportProvider
{
  /** Output formats a provider may support. */
  public enum Format
  {
    PDF, HTML, Excel, Word
  }

  /** @return the key that report definitions name this provider by */
  String getProviderKey();

  /**
   * Prepares the engine; ReportProviderService hands providers out only once they are started.
   */
  void startup() throws ReportingException;

  void shutdown() throws ReportingException;

  boolean isStarted();

  /**
   * The formats this provider can write for that definition.
   */
  Format[] getSupportedFormats( ReportDefinition def );

  /**
   * The parameters the definition declares, as this provider reads them.
   */
  List<ParameterInfo> getParameters( ReportDefinition def ) throws ReportingException;

  /**
   * Runs the report with its parameter values.
   * @param dir folder to write the output (and its images) into
   * @return the output files
   */
  List<File> execute( ParameterizedReport report, File dir ) throws ReportingException;

  String executeDynamic( ParameterizedReport report ) throws ReportingException;
}
