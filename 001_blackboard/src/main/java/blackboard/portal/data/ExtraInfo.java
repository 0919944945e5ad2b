/*
 * Holds a string-keyed bag of values and converts it to and from XML. Each entry becomes a
 * property element with key and type attributes. Strings are written as text, while other objects
 * are Java-serialized and Base64 encoded, and fromElement reverses this. fromExternalString and
 * toExternalString carry that XML as a single string.
 */
package blackboard.portal.data;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.Base64Codec;
import blackboard.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtraInfo
{

  /**
   * Hashtable rejects null keys and values, so setValue or setObjectValue with a null throws
   * NullPointerException.
   */
  private final Map<String, Object> _htExtraInfo = new Hashtable<>();

  public String getValue(String valueName)
  {
		// A missing key gives null, and an entry holding a non-String object makes this cast throw
		// ClassCastException.
		return (String) getObjectValue(valueName);
  }

  public void setValue(String key, String value)
  {
		setObjectValue(key, value);
  }

    @Deprecated
    public Object getObjectValue(String valueName) {
        return _htExtraInfo.get(valueName);
    }

    @Deprecated
    public void setObjectValue(String key, Object value) {
        _htExtraInfo.put(key, value);
    }

  public void clearEntry(String key)
  {
    _htExtraInfo.remove(key);
  }

  public void clearAll()
  {
    _htExtraInfo.clear();
  }

  public static ExtraInfo fromElement(Element elem)
  {
    ExtraInfo ret = new ExtraInfo();

    NodeList propertyNode = elem.getChildNodes();

    // Child nodes include text and whitespace nodes, which have no attributes and are passed over
    // by the check below.
    for (int i = 0; i < propertyNode.getLength(); i++)
    {
      try
      {
        // A failure on one entry, such as bad Base64 or an unknown class, drops only that entry,
        // and the rest still load.
        Node node = propertyNode.item(i);

        if (node.hasAttributes())
        {
          Element child = (Element) node;

          // Key
          String key = child.getAttribute("key");

          // Type
          String type = child.getAttribute("type");

          // Value
          String propertyValue = XmlUtil.getElementValue(child);

          // Any type other than "string", compared ignoring case, is read as a serialized object;
          // buildXml writes "String" or "Object", so both round-trip here.
          if (!type.equalsIgnoreCase("string"))
          {
            // Got an Object
            InputStream is = new ByteArrayInputStream(Base64Codec.decodeString(propertyValue));
            ObjectInputStream objInputStream = new ObjectInputStream(is);

            ret._htExtraInfo.put(key, objInputStream.readObject());
          }
          else
          {
            // A string
            ret._htExtraInfo.put(key, propertyValue);
          }
        }
      }
      catch (Exception exc)
      {
        // skip entries that cannot be read
      }
    }

    return ret;
  }

  public static ExtraInfo fromExternalString(String extraInfoString)
  {
    try
    {
      Document doc = XmlUtil.createDocFromString(extraInfoString);
      // Only the children of the root are read, so the root element's name is never checked.
      return fromElement(doc.getDocumentElement());
    }
    catch (Exception e)
    {
            LogServiceFactory.getInstance().logError("", e);
      throw new java.lang.RuntimeException(e);
    }
  }

  public String toExternalString()
  {
    try
    {
      // The output is the whole toXmlDocument tree encoded as UTF-8, the form that
      // fromExternalString reads back.
      return XmlUtil.createEncodedStringFromDoc(this.toXmlDocument(), "UTF-8");
    }
    catch (Exception e)
    {
            LogServiceFactory.getInstance().logError("", e);
      throw new java.lang.RuntimeException(e);
    }
  }

  public Element toXmlElement(Document doc)
  {
    try
    {
      // The element belongs to the caller's document but is not appended anywhere, so the caller
      // must place it.
      Element rootElement = doc.createElement("ExtraInfo");
      buildXml(doc, rootElement);
      return rootElement;
    }
    catch (Exception e)
    {
      throw new java.lang.RuntimeException(e);
    }
  }

  public Document toXmlDocument()
  {
    try
    {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

      Document doc = docBuilder.getDOMImplementation().createDocument(null, "ExtraInfo", null);
      Element rootElement = doc.getDocumentElement();
      buildXml(doc, rootElement);
      return doc;
    }
    catch (Exception e)
    {
      throw new java.lang.RuntimeException(e);
    }
  }

  private void buildXml(Document doc, Element rootElement) throws IOException
  {
    for (Map.Entry<String, Object> entry : _htExtraInfo.entrySet())
    {
      String key = entry.getKey();
      Object value = entry.getValue();
      String typeAttribute;
      String encodedValue;
      if (value instanceof String)
      {
        // a string
        typeAttribute = "String";
        encodedValue = value.toString();
      }
      else
      {
        // Got an object
        typeAttribute = "Object";
        // Serialize and Encode
        ByteArrayOutputStream bytOstream = new ByteArrayOutputStream();
        // Each object value must be Serializable, or writeObject throws and the calling method
        // rethrows that as a RuntimeException.
        ObjectOutputStream objOstream = new ObjectOutputStream(bytOstream);
        objOstream.writeObject(value);
        objOstream.flush();
        objOstream.close();
        try
        {
          encodedValue = Base64Codec.encode(bytOstream.toByteArray());
        }
        catch (Exception e)
        {
          throw new java.lang.RuntimeException(e);
        }
      }
      Element currentElement = XmlUtil.buildChildElement(doc, rootElement, "property",
                                                                       encodedValue);
      currentElement.setAttribute("key", key);
      currentElement.setAttribute("type", typeAttribute);
    }
  }

  public Set<String> getKeys()
  {
    // The returned set is a live view of the keys, so removing a key from it removes that entry.
    return _htExtraInfo.keySet();
  }

  public void clearAllStartingWith(String key) {
    // Removal goes through the iterator so the keys can change mid-loop without
    // ConcurrentModificationException. With prefix "tab.", the keys "tab.1" and "tab.2" are
    // removed and "other" stays.
    Iterator<String> iter = _htExtraInfo.keySet().iterator();
    while(iter.hasNext()) {
      if(iter.next().startsWith(key)) {
        iter.remove();
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    ExtraInfo extraInfo = (ExtraInfo)obj;

    // Object values count as equal only if their own equals says so.
    return Objects.equals(_htExtraInfo,extraInfo._htExtraInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_htExtraInfo);
  }
}
