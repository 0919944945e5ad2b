/*
 * Writes an Announcement into an ANNOUNCEMENT element of the given document, in the layout that
 * AnnouncementXmlLoaderImpl reads back. The body text sits under DESCRIPTION, with its format type
 * split into the ISHTML and ISNEWLINELITERAL flags. The restriction dates go inside the dates
 * element built by persistDates.
 */
package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Xml Persister implementation for <code>Announcement</code> data. 
 *  
 */
public class AnnouncementXmlPersisterImpl extends BaseXmlPersister 
  implements AnnouncementXmlPersister, AnnouncementXmlDef
{
  /**
   * Constructor.
   */
  public AnnouncementXmlPersisterImpl()
  {
  }
  
  
  /**
   * {@inheritDoc}
   */
  public Element persist(Announcement obj, Document doc) throws PersistenceException
  {
    Element rootElement = XmlUtil.buildElement(doc, STR_XML_ANNOUNCEMENT, null);
    
    persistId(obj, rootElement);
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TITLE, obj.getTitle());
    
    Element bodyElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_DESCRIPTION, null);
    XmlUtil.buildChildElement(doc, bodyElement, STR_XML_TEXT, obj.getBody().getText());
    // The loader joins these flag elements back together through flagsToType, and both indicators
    // here are derived from the same body type.
    Element bodyFlagsElement = XmlUtil.buildChildElement(doc, bodyElement, "FLAGS", null);
    XmlUtil.buildChildValueElement(doc, bodyFlagsElement, STR_XML_ISHTML, String.valueOf(FormattedTextMapping.typeToHtmlInd(obj.getBody().getType())));
    XmlUtil.buildChildValueElement(doc, bodyFlagsElement, STR_XML_ISNEWLINELITERAL, String.valueOf(FormattedTextMapping.typeToLineBreakInd(obj.getBody().getType())));
    
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_ISPERMANENT, String.valueOf(obj.getIsPermanent()));
    
    Element userElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_USERID, null);
    // The mapped id returned by persistMappedId is stored back on the announcement, so this call
    // changes the object passed in.
    obj.setCreatorUserId(persistMappedId(obj.getCreatorUserId(), userElement, "value"));
    
    Element datesElement = persistDates(obj, doc, rootElement);
    // The restriction dates are formatted here and read back by the loader with parseDate and a
    // null fallback.
    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_RESTRICTSTART, XmlUtil.formatDate(obj.getRestrictionStartDate()));
    XmlUtil.buildChildValueElement(doc, datesElement, STR_XML_RESTRICTEND, XmlUtil.formatDate(obj.getRestrictionEndDate()));
     
    // The position is written as a decimal string, the form the loader parses back with
    // parseInteger.
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_ORDERNUM, String.valueOf(obj.getPosition()));
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TITLECOLOR, obj.getTitleColor());
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_ISDRAFT, String.valueOf(obj.getIsDraft()));
    
    return rootElement;
  }
}
