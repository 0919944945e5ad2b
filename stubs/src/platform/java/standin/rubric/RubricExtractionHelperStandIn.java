package standin.rubric;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.CoreRubricAssociationRequest;
import blackboard.platform.rubric.RubricExtractionHelper;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

/**
 * STAND-IN for the rubric module, which is not part of this code base; it is bound to the extension
 * point blackboard.platform.rubricExtractionHelper. No rubric exists in this installation, so it
 * finds no rubric association or evaluation: grading forms carry no rubric grading, there is no
 * evaluation to load, move or delete, and no rubric to show. Grading, releasing anonymous grades
 * and collaboration grading run as for columns without a rubric.
 */
public class RubricExtractionHelperStandIn implements RubricExtractionHelper
{
  private static final String LAST_PERSISTED_RUBRIC_JSON = "blackboard.platform.rubric.lastPersistedRubricJson";

  public String viewStudentOnlyRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, BigDecimal pointsPossible)
  {
    return "";
  }

  public String viewEditModeRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, BigDecimal pointsPossible)
  {
    return "";
  }

  public String viewReadOnlyRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, BigDecimal pointsPossible)
  {
    return "";
  }

  /** Only an empty request can be kept: it names no rubric, and none is associated. */
  public boolean persistRubricAssociations(CoreRubricAssociationRequest coreRubricAssociationRequest, Id entityObjectId)
  {
    if (!coreRubricAssociationRequest.isEmpty())
    {
      throw new IllegalArgumentException("No rubric " + coreRubricAssociationRequest.getAssociations().keySet() + " in this installation");
    }
    return false;
  }

  public Id persistRubricEvaluation(CoreGradedRubricRequest coreGradedRubricRequest, BigDecimal scoreTotal, Id userId)
  {
    throw new IllegalArgumentException("No rubric association " + coreGradedRubricRequest.getRubricAssociationId() + " in this installation");
  }

  public CoreGradedRubricRequest createGradedRubricRequestWithPrefix(HttpServletRequest request, String htmlfieldPrefix)
  {
    return null;
  }

  public CoreGradedRubricRequest createGradedRubricRequestForGroupAttemptId(Id coursePk1, Id entityId)
  {
    return null;
  }

  public CoreRubricAssociationRequest createRubricAssociationRequest(HttpServletRequest request, String htmlfieldPrefix)
  {
    return null;
  }

  public String getLastPersistedRubricJsonConstant()
  {
    return LAST_PERSISTED_RUBRIC_JSON;
  }

  public boolean hasAssociatedRubric(Id entityId)
  {
    return false;
  }

  /** No association exists, so there is nothing to delete. */
  public void deleteBaseAssociationEntityByEntityObjectId(Id entityId)
  {
  }

  public boolean canViewRubric()
  {
    return false;
  }

  public String getRubricEvaluationSetAsJson(Id coursePk1, Id attemptIdPk1)
  {
    return null;
  }

  /** Callers take KeyNotFoundException as "no rubric evaluation to move". */
  public Id reassociateEntityObject(Id oldEntityId, Id newEntityId) throws KeyNotFoundException
  {
    throw new KeyNotFoundException("No rubric evaluation of " + oldEntityId);
  }

  /** No association exists, so there is nothing to delete. */
  public void deleteBaseRubricAssociationByEntityObjectId(Id entityId)
  {
  }

  public String viewEditModeRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, Double pointsPossible)
  {
    return "";
  }

  public String viewReadOnlyRubricHtml(String htmlfieldPrefix, Id courseId, boolean addRubricButton, Id userId, Double pointsPossible)
  {
    return "";
  }

  public Id persistRubricEvaluation(CoreGradedRubricRequest coreGradedRubricRequest, Float scoreTotal, Id userId)
  {
    return persistRubricEvaluation(coreGradedRubricRequest, (BigDecimal) null, userId);
  }
}
