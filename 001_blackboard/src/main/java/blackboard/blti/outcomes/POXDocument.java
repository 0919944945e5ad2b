package blackboard.blti.outcomes;

import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A parsed LTI 1.1 outcomes (POX) document. Values are read by element name or by XPath; the
 * prefix "lti" names the outcomes namespace.
 */
public abstract class POXDocument
{
  /** The namespace of the LTI 1.1 outcomes messages. */
  public static final String LTI_NAMESPACE = "http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0";

  protected final String _pox;
  private final Document _document;

  protected POXDocument(String pox) throws NoPOXDataException
  {
    // A whitespace-only document is rejected like null, with the default message.
    if (null == pox || pox.trim().isEmpty())
    {
      throw new NoPOXDataException();
    }
    _pox = pox;
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // Any DOCTYPE makes the parse fail, so no entity definitions are read. If the parser does
      // not know this feature, setFeature throws and every document is reported as unparseable.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      _document = db.parse(new InputSource(new StringReader(pox)));
    }
    catch (Exception e)
    {
      throw new NoPOXDataException("The POX document cannot be parsed", e);
    }
  }

  /**
   * The trimmed text of the first element with this local name, in any namespace.
   *
   * @param required when true, a missing element throws NoPOXDataException; else null is returned
   */
  protected String getTagValue(String tagName, boolean required) throws NoPOXDataException
  {
    // The "*" namespace matches the local name in any namespace, the outcomes namespace included.
    NodeList nodes = _document.getElementsByTagNameNS("*", tagName);
    if (nodes.getLength() == 0)
    {
      // This falls back to the qualified name, so a prefixed name such as "x:sourcedId" can still
      // match.
      nodes = _document.getElementsByTagName(tagName);
    }
    if (nodes.getLength() == 0)
    {
      if (required)
      {
        throw new NoPOXDataException("Missing element " + tagName);
      }
      return null;
    }
    // Only the first match counts, and getTextContent joins the text of nested elements too.
    return nodes.item(0).getTextContent().trim();
  }

  /**
   * The trimmed text of the first node that the expression selects; "lti" is the outcomes
   * namespace.
   */
  protected String getXPathValue(String expression, boolean required) throws NoPOXDataException
  {
    try
    {
      // A new XPath is made on each call because XPath objects are not thread-safe.
      XPath xpath = XPathFactory.newInstance().newXPath();
      xpath.setNamespaceContext(new LtiNamespaceContext());
      Node node = (Node) xpath.evaluate(expression, _document, XPathConstants.NODE);
      if (null == node)
      {
        if (required)
        {
          throw new NoPOXDataException("Nothing matches " + expression);
        }
        return null;
      }
      return node.getTextContent().trim();
    }
    catch (XPathExpressionException e)
    {
      // A malformed expression is a caller error, not missing data, so it is unchecked and kept
      // apart from NoPOXDataException.
      throw new IllegalArgumentException("Invalid XPath expression " + expression, e);
    }
  }

  @Override
  public String toString()
  {
    return _pox;
  }

  private static class LtiNamespaceContext implements NamespaceContext
  {
    @Override
    public String getNamespaceURI(String prefix)
    {
      // Unprefixed XPath names match only no-namespace elements, so outcomes elements need the
      // prefix, e.g. "//lti:sourcedId".
      return "lti".equals(prefix) ? LTI_NAMESPACE : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI)
    {
      return LTI_NAMESPACE.equals(namespaceURI) ? "lti" : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI)
    {
      String prefix = getPrefix(namespaceURI);
      return null == prefix ? Collections.<String> emptyIterator() : Collections.singletonList(prefix).iterator();
    }
  }
}
