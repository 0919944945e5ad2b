/*
 * The setup checks whether an Eclipse runtime class is on the class path and, if it is missing,
 * skips the whole class instead of failing it. It then registers a BIRT definition that points at
 * parameters.rptdesign in the sample.parameters package. The test asks the provider named by the
 * definition for the design's parameters and builds prompts with a BirtPromptBuilder. It fills in
 * the required course and runs the report to HTML in a JUnit temporary directory, then reads the
 * first output file back.
 */
package blackboard.platform.reporting.service.birt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.PromptWrapper;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BIRT provider reads the parameters of the shipped sample design (report package
 * sample.parameters), the prompt builder asks for them (a text box, a date picker), and the report
 * runs to HTML once the required course is given.
 */
public class BirtReportProviderImplTest
{
  private static final String NAME = "sample.parameters.course";

  @BeforeAll
  static void start() throws Exception
  {
    // CoreException is loaded only as a marker that the engine's runtime dependencies are present.
    boolean engineRuntime;
    try
    {
      Class.forName("org.eclipse.core.runtime.CoreException");
      engineRuntime = true;
    }
    catch (ClassNotFoundException e)
    {
      engineRuntime = false;
    }
    // The assumption is checked before PlatformTestSupport.start, so a skipped run never starts
    // the platform or touches the database.
    assumeTrue(engineRuntime, "the BIRT engine needs the dependencies of org.eclipse.birt.runtime on the class path");
    PlatformTestSupport.start();
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // The old row is deleted first so that reruns do not create duplicate definitions with the
      // same persistent name.
      stmt.executeUpdate("DELETE FROM report_def WHERE persistent_name = '" + NAME + "'");
      stmt.executeUpdate("INSERT INTO report_def (persistent_name, name, title, package_name, provider, definition_file) "
                         + "VALUES ('" + NAME + "', 'Course', 'Course until a date', 'sample.parameters', 'BIRT', 'parameters.rptdesign')");
      // The type row gets the new definition's pk1 through INSERT ... SELECT, by the same
      // persistent name.
      stmt.executeUpdate("INSERT INTO report_def_type (report_def_pk1, name) "
                         + "SELECT pk1, 'course.content' FROM report_def WHERE persistent_name = '" + NAME + "'");
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void promptsForParametersAndRunsToHtml(@TempDir File dir) throws Exception
  {
    ReportDefinition def = ReportDefinitionDbLoader.Default.getInstance().loadByName(NAME, null);
    // The provider is looked up by the 'BIRT' value stored in the definition's provider column.
    ReportProvider provider = ReportProviderServiceFactory.getInstance().getProvider(def.getProvider());

    // These parameters are read from the design file, not from the database: a required course
    // first and a date with a default second.
    List<ParameterInfo> infos = provider.getParameters(def);
    assertEquals(2, infos.size());
    assertTrue(infos.get(0).isRequired());
    assertEquals(ParameterInfo.Type.Date, infos.get(1).getType());
    assertEquals("2026-01-31", infos.get(1).getDefaultValue());

    ReportParameters params = new ReportParameters(infos);
    // With a BirtPromptBuilder the prompts are PromptWrapper instances labelled from the design,
    // as the next assertions check.
    ParameterizedReport report = new ParameterizedReport(def, params, new BirtPromptBuilder());
    List<Prompt> prompts = report.getPrompts();
    assertEquals("Course", prompts.get(0).getLabel());
    assertTrue(prompts.get(0) instanceof PromptWrapper);
    assertFalse(report.isExecutable());

    params.setValue("param#course#id", "_12_1");
    assertTrue(report.isExecutable());
    // The format must be set before execute; HTML makes the output readable as text below.
    report.setFormat(Report.Format.HTML);
    // The engine writes its output into the temporary directory and returns the files it produced.
    List<File> files = provider.execute(report, dir);

    String html = new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8);
    // The expected sentence holds both the given course and the date default, so the rendering
    // used both values; the HTML is passed as the failure message.
    assertTrue(html.contains("Course _12_1 until 2026-01-31"), html);
  }
}
