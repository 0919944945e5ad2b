/*
 * The stats helper runs one statement against the statistics database and returns the first column
 * of the first row for a SELECT, or null for anything else. The test runs the ETL with one data
 * set chosen and checks the flags stored for the latest refresh run and the reported status. It
 * then renames the refresh function so that a second run fails, restores the name in a finally
 * block, and checks the recorded failure.
 */
package blackboard.platform.reporting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.reporting.ETLStatus;
import blackboard.platform.reporting.service.ETLManager;
import blackboard.platform.reporting.service.ETLManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ETL run calls the refresh procedure of the statistics database with the chosen data sets and
 * records its end in the system registry; a failing refresh records the error instead.
 */
public class ETLManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static String stats(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getStatisticsDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // The choice between a query and an update depends on a case-sensitive "SELECT" prefix.
      if (!sql.startsWith("SELECT"))
      {
        stmt.execute(sql);
        return null;
      }
      try (ResultSet rs = stmt.executeQuery(sql))
      {
        rs.next();
        return rs.getString(1);
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void refreshesAndRecordsTheOutcome() throws Exception
  {
    ETLManager etl = ETLManagerFactory.getInstance();

    etl.run(true, false);
    // The arguments true, false are stored as the indicators Y and N, joined with || into "YN";
    // ordering by pk1 descending picks the latest run.
    assertEquals("YN", stats("SELECT include_aa_ind || include_non_aa_ind FROM etl_refresh_run ORDER BY pk1 DESC LIMIT 1"));
    ETLStatus ok = etl.getStatus();
    assertNotNull(ok.getLastSuccessfulRuntime());
    assertNull(ok.getLastUnsuccessfulRuntime());
    assertNull(ok.getErrorMsg());

    // Renaming etl_refreshdata removes it under its usual name, so the refresh call fails.
    stats("ALTER FUNCTION etl_refreshdata(VARCHAR, VARCHAR) RENAME TO etl_refreshdata_away");
    try
    {
      assertThrows(RuntimeException.class, () -> etl.run());
    }
    finally
    {
      // The name is restored in finally so that later runs find the function even if the assertion
      // fails.
      stats("ALTER FUNCTION etl_refreshdata_away(VARCHAR, VARCHAR) RENAME TO etl_refreshdata");
    }
    ETLStatus failed = etl.getStatus();
    assertNotNull(failed.getLastUnsuccessfulRuntime());
    // The recorded error names the missing function; the message is also passed for failure
    // output.
    assertTrue(failed.getErrorMsg().contains("etl_refreshdata"), failed.getErrorMsg());
  }
}
