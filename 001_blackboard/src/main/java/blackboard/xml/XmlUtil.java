package blackboard.xml;

import blackboard.base.BbEnum;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the platform's XML files. The platform writes simple values as "value
 * elements": <code>&lt;db-port value="5432"/&gt;</code>.
 */
public final class XmlUtil
{
  private static final String VALUE_ATTR = "value";

  /** Format of dates in value elements, e.g. "2024-03-01 13:45:00 UTC". */
  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

  private XmlUtil()
  {
  }

  /**
   * Parses an XML document from a stream (which the caller closes).
   */
  public static Document createDocFromInputStream(InputStream in)
      throws ParserConfigurationException, SAXException, IOException
  {
    // A new factory per call, since factories are not meant to be shared between threads.
    return newFactory().newDocumentBuilder().parse(in);
  }

  /**
   * Parses an XML file.
   */
  public static Document createDocFromFile(String path) throws ParserConfigurationException, SAXException, IOException
  {
    return newFactory().newDocumentBuilder().parse(new File(path));
  }

  /**
   * Parses an XML document held in a string.
   */
  public static Document createDocFromString(String xml) throws ParserConfigurationException, SAXException, IOException
  {
    // Read as characters through a StringReader, so an encoding declared in the text is not used
    // to decode it.
    return newFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * @return a new, empty document
   */
  public static Document buildDocument()
  {
    try
    {
      return newFactory().newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e)
    {
      // Turned unchecked, so callers of this method handle no configuration exception.
      throw new IllegalStateException("No XML document builder available", e);
    }
  }

  /**
   * @return the document as text in the encoding (declared in the XML header)
   */
  public static String createEncodedStringFromDoc(Document doc, String encoding) throws TransformerException
  {
    StringWriter out = new StringWriter();
    // With a StringWriter nothing is encoded; the encoding appears only in the XML declaration.
    newTransformer(encoding).transform(new DOMSource(doc), new StreamResult(out));
    return out.toString();
  }

  /**
   * Writes the document to a file (UTF-8), replacing it.
   *
   * @throws IOException when the document cannot be written, the transformer's error as its cause
   */
  public static void createFileFromDoc(String path, Document doc) throws IOException
  {
    try
    {
      newTransformer("UTF-8").transform(new DOMSource(doc), new StreamResult(new File(path)));
    }
    catch (TransformerException e)
    {
      throw new IOException("Unable to write " + path + ": " + e.getMessage(), e);
    }
  }

  private static DocumentBuilderFactory newFactory() throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Secure processing turns on the parser's processing limits.
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // Entity references stay in the tree as reference nodes instead of being replaced by their
    // text.
    factory.setExpandEntityReferences(false);
    return factory;
  }

  private static Transformer newTransformer(String encoding) throws TransformerException
  {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
    // Indented output gains whitespace between elements, which reads back as text nodes when the
    // document is parsed again.
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    return transformer;
  }

  /**
   * @return a new element with the text (none when the text is null or empty)
   */
  public static Element buildElement(Document doc, String name, String text)
  {
    Element element = doc.createElement(name);
    // An empty text adds no node; the element reads back as "" either way.
    if (text != null && !text.isEmpty())
    {
      element.appendChild(doc.createTextNode(text));
    }
    return element;
  }

  /**
   * Appends a new element with the text to the parent.
   *
   * @return the new element
   */
  public static Element buildChildElement(Document doc, Element parent, String name, String text)
  {
    Element element = buildElement(doc, name, text);
    parent.appendChild(element);
    return element;
  }

  /**
   * Appends a value element (<code>&lt;name value="..."/&gt;</code>) to the parent; a null value
   * is written as "".
   *
   * @return the new element
   */
  public static Element buildChildValueElement(Document doc, Element parent, String name, String value)
  {
    Element element = doc.createElement(name);
    // A null value is written as "", so the attribute is always present and getValueElementValue
    // gives "" rather than null.
    element.setAttribute(VALUE_ATTR, value == null ? "" : value);
    parent.appendChild(element);
    return element;
  }

