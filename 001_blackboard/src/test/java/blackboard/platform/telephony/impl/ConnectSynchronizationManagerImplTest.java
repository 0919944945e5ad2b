/*
 * Runs full Connect synchronizations against the importer created in start, which accepts the
 * inst-user/inst-pass login and records each import's form fields and contact rows. start resets
 * the ConnectUserMap map and the h8piz-c users, then inserts two users: one with a mobile number
 * and one without. Each test saves synchronization settings, performs a synchronization and calls
 * cleanupAllConnectData, then reads what the importer recorded. Both tests share the one importer,
 * which is closed once after all tests.
 */
package blackboard.platform.telephony.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.telephony.ConnectSynchronizationManager;
import blackboard.platform.telephony.ConnectSynchronizationManagerFactory;
import blackboard.platform.telephony.SynchronizationException;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMappingManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.connect.ConnectImporterStandIn;

/**
 * A full synchronization sends the users that have a mapping key to Connect's importer (a stand-in
 * at the configured URL) as CSV rows with their split phone numbers and the Connect group (the
 * guid of the Connect tool that the schema registers), then settles their mappings; a refused login
 * fails the synchronization; clean-up removes the map and the settings.
 */
public class ConnectSynchronizationManagerImplTest
{
  /**
   * Created once in start and closed in stop; both tests read the fields and contacts it records.
   */
  private static ConnectImporterStandIn _importer;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _importer = new ConnectImporterStandIn(ConnectImporterStandIn.DEFAULT_PORT, "inst-user", "inst-pass");
    // Deleting the old map and users first makes start repeatable. Ann's +44 number is what the
    // first test expects to be split into a country code and a number; Ben has no mobile phone.
    sql("DELETE FROM user_mapping_map WHERE name = 'ConnectUserMap'",
        "DELETE FROM users WHERE user_id LIKE 'h8piz-c-%'",
        "INSERT INTO users (user_id, firstname, lastname, email, student_id, m_phone) VALUES "
        + "('h8piz-c-1', 'Ann', 'Ames', 'ann@example.edu', 'H8PIZ-S1', '+44 7700 900123'), "
        + "('h8piz-c-2', 'Ben', 'Burr', 'ben@example.edu', 'H8PIZ-S2', NULL)");
  }

  @AfterAll
  static void stop()
  {
    _importer.close();
  }

  private static void sql(String... statements) throws Exception
  {
    // All statements run in order on one Statement; the first that fails throws and skips the
    // rest, and the connection goes back to the manager in finally either way.
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      for (String s : statements)
      {
        stmt.executeUpdate(s);
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void importsMappedUsersThenCleansUp() throws Exception
  {
    ConnectSynchronizationManager mgr = ConnectSynchronizationManagerFactory.getInstance();
    ConnectSynchronizationData data = new ConnectSynchronizationData();
    data.setConnectUserName("inst-user");
    data.setConnectUserPassword("inst-pass");
    data.setInstitutionSisCode("INST1");
    data.setMappingKeyField("StudentId");
    data.setSmsPhoneField("MobilePhone");
    data.setT2vPhoneField("HomePhone1");
    data.setLastSynchronzationDate(Calendar.getInstance());
    // Settings are saved before the synchronization that reads them runs.
    mgr.saveSynchronizationData(data);

    mgr.performFullSynchronization(data);

    assertEquals("student", _importer.getLastFields().get("fContactType"));
    // Only rows starting with H8PIZ- are kept, which leaves out the other test's H8PIX-S3 row.
    // Collectors.toMap throws on a duplicate key, so each reference code must appear once among
    // the recorded contacts.
    Map<String, Map<String, String>> rows = _importer.getContacts().stream()
        .filter(r -> r.get("ReferenceCode").startsWith("H8PIZ-"))
        .collect(Collectors.toMap(r -> r.get("ReferenceCode"), r -> r));
    assertEquals(2, rows.size());
    Map<String, String> ann = rows.get("H8PIZ-S1");
    assertEquals("INST1", ann.get("Institution"));
    assertEquals("Ames", ann.get("LastName"));
    // The number +44 7700 900123 is sent as country code 44 and the digits 7700900123, with the
    // spaces removed.
    assertEquals("44", ann.get("SmsPhone_cc"));
    assertEquals("7700900123", ann.get("SmsPhone"));
    assertEquals("5550100000", ann.get("PrimaryPhone"));
    assertEquals("connect-notifications", ann.get("Group"));
    // An active user is sent with an empty Terminate field, unlike the row_status 2 user in the
    // other test.
    assertEquals("", ann.get("Terminate"));
    assertEquals("5550100000", rows.get("H8PIZ-S2").get("SmsPhone"));
    // After the import, both mappings are left with mapping state None and synch status None.
    List<UserMapping> settled = UserMappingManagerFactory.getInstance().getUserMappings(
        new UserMapping.MappingState[] { UserMapping.MappingState.None }, UserMapping.SynchStatus.None, "ConnectUserMap");
    assertEquals(2, settled.stream().filter(m -> m.getMappingKey().startsWith("H8PIZ-")).count());

    // The same data with a wrong password makes the importer refuse the login, and the manager
    // reports that as InvalidCredentials.
    data.setConnectUserPassword("wrong");
    SynchronizationException refused = assertThrows(SynchronizationException.class, () -> mgr.performFullSynchronization(data));
    assertEquals(SynchronizationException.ErrorKey.InvalidCredentials, refused.getErrorKey());

    // cleanupAllConnectData removes both the user map and the saved settings.
    mgr.cleanupAllConnectData();
    assertFalse(UserMappingManagerFactory.getInstance().mapExists("ConnectUserMap"));
    assertNull(mgr.getSynchronizationData());
  }

  @Test
  void disabledUserIsSentAsTerminated() throws Exception
  {
    ConnectSynchronizationData data = new ConnectSynchronizationData();
    data.setConnectUserName("inst-user");
    data.setConnectUserPassword("inst-pass");
    data.setMappingKeyField("StudentId");
    // The map is registered before the user_mapping row that names it is inserted. That row's
    // columns are the map name, the user pk1, the mapping key and two None states.
    UserMappingManagerFactory.getInstance().registerMap("ConnectUserMap", true, "blackboard.platform.connectUserMappingSupport");
    // This user has row_status 2 and must reach the importer with Terminate set to Y.
    sql("INSERT INTO users (user_id, lastname, student_id, row_status) VALUES ('h8piz-c-3', 'Cole', 'H8PIX-S3', 2)",
        "INSERT INTO user_mapping SELECT 'ConnectUserMap', pk1, 'H8PIX-S3', 'None', 'None' FROM users WHERE user_id = 'h8piz-c-3'");
    ConnectSynchronizationManager mgr = ConnectSynchronizationManagerFactory.getInstance();
    mgr.saveSynchronizationData(data);
    mgr.performFullSynchronization(data);
    // Cleanup runs before the assertion, so the map and settings are removed even when the
    // assertion fails.
    mgr.cleanupAllConnectData();
    assertEquals("Y", _importer.getContacts().stream().filter(r -> r.get("ReferenceCode").equals("H8PIX-S3"))
        .findFirst().orElseThrow().get("Terminate"));
  }
}
