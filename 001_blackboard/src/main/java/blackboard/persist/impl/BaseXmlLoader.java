package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.BbObject;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Base of the loaders that read persisted objects from their XML format ({@link CommonXmlDef}).
 */
public abstract class BaseXmlLoader implements Loader, CommonXmlDef
{
  /** The persistence manager this loader came from; ids are parsed in its container. */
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
   * @return the id in the id attribute of the element; Id.UNSET_ID when it has none
   */
  protected Id loadId( DataType dataType, Element element ) throws PersistenceException
  {
    String value = element.getAttribute( STR_XML_ATTR_ID );
    // A DOM element returns "" for a missing attribute, so missing and empty both give UNSET_ID.
    if ( StringUtil.isEmpty( value ) )
    {
      return Id.UNSET_ID;
    }
    // Needs init first, because _pm supplies the container.
    return XmlUtil.parseId( _pm.getContainer(), dataType, value );
  }

  /**
   * Sets the created and modified dates of the object from the DATES element of the root.
   *
   * @return the dates element, where a format keeps its other dates; null when there is none
   */
  protected Element loadDates( BbObject obj, Element rootElement )
  {
    Element dates = XmlUtil.getFirstNamedElement( rootElement, STR_XML_DATES );
    // Without a DATES element, the object's dates are left as they were.
    if ( dates != null )
    {
      obj.setCreatedDate( XmlUtil.parseDate( XmlUtil.getValueElementValue( dates, STR_XML_CREATED ), null ) );
      obj.setModifiedDate( XmlUtil.parseDate( XmlUtil.getValueElementValue( dates, STR_XML_UPDATED ), null ) );
    }
    return dates;
  }
}
