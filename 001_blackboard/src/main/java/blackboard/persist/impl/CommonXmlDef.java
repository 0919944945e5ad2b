package blackboard.persist.impl;

/**
 * Element and attribute names that every XML format of the persisted objects shares: the object's
 * id as an attribute of its root element, and its created and modified dates in a DATES element.
 */
public interface CommonXmlDef
{
  /** The attribute of an object's root element that holds its id. */
  public static final String STR_XML_ATTR_ID = "id";
  /** The attribute of a value element that holds the value. */
  public static final String STR_XML_ATTR_VALUE = "value";
  /** The element of the object's dates. */
  public static final String STR_XML_DATES = "DATES";
  /** The created date, in the dates element. */
  public static final String STR_XML_CREATED = "CREATED";
  /** The modified date, in the dates element. */
  public static final String STR_XML_UPDATED = "UPDATED";
}
