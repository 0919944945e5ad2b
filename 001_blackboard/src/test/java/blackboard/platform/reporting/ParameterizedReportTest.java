/*
 * The setup writes a report definition row and its type row directly into the database, keyed by a
 * fixed persistent name. The test loads that definition and wraps it, together with three
 * parameter infos, in a ParameterizedReport built without a prompt builder. It then checks the
 * report type, the title put into the parameters, which parameters become prompts, and when the
 * report becomes executable.
 */
package blackboard.platform.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A report definition read from report_def prompts for the parameters that still need a value and
 * is executable once every required parameter has one.
 */
public class ParameterizedReportTest
{
  /**
   * This persistent name links the setup rows to the loader lookup in the test.
   */
  private static final String NAME = "test.paramreport.course";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // Any row from an earlier run is deleted first, so the insert below does not add a second
      // definition with the same name.
      stmt.executeUpdate("DELETE FROM report_def WHERE persistent_name = '" + NAME + "'");
      stmt.executeUpdate("INSERT INTO report_def (persistent_name, name, title, package_name, provider, definition_file) "
                         + "VALUES ('" + NAME + "', 'Course report', 'Course activity', 'testpkg', 'BIRT', 'course.rptdesign')");
      // INSERT ... SELECT finds the pk1 of the definition row just inserted, so the type row is
      // linked to it without the key being read back.
      stmt.executeUpdate("INSERT INTO report_def_type (report_def_pk1, name) "
                         + "SELECT pk1, 'course.content' FROM report_def WHERE persistent_name = '" + NAME + "'");
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void promptsUntilRequiredValuesAreGiven() throws Exception
  {
    ReportDefinition def = ReportDefinitionDbLoader.Default.getInstance().loadByName(NAME, null);
    ParameterInfo course = new ParameterInfo();
    course.setName("param#course#id");
    course.setPromptText("Course");
    course.setRequired(true);
    ParameterInfo end = new ParameterInfo();
    end.setName("prompt#end_date");
    end.setType(ParameterInfo.Type.Date);
    end.setDefaultValue("2026-01-31");
    ParameterInfo hidden = new ParameterInfo();
    // The hidden parameter has no prompt text and no value; the prompt list checked below leaves
    // it out.
    hidden.setName("hidden#user#id");
    List<ParameterInfo> infos = new ArrayList<>();
    infos.add(course);
    infos.add(end);
    infos.add(hidden);
    ReportParameters params = new ReportParameters(infos);

    ParameterizedReport report = new ParameterizedReport(def, params, null);

    assertEquals("course.content", report.getReportType());
    // The title comes from the definition's title column, even though the test never set this
    // parameter.
    assertEquals("Course activity", params.getValue("param#report#title"));
    List<String> names = new ArrayList<>();
    for (Prompt p : report.getPrompts())
    {
      names.add(p.getName());
    }
    // Only the param# and prompt# entries become prompts, in list order.
    assertEquals(List.of("param#course#id", "prompt#end_date"), names);
    // The date parameter's default value becomes its prompt's value.
    assertEquals("2026-01-31", report.getPrompts().get(1).getValue());

    assertFalse(report.isExecutable());
    assertEquals(1, report.getErrors().size());
    // The error names the parameter by its prompt text, "Course", not by its parameter name.
    assertEquals("Course", report.getErrors().get(0).getParameterName());

    // The value is set on the same ReportParameters the report was built with, and the report sees
    // it, which makes it executable.
    params.setValue("param#course#id", "_12_1");
    assertTrue(report.isExecutable());
  }
}
