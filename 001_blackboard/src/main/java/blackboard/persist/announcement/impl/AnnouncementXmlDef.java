package blackboard.persist.announcement.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML definition for <code>Announcement</code> objects.
 *  
 */
public interface AnnouncementXmlDef extends CommonXmlDef
{
  /** The name of the announcement element */
  public static final String STR_XML_ANNOUNCEMENT = "ANNOUNCEMENT";
  /** The name of the <code>Announcement</code> description element */
  public static final String STR_XML_DESCRIPTION = "DESCRIPTION";
  /** The name of the <code>Announcement</code> IsHtml element */
  public static final String STR_XML_ISHTML = "ISHTML";
  /** The name of the <code>Announcement</code> IsNewLineLiteral element */
  public static final String STR_XML_ISNEWLINELITERAL = "ISNEWLINELITERAL";
  /** The name of the <code>Announcement</code> IsPermanent element */
  public static final String STR_XML_ISPERMANENT = "ISPERMANENT";
  /** The name of the <code>Announcement</code> OrderNum element */
  public static final String STR_XML_ORDERNUM = "ORDERNUM";
  /** The name of the <code>Announcement</code> RestrictionStartDate element */
  public static final String STR_XML_RESTRICTSTART = "RESTRICTSTART";
  /** The name of the <code>Announcement</code> RestrictionEndDate element */
  public static final String STR_XML_RESTRICTEND = "RESTRICTEND";
  /** The name of the <code>Announcement</code> Text element */
  public static final String STR_XML_TEXT = "TEXT";
  /** The name of the <code>Announcement</code> Title element */
  public static final String STR_XML_TITLE = "TITLE";
  /** The name of the TitleColor element */
  public static final String STR_XML_TITLECOLOR = "TITLECOLOR";
  /** The name of the <code>Announcement</code> UserId element */
  public static final String STR_XML_USERID = "USERID";
  /** The name of the <code>Announcement</code> IsDraft element */
  public static final String STR_XML_ISDRAFT = "ISDRAFT";
}
