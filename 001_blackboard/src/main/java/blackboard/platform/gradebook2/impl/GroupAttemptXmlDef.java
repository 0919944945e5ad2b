/*
 * Holds the element names of the group attempt XML format as constants, so the loader and the
 * writers use the same tags. Changing a value changes the format itself. Documents written with
 * the old name would then no longer match what is read, so both sides move together.
 */
package blackboard.platform.gradebook2.impl;

/**
 * Element names of the group attempt XML format, shared by its loader and its writers.
 */
public interface GroupAttemptXmlDef
{
  /**
   * The root element, which wraps one GROUPATTEMPT element per attempt.
   */
  public static final String STR_XML_GROUPATTEMPTS = "GROUPATTEMPTS";
  public static final String STR_XML_GROUPATTEMPT = "GROUPATTEMPT";
  public static final String STR_XML_SCORE = "SCORE";
  public static final String STR_XML_GRADE = "GRADE";
  public static final String STR_XML_DATEADDED = "DATEADDED";
  public static final String STR_XML_DATEATTEMPTED = "DATEATTEMPTED";
  public static final String STR_XML_DATEFIRSTGRADED = "DATEFIRSTGRADEDED";
  public static final String STR_XML_DATELASTGRADED = "DATELASTGRADED";
  public static final String STR_XML_STUDENTCOMMENTS = "STUDENTCOMMENTS";
  public static final String STR_XML_COMMENTISPUBLIC = "COMMENTISPUBLIC";
  public static final String STR_XML_STATUS = "STATUS";
  public static final String STR_XML_GROUPCONTENTID = "GROUPCONTENTID";
  public static final String STR_XML_ASSESSMENTATTEMPTID = "ASSESSMENTATTEMPTID";
  public static final String STR_XML_STUDENTSUBMISSION = "STUDENTSUBMISSION";
  public static final String STR_XML_INSTRUCTORCOMMENTS = "INSTRUCTORCOMMENTS";
  public static final String STR_XML_INSTRUCTORNOTES = "INSTRUCTORNOTES";
  public static final String STR_XML_TEXT = "TEXT";
  public static final String STR_XML_TYPE = "TYPE";
}
