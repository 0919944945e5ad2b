/*
 * Builds an announcement in memory, writes it into an element of a fresh XML document with the
 * bound persister, and loads it back from that element with the bound loader. The result is then
 * compared field by field. The creator is the administrator user loaded from the database, so the
 * platform must be started and that user must exist.
 */
package blackboard.persist.announcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.test.PlatformTestSupport;
import blackboard.xml.XmlUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An announcement written by the bound XML persister reads back through the bound XML loader.
 */
class AnnouncementXmlTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void announcementRoundTripsThroughItsXmlFormat() throws Exception
  {
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    Announcement a = new Announcement();
    // A generated id and no saved row: the round trip stays inside XML.
    a.setId(Id.generateId(Announcement.DATA_TYPE, 42));
    a.setTitle("Exam moved");
    a.setBody(new FormattedText("<p>Now on <b>Friday</b></p>", FormattedText.Type.HTML));
    a.setCreatorUserId(admin.getId());
    a.setPosition(3);
    a.setIsDraft(true);

    // The persister needs an owning document to create its element in; a one-element document is
    // parsed for that.
    Document doc = XmlUtil.createDocFromString("<ROOT/>");
    Element element = AnnouncementXmlPersister.Default.getInstance().persist(a, doc);
    Announcement read = AnnouncementXmlLoader.Default.getInstance().load(element);

    assertEquals(a.getId(), read.getId());
    assertEquals("Exam moved", read.getTitle());
    // Both the HTML text and its type must survive, so markup is neither lost nor turned into
    // plain text.
    assertEquals(a.getBody().getText(), read.getBody().getText());
    assertEquals(FormattedText.Type.HTML, read.getBody().getType());
    assertEquals(admin.getId(), read.getCreatorUserId());
    assertEquals(3, read.getPosition());
    assertTrue(read.getIsDraft());
  }
}
