/*
 * Rebuilds an Announcement from an ANNOUNCEMENT XML element. The stream overload parses a document
 * and passes its root element to the element overload. Fields absent from the XML keep the new
 * object's own values or the defaults given here, and the restriction dates are read only when a
 * dates element is found.
 */
package blackboard.persist.announcement.impl;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Implementation of the Announcement Xml loader.
 *  
 */
public class AnnouncementXmlLoaderImpl extends BaseXmlLoader implements 
  AnnouncementXmlLoader, AnnouncementXmlDef
{  
  /**
   * Constructor.
   */
  public AnnouncementXmlLoaderImpl()
  {
  }
  
  
  /**
   * {@inheritDoc}
   */
  public Announcement load(Element rootElement) throws IllegalArgumentException,
      PersistenceException
  {
    if (!rootElement.getNodeName().equals(STR_XML_ANNOUNCEMENT))
    {
      // The element overload throws this directly. Through the stream overload it is caught and
      // rewrapped as a PersistenceException, like any parse error.
      throw new IllegalArgumentException();
    }
    
    Announcement obj = new Announcement();
    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, STR_XML_TITLE));
    // FormattedTextMapping.flagsToType combines the ISHTML and ISNEWLINELITERAL flags into the
    // body's text type.
    obj.setBody(new FormattedText(  
          XmlUtil.getElementValue(rootElement, STR_XML_TEXT),
          FormattedTextMapping.flagsToType(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_ISHTML)),
          XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_ISNEWLINELITERAL)))));
    // The new object's current value is the fallback for a missing or unparsable flag; IsDraft
    // below works the same way.
    obj.setIsPermanent(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_ISPERMANENT), obj.getIsPermanent()));
    
    String strUserId = XmlUtil.getValueElementValue(rootElement, STR_XML_USERID);
    obj.setCreatorUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId));
    Element datesElement = loadDates(obj, rootElement);
    if(datesElement != null)
    {
      obj.setRestrictionStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_RESTRICTSTART), null));
      obj.setRestrictionEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, STR_XML_RESTRICTEND), null));
    }
    // A missing or unparsable ORDERNUM gives a position of -1.
    obj.setPosition(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, STR_XML_ORDERNUM), -1));
    obj.setTitleColor(XmlUtil.getValueElementValue(rootElement, STR_XML_TITLECOLOR));
    obj.setIsDraft(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_ISDRAFT), obj.getIsDraft()));
    
    return obj;
  }
  
  
  /**
   * {@inheritDoc}
   */
  public Announcement load(InputStream inputStream) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      return load(XmlUtil.createDocFromInputStream(inputStream).getDocumentElement());
    }
    catch (Exception e)
    {
      // This catches Exception, so the IllegalArgumentException raised for a wrong root element
      // also comes out as this PersistenceException.
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
