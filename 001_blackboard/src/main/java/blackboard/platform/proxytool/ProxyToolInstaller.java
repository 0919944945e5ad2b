package blackboard.platform.proxytool;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads proxy tool descriptions. A web service client's description is either plain text or a
 * tool description document: XML whose root element is {@value #ROOT_ELEMENT}, with the tool's
 * name and description in child elements.
 */
public final class ProxyToolInstaller
{
  /**
   * Root element of a tool description document.
   */
  public static final String ROOT_ELEMENT = "tool-profile";

  private static final ProxyToolInstaller INSTANCE = new ProxyToolInstaller();

  private ProxyToolInstaller()
  {
  }

  public static ProxyToolInstaller getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param text a web service client description
   * @return the tool described, or null when the text is not a tool description document
   */
  public ProxyToolDef parseDescription(String text)
  {
    // Cheap check that skips parsing for plain text. Leading whitespace is ignored, so "
    // <tool-profile>" is still parsed.
    if (text == null || !text.trim().startsWith("<"))
    {
      return null;
    }
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Secure processing and refusing any DOCTYPE stop the parser from loading external entities
      // or expanding entity definitions in the client's text.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(new InputSource(new StringReader(text.trim())));
      Element root = doc.getDocumentElement();
      // Well-formed XML with another root element also counts as a plain description.
      if (!ROOT_ELEMENT.equals(root.getTagName()))
      {
        return null;
      }
      ProxyToolDef def = new ProxyToolDef();
      def.setName(childText(root, "name"));
      def.setDescription(childText(root, "description"));
      return def;
    }
    catch (Exception e)
    {
      // Text that does not parse is a plain description.
      return null;
    }
  }

  private static String childText(Element parent, String tagName)
  {
    NodeList nodes = parent.getElementsByTagName(tagName);
    // Takes the first matching descendant at any depth, not only a direct child. A missing element
    // gives null.
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }
}
