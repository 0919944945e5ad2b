package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.BbObject;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Persister;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the persisters that write objects in their XML format ({@link CommonXmlDef}), the
 * counterpart of {@link BaseXmlLoader}.
 */
public abstract class BaseXmlPersister implements Persister, CommonXmlDef
{
  protected BbPersistenceManager _pm;
  protected AppVersion _appVersion;

  @Override
  public void init( BbPersistenceManager pm, AppVersion appVersion )
  {
    _pm = pm;
    _appVersion = appVersion;
  }

  @Override
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /**
   * Writes the object's id in the id attribute of its root element (nothing for an unset id).
   */
  protected void persistId( BbObject obj, Element rootElement )
  {
    Id id = obj.getId();
    // A null or unset id writes no attribute, which BaseXmlLoader.loadId reads back as
    // Id.UNSET_ID.
    if ( id != null && id.isSet() )
    {
      rootElement.setAttribute( STR_XML_ATTR_ID, id.toExternalString() );
    }
  }

  /**
   * Writes a referenced id into the given attribute of the element.
   *
   * @return the id as written, to be kept on the object
   */
  protected Id persistMappedId( Id id, Element element, String attribute )
  {
    if ( id == null || !id.isSet() )
    {
      // Unlike persistId, an unset reference is written as an empty attribute rather than omitted.
      // The given id, possibly null, is returned unchanged.
      element.setAttribute( attribute, "" );
      return id;
    }
    element.setAttribute( attribute, id.toExternalString() );
    return id;
  }

  /**
   * Writes the DATES element with the created and modified dates of the object.
   *
   * @return the dates element, where a format adds its other dates
   */
  protected Element persistDates( BbObject obj, Document doc, Element rootElement )
  {
    Element dates = XmlUtil.buildChildElement( doc, rootElement, STR_XML_DATES, null );
    XmlUtil.buildChildValueElement( doc, dates, STR_XML_CREATED, XmlUtil.formatDate( obj.getCreatedDate() ) );
    XmlUtil.buildChildValueElement( doc, dates, STR_XML_UPDATED, XmlUtil.formatDate( obj.getModifiedDate() ) );
    return dates;
  }
}
