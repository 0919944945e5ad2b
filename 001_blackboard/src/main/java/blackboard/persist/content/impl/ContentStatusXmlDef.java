/*
 * Element names shared by the ContentStatus XML loader and persister, so that written XML can be
 * read back with the same names.
 */
package blackboard.persist.content.impl;

public interface ContentStatusXmlDef
{
    public final static String STR_XML_USERID = "USERID";
    public final static String STR_XML_CONTENTID = "CONTENTID";
    public final static String STR_XML_CONTENT_STATUS = "CONTENTSTATUS";
    public final static String STR_XML_CONTENT_STATUSES = "CONTENTSTATUSES";
    public final static String STR_XML_REVIEW_DATE = "REVIEWDATE";
    public final static String STR_XML_STATE = "STATE";
}
