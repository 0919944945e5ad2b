/*
 * Registers a web-service client and a proxy tool linked to it, with the tool's server-to-server
 * base URL pointing at a local ProxyToolServerStandIn. The server is built with the same shared
 * secret and algorithm as the client. The first test adds two proxy links and a system tool
 * setting. It then sends a ping and a course-deleted event and checks the recorded arguments and
 * the one-time ticket. Last, it changes the client's secret and checks that the next event is
 * refused and not recorded. The second test only maps a guest membership to its LTI role.
 */
package blackboard.platform.proxytool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ToolSettingsDAO;
import blackboard.platform.ws.SessionVO;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.lti.ProxyToolServerStandIn;

/**
 * Events go to the proxy tool's server (a stand-in on this machine, named by the tool's
 * server-to-server base URL) signed with the tool's shared secret: the ping makes the tool usable,
 * the course-deleted event carries the course, the user's role, the tool settings, the link's own
 * arguments and a one-time ticket back; with a wrong secret the server refuses the event.
 */
public class ProxyToolUtilTest
{
  /**
   * The server records each event it accepts; the tests read the list through getEvents.
   */
  private static ProxyToolServerStandIn _server;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // The server checks signatures with its own copy of the secret, which the client row must
    // match for events to be accepted.
    _server = new ProxyToolServerStandIn("s3cret", "SHA-1");
  }

  @AfterAll
  static void stop()
  {
    _server.close();
  }

  /**
   * Runs each statement in turn on one Statement; a failing statement stops the rest.
   */
  private static void sql(String... statements) throws Exception
  {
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
  void sendsSignedEventsToTheToolServer() throws Exception
  {
    // Deletes a client left by an earlier run before saving a new one under the same vendor id.
    sql("DELETE FROM ws_client WHERE vendor_id = 'h8piz'");
    WsServiceManager wsMgr = WsServiceManagerFactory.getInstance();
    WsClient client = new WsClient();
    client.setName("h8piz tool");
    client.setVendorId("h8piz");
    client.setProgramId("events");
    client.setSharedSecret("s3cret");
    client.setAvailableInd(true);
    // The tool reads client.getId() right after this call, so the save must give the client its
    // id.
    wsMgr.updateClient(client);

    ProxyTool tool = new ProxyTool();
    tool.setWsClientId(client.getId());
    tool.setActiveInd(true);
    tool.setAvailableInd(true);
    tool.setServerToServerBaseurl(_server.getBaseUrl());
    tool.setOurGuid("guid-h8piz");
    // The tool is saved before its key is read for the proxy_links rows.
    ProxyToolManagerFactory.getInstance().saveTool(tool);
    // The cast expects the saved tool's id to be a PkId.
    long toolPk1 = ((PkId) tool.getId()).getKey();
    // The course-deleted link carries origin=h8piz as a query argument: the recorded path has no
    // query, and origin shows up among the event's arguments.
    sql("INSERT INTO proxy_links (proxy_tools_pk1, link_type, url) VALUES (" + toolPk1 + ", 'ping', '/ping'), ("
        + toolPk1 + ", 'course-deleted', '/events/course-deleted?origin=h8piz')");
    // The system-scope setting color=blue for vendor h8piz and program events is expected among
    // the event's arguments.
    ToolSettingsDAO.get().saveSetting(ToolSettingsDAO.ToolSettingScope.System, null, "h8piz", "events", "color", "blue");

    ProxyToolUtil util = ProxyToolUtil.getInstance();
    // A result of 0, with /ping recorded as the first event, shows this check sends the ping.
    assertEquals(0, util.canProcessRequest(tool, null));
    assertTrue(util.sendCourseDeleted(tool, "_5_1"));

    List<ProxyToolServerStandIn.Event> events = _server.getEvents();
    // Exactly two accepted events, the ping and then course-deleted, in that order.
    assertEquals(2, events.size());
    assertEquals("/ping", events.get(0).path);
    ProxyToolServerStandIn.Event deleted = events.get(1);
    assertEquals("/events/course-deleted", deleted.path);
    Map<String, String> args = deleted.args;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    assertEquals("_5_1", args.get("course_id"));
    assertEquals("h8piz", args.get("origin"));
    assertEquals("blue", args.get("color"));
    assertEquals("guid-h8piz", args.get("ourguid"));
    assertEquals(ctx.getUserId().toExternalString(), args.get("userid"));
    assertEquals(util.getLtiRole(ctx.getUser(), null, null), args.get("role"));
    // The ticket resolves to a session for the context's user.
    SessionVO session = wsMgr.validateInboundTicket(args.get("ticket"));
    assertEquals(ctx.getUserId(), session.getUserId());
    // A second validation of the same ticket returns null, so it can be used only once.
    assertNull(wsMgr.validateInboundTicket(args.get("ticket")));

    // Only the client's copy changes; the server keeps its own secret, so the signatures no longer
    // match.
    client.setSharedSecret("wrong");
    wsMgr.updateClient(client);
    // A refused event makes the call return false and is not recorded, so the count stays at two.
    assertFalse(util.sendCourseDeleted(tool, "_6_1"));
    assertEquals(2, _server.getEvents().size());
  }

  @Test
  void aGuestIsSentTheGuestLearnerRole()
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    CourseMembership guest = new CourseMembership();
    guest.setUserId(user.getId());
    guest.setRole(CourseMembership.Role.GUEST);

    // A GUEST membership with the LTI-2p0 version string maps to the GuestLearner role URI.
    assertEquals("http://purl.imsglobal.org/vocab/lis/v2/membership/Learner#GuestLearner",
                 ProxyToolUtil.getInstance().getLtiRole(user, guest, "LTI-2p0"));
  }
}
