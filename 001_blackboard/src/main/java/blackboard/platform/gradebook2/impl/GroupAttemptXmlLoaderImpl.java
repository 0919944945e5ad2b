package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradebookUtils;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.integration.GroupAttemptXmlLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads a GroupAttempt from an xml definition.
 */

public class GroupAttemptXmlLoaderImpl extends BaseXmlLoader implements GroupAttemptXmlLoader, GroupAttemptXmlDef
{
  /**
   * Returns a List of GroupAttempts that were defined in the supplied InputStream.
   *
   * @param inStream the xml input
   * @return the loaded group attempts
   * @throws PersistenceException if the input cannot be parsed
   */
  @Override
  public List<GroupAttempt> loadList(InputStream inStream) throws PersistenceException
  {
    try
    {
      return loadList(XmlUtil.createDocFromInputStream(inStream).getDocumentElement());
    }
    catch(Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.",e);
    }
  }

  /**
   * Returns a List of GroupAttempts that were defined in the GROUPATTEMPTS root xml node.
   *
   * @param rootElement the GROUPATTEMPTS element
   * @return the loaded group attempts
   * @throws PersistenceException PersistenceException
   */
  private List<GroupAttempt> loadList(Element rootElement) throws PersistenceException
  {
    // Anything other than a GROUPATTEMPTS root is rejected before any child is read.
    if(!rootElement.getNodeName().equals("GROUPATTEMPTS"))
    {
      throw new IllegalArgumentException();
    }

    List<GroupAttempt> list = new ArrayList<GroupAttempt>();
    NodeList childList = rootElement.getChildNodes();
    Node childNode;
    // Only element children are loaded; text and whitespace nodes between them are skipped.
    for(int nLoop =0; nLoop <childList.getLength(); nLoop++)
    {
      childNode = childList.item(nLoop);

      if(childNode instanceof Element)
      {
        list.add(load((Element)childNode));
      }
    }
    return list;
  }

  /**
   * Loads a GroupAttempt from a GROUPATTEMPT xml element.
   * @param rootElement the GROUPATTEMPT element
   * @return the loaded group attempt
   * @throws PersistenceException PersistenceException
   */
  public GroupAttempt load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // Each child must be a GROUPATTEMPT element, so one wrong child fails the whole list.
    if(!rootElement.getNodeName().equals("GROUPATTEMPT"))
    {
      throw new IllegalArgumentException();
    }

    GroupAttempt obj = new GroupAttempt();
    obj.setId(loadId(obj.getDataType(), rootElement));
    // SCORE is required: a missing or non-numeric value makes the BigDecimal constructor throw and
    // the attempt is not loaded.
    obj.setScore(new BigDecimal(XmlUtil.getValueElementValue(rootElement,"SCORE")));
    obj.setGrade(XmlUtil.getValueElementValue(rootElement,"GRADE"));
    obj.setCreationDate(XmlUtil.parseDate(XmlUtil
                                              .getValueElementValue(rootElement,"DATEADDED")));
    obj.setAttemptedDate(XmlUtil
                             .parseDate(XmlUtil.getValueElementValue(rootElement,"DATEATTEMPTED")));
    // The tag read here is spelled DATEFIRSTGRADEDED, and input must use that exact name.
    obj.setAttemptFirstGradedDate(XmlUtil
                                      .parseDate(XmlUtil.getValueElementValue(rootElement,"DATEFIRSTGRADEDED")));
    obj.setAttemptLastGradedDate(XmlUtil
                                     .parseDate(XmlUtil.getValueElementValue(rootElement,"DATELASTGRADED")));
    obj.setStudentComments(XmlUtil.getElementValue(rootElement,
                                                   "STUDENTCOMMENTS"));
    // If COMMENTISPUBLIC can't be parsed, the object's current default is kept.
    obj
        .setPublicFeedbackToUser(XmlUtil
                                     .parseBoolean(XmlUtil.getValueElementValue(rootElement,"COMMENTISPUBLIC"),obj.isPublicFeedbackToUser()));

    // STATUS is upper-cased before lookup, so "completed" and "COMPLETED" map to the same status.
    String status = XmlUtil.getValueElementValue(rootElement,"STATUS").toUpperCase();
    obj.setStatus(AttemptStatus.valueByXmlName(status));

    String strGroupContentId = XmlUtil.getValueElementValue(rootElement, "GROUPCONTENTID");
    obj.setGroupAssignmentId(XmlUtil.parseId(_pm.getContainer(), GroupAssignment.DATA_TYPE, strGroupContentId));

    String strAssessmentAttemptId = XmlUtil.getValueElementValue(rootElement,"ASSESSMENTATTEMPTID");
    // The assessment attempt id is optional and set only when the element has text.
    if(StringUtil.notEmpty(strAssessmentAttemptId))
    {
      obj.setAssessmentAttemptId(XmlUtil.parseId(_pm.getContainer(), GradebookUtils.Factory.getInstance().getDataTypeOfResultObject(), strAssessmentAttemptId));
    }

    // STUDENTSUBMISSION is optional; without it the submission is left unset.
    Element bodyElement = XmlUtil.getFirstNamedElement(rootElement, "STUDENTSUBMISSION", false);
    if(bodyElement != null)
    {
      obj.setStudentSubmission(new FormattedText(
          XmlUtil.getElementValue(bodyElement, "TEXT"),
          FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(bodyElement, "TYPE"))));
    }
    Element feedbackToUserElement = XmlUtil.getFirstNamedElement(rootElement, "INSTRUCTORCOMMENTS", false);
    if(feedbackToUserElement != null)
    {
      // Text held directly in the element is taken as HTML; otherwise read the TEXT and TYPE children
      String feedbackToUser = XmlUtil.getElementValue(feedbackToUserElement);
      FormattedText ft = null;
      if (StringUtil.notEmpty(feedbackToUser))
      {
        ft = new FormattedText(feedbackToUser, FormattedText.Type.HTML);
      }
      else 
        ft = new FormattedText(
          XmlUtil.getElementValue(feedbackToUserElement, "TEXT"),
          FormattedTextMapping.stringToType(
              XmlUtil.getValueElementValue(feedbackToUserElement, "TYPE")));
      
      obj.setFeedBackToUser(ft);
    }

    Element instructorNotesElement = XmlUtil.getFirstNamedElement(rootElement, "INSTRUCTORNOTES", false);
    if(instructorNotesElement != null)
    {
      // Text held directly in the element is taken as HTML; otherwise read the TEXT and TYPE children
      String instructorNotes = XmlUtil.getElementValue(instructorNotesElement);
      // Same two input forms as INSTRUCTORCOMMENTS: direct text is HTML, otherwise TEXT and TYPE
      // children.
      FormattedText ft = null;
      if (StringUtil.notEmpty(instructorNotes))
        ft = new FormattedText(instructorNotes, FormattedText.Type.HTML);
      else
        ft = new FormattedText(
          XmlUtil.getElementValue(instructorNotesElement, "TEXT"),
          FormattedTextMapping.stringToType(
              XmlUtil.getValueElementValue(instructorNotesElement, "TYPE")));
      
      obj.setInstructorNotes(ft);
      }
    
    return obj;
  }

}
