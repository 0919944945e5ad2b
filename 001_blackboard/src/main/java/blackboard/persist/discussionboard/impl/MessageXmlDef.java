/*
 * Names the XML elements and attributes used for discussion message data, on top of the names
 * inherited from CommonXmlDef. As interface fields, all of them are implicitly public, static and
 * final, so implementing classes can use them unqualified.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface MessageXmlDef extends CommonXmlDef {

    String STR_XML_MSG = "MSG"; 

    String STR_XML_USERID = "USERID"; 
    String STR_XML_POSTEDNAME = "POSTEDNAME"; 
    String STR_XML_POSTEDEMAIL = "POSTEDEMAIL"; 
    String STR_XML_USER = "USER"; 
    String STR_XML_USERNAME = "USERNAME"; 

    String STR_XML_ISHTML = "ISHTML"; 
    String STR_XML_ISANONYMOUS = "ISANONYMOUS"; 
    String STR_XML_ISTHREADLOCKED = "ISTHREADLOCKED"; 
    /**
     * The string value is ISLOCKEDEXPLICITY, so code matching this element has to use that exact
     * text.
     */
    String STR_XML_ISLOCKEDEXPLICITLY = "ISLOCKEDEXPLICITY"; 
    String STR_XML_HITCOUNT = "HITCOUNT"; 

    String STR_XML_MESSAGETEXT = "MESSAGETEXT"; 
    String STR_XML_TEXT = "TEXT"; 
    String STR_XML_FILELIST = "FILELIST"; 
    String STR_XML_ISNEWLINELITERAL = "ISNEWLINELITERAL"; 
    String STR_XML_TITLE = "TITLE"; 
    String STR_XML_IMAGE = "IMAGE"; 
    /**
     * The value is LINK_NAME, without the IMAGE prefix that appears in the constant's name.
     */
    String STR_XML_IMAGE_LINK_NAME = "LINK_NAME"; 
    String STR_XML_EMAIL = "EMAIL"; 

    String STR_XML_ISSPAM = "ISSPAM";
    
    String STR_XML_ISFROMCARTRIDGE = "ISFROMCARTRIDGE"; 
    String STR_XML_DEANONYMIZE_THREADS = "DEANONYMIZE_THREADS"; 
    /**
     * FROMCARTRIDGE and ISFROMCARTRIDGE are separate element names.
     */
    String STR_XML_FROMCARTRIDGE = "FROMCARTRIDGE"; 

    String STR_XML_READCOUNT = "READCOUNT";
    String STR_XML_TAGS = "TAGS";
    String STR_XML_TAG = "TAG";
    
    String STR_XML_LIFECYCLE = "LIFECYCLE";
    String STR_XML_FORUMID = "FORUMID";
    String STR_XML_LASTEDITDATE = "LASTEDITDATE";
    String STR_XML_LASTPOSTDATE = "LASTPOSTDATE";
    String STR_XML_LASTUPDATEUSERID = "LASTUPDATEUSERID";
    String STR_XML_POSTFIRST = "POSTFIRST";
    
    // Attributes  
    String STR_XML_ATTR_SOURCE = "source"; 
    /**
     * Lower case, like the source attribute above, while the element names are upper case.
     */
    String STR_XML_ATTR_STYLE = "style"; 
}
