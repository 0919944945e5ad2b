/*
 * Round-trips data through XmlUtil: parsing a string into a DOM and reading it back, formatting
 * and parsing a date, and building a document that is serialized and parsed again.
 */
package blackboard.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlUtilTest
{
  private static final String XML = "<data-stores><data-store key='k'><db-port value='5432'/>"
                                    + "<pool><min value='1'/><max>5</max></pool></data-store></data-stores>";

  @Test
  void readsValueElementsAndProperties() throws Exception
  {
    Document doc = XmlUtil.createDocFromInputStream(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
    Element store = XmlUtil.getFirstNamedElement(doc.getDocumentElement(), "data-store");
    // db-port carries its number in a value attribute, and the default -1 would come back only if
    // it did not parse.
    assertEquals(5432, XmlUtil.parseInteger(XmlUtil.getValueElementValue(store, "db-port"), -1));
    // A missing element gives null, not an empty string.
    assertNull(XmlUtil.getValueElementValue(store, "db-host"));
    Properties pool = XmlUtil.getProperties(XmlUtil.getFirstNamedElement(store, "pool"));
    assertEquals("1", pool.getProperty("min"));
    // Properties takes min from its value attribute and max from its text, so both forms are read.
    assertEquals("5", pool.getProperty("max"));
  }

  @Test
  void datesRoundTrip()
  {
    Calendar now = Calendar.getInstance();
    // Milliseconds are zeroed so that the equality does not depend on whether the date format
    // keeps them.
    now.set(Calendar.MILLISECOND, 0);
    assertEquals(now.getTimeInMillis(), XmlUtil.parseDate(XmlUtil.formatDate(now)).getTimeInMillis());
  }

  @Test
  void buildsValueElements() throws Exception
  {
    Document doc = XmlUtil.buildDocument();
    Element root = XmlUtil.buildElement(doc, "root", null);
    doc.appendChild(root);
    XmlUtil.buildChildValueElement(doc, root, "flag", XmlUtil.writeBoolean(true));
    Document back = XmlUtil.createDocFromString(XmlUtil.createEncodedStringFromDoc(doc, "UTF-8"));
    assertEquals(true, XmlUtil.parseBoolean(XmlUtil.getValueElementValue(back.getDocumentElement(), "flag")));
  }
}