  /**
   * @return the text held directly in the element (not in its child elements)
   */
  public static String getElementValue(Element element)
  {
    if (element == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // Only direct text and CDATA children count, e.g. <a>x<b>y</b>z</a> gives "xz".
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        sb.append(child.getNodeValue());
      }
    }
    return sb.toString();
  }

  /**
   * @return the text of the first element with the tag name below the element, or null
   */
  public static String getElementValue(Element parent, String name)
  {
    Element element = getFirstNamedElement(parent, name);
    // Unlike getElementValue(Element), this takes the text of nested elements too: the example
    // above gives "xyz".
    return element == null ? null : element.getTextContent();
  }

  /**
   * @return "true" or "false"
   */
  public static String writeBoolean(boolean value)
  {
    return String.valueOf(value);
  }

  /**
   * @return true for "true", "Y" or "1" (ignoring case); false otherwise, also for null
   */
  public static boolean parseBoolean(String value)
  {
    return parseBoolean(value, false);
  }

  /**
   * @return the boolean, or the default for a null or empty string
   */
  public static boolean parseBoolean(String value, boolean defaultValue)
  {
    if (value == null || value.trim().isEmpty())
    {
      return defaultValue;
    }
    String v = value.trim();
    // Trimmed first, so " TRUE " is true. "Y" ignores case and "1" must match exactly; "yes", "0"
    // and "2" all give false.
    return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y") || v.equals("1");
  }

  /**
   * @return the date written as "yyyy-MM-dd HH:mm:ss z"; "" for null
   */
  public static String formatDate(Calendar date)
  {
    if (date == null)
    {
      return "";
    }
    // A new formatter per call, as SimpleDateFormat is not thread-safe; the calendar's own zone is
    // used and written through "z".
    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
    format.setTimeZone(date.getTimeZone());
    return format.format(date.getTime());
  }

  /**
   * @return the date read from {@link #formatDate(Calendar)}'s form, or null for null or empty
   * @throws IllegalArgumentException for any other text
   */
  public static Calendar parseDate(String value)
  {
    return parseDate(value, null);
  }

  /**
   * @return the date, or the default for a null or empty string
   * @throws IllegalArgumentException for text that is not a date
   */
  public static Calendar parseDate(String value, Calendar defaultValue)
  {
    if (value == null || value.trim().isEmpty())
    {
      return defaultValue;
    }
    try
    {
      Calendar cal = Calendar.getInstance();
      // The written zone is read back, so the instant is kept, but the returned calendar is in the
      // default time zone. Parsing is lenient by default, so month 13 rolls into the next year,
      // and text after the date is ignored.
      cal.setTime(new SimpleDateFormat(DATE_FORMAT).parse(value.trim()));
      return cal;
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Not a date: " + value, e);
    }
  }

  /**
   * @return the first element with the tag name below the element (at any depth, in document
   *         order), or null
   */
  public static Element getFirstNamedElement(Element parent, String name)
  {
    return getFirstNamedElement(parent, name, true);
  }

  /**
   * @param deep true to search all descendants, false to search only the direct children
   * @return the first element with the tag name, or null
   */
  public static Element getFirstNamedElement(Element parent, String name, boolean deep)
  {
    if (parent == null)
    {
      return null;
    }
    if (deep)
    {
      // Searches the descendants only, never the parent itself, in document order.
      NodeList list = parent.getElementsByTagName(name);
      return list.getLength() > 0 ? (Element) list.item(0) : null;
    }
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Compares the node name as written, prefix included, so "x:item" does not match "item".
      if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
      {
        return (Element) child;
      }
    }
    return null;
  }

  /**
   * @return the "value" attribute of the first element with the tag name below the element, or
   *         null when there is no such element or attribute
   */
  public static String getValueElementValue(Element parent, String name)
  {
    Element element = getFirstNamedElement(parent, name);
    // getAttribute returns "" both for a missing attribute and for an empty one, so hasAttribute
    // tells them apart.
    if (element == null || !element.hasAttribute(VALUE_ATTR))
    {
      return null;
    }
    return element.getAttribute(VALUE_ATTR);
  }

  /**
   * Reads the direct child elements of an element as properties: the tag name is the key, the
   * "value" attribute (or else the text) is the value.
   */
  public static Properties getProperties(Element parent)
  {
    Properties props = new Properties();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        Element element = (Element) child;
        // The value attribute wins even when it is empty, and only text is trimmed. If a tag
        // repeats, its last element's value is kept.
        String value = element.hasAttribute(VALUE_ATTR) ? element.getAttribute(VALUE_ATTR)
                                                        : element.getTextContent().trim();
        props.setProperty(element.getNodeName(), value);
      }
    }
    return props;
  }

  /**
   * @return the enum value's XML form (its external string), or "" for null
   */
  public static String writeBbEnum(BbEnum value)
  {
    return value == null ? "" : value.toExternalString();
  }

  /**
   * @return the integer, or the default when the string is null, empty or not a number
   */
  public static int parseInteger(String value, int defaultValue)
  {
    if (value == null || value.trim().isEmpty())
    {
      return defaultValue;
    }
    try
    {
      // An overflowing number such as "3000000000" also gives the default.
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /**
   * @return the number, or null for a null or empty string
   * @throws NumberFormatException when the string is not a number
   */
  public static BigDecimal parseBigDecimal(String value)
  {
    return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
  }

  /**
   * @return the number, or null for a null or empty string
   * @throws NumberFormatException when the string is not a number
   */
  public static Double parseDouble(String value)
  {
    // "NaN" and "Infinity" are accepted and give those values rather than an error.
    return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim());
  }

  /**
   * @return the number, or null for a null or empty string
   * @throws NumberFormatException when the string is not a number
   */
  public static Float parseFloat(String value)
  {
    return value == null || value.trim().isEmpty() ? null : Float.valueOf(value.trim());
  }

  /**
   * @return the id written in external form ("_pk1_pk2"), made by the container; the unset id for
   *         a null or empty string
   */
  public static Id parseId(Container container, DataType dataType, String value) throws PersistenceException
  {
    if (value == null || value.trim().isEmpty())
    {
      return Id.UNSET_ID;
    }
    // The container gets the trimmed string.
    return container.generateId(dataType, value.trim());
  }

  /**
   * @return the integer of the (trimmed) string
   * @throws NumberFormatException when the string is null, empty or not a number
   */
  public static int parseInteger(String value)
  {
    if (value == null)
    {
      // Without this, trim() on null would throw NullPointerException instead of
      // NumberFormatException; an empty string fails in parseInt.
      throw new NumberFormatException("null");
    }
    return Integer.parseInt(value.trim());
  }
}
