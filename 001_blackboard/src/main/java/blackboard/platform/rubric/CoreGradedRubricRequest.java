package blackboard.platform.rubric;

import blackboard.persist.Id;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A rubric grading taken from a grading form: the rubric association that was evaluated, the level
 * chosen (and points given) for each criterion, and the feedback. When it is built to load an
 * existing grading, it carries the id of the rubric evaluation set instead.
 */
public class CoreGradedRubricRequest
{
  private Id _rubricAssociationId;
  private Id _rubricEvaluationSetId;
  private Id _entityId;
  /**
   * All three maps are keyed by criterion id and keep insertion order. Assessing a criterion again
   * replaces its level and score.
   */
  private final Map<Id, Id> _criterionLevels = new LinkedHashMap<>();
  private final Map<Id, BigDecimal> _criterionScores = new LinkedHashMap<>();
  private final Map<Id, String> _criterionFeedback = new LinkedHashMap<>();
  private String _feedback;

  public Id getRubricAssociationId()
  {
    return _rubricAssociationId;
  }

  public void setRubricAssociationId(Id rubricAssociationId)
  {
    _rubricAssociationId = rubricAssociationId;
  }

  public Id getRubricEvaluationSetId()
  {
    return _rubricEvaluationSetId;
  }

  public void setRubricEvaluationSetId(Id rubricEvaluationSetId)
  {
    _rubricEvaluationSetId = rubricEvaluationSetId;
  }

  /**
   * @return the graded object (attempt or group attempt)
   */
  public Id getEntityId()
  {
    return _entityId;
  }

  public void setEntityId(Id entityId)
  {
    _entityId = entityId;
  }

  /**
   * Records the level chosen for a criterion and the points given for it.
   */
  public void assessCriterion(Id criterionId, Id levelId, BigDecimal score, String feedback)
  {
    _criterionLevels.put(criterionId, levelId);
    _criterionScores.put(criterionId, score);
    // Null feedback leaves any earlier feedback of the criterion in place, so this map may hold
    // fewer criteria than the level map.
    if (feedback != null)
    {
      _criterionFeedback.put(criterionId, feedback);
    }
  }

  /**
   * @return criterion id to the chosen level id, in form order
   */
  public Map<Id, Id> getCriterionLevels()
  {
    // Returns the live map; changes made through it change this request.
    return _criterionLevels;
  }

  /**
   * @return criterion id to the points given
   */
  public Map<Id, BigDecimal> getCriterionScores()
  {
    return _criterionScores;
  }

  public Map<Id, String> getCriterionFeedback()
  {
    return _criterionFeedback;
  }

  /**
   * @return the sum of the points given over all criteria
   */
  public BigDecimal getTotalScore()
  {
    BigDecimal total = BigDecimal.ZERO;
    for (BigDecimal score : _criterionScores.values())
    {
      // A criterion assessed without points adds nothing. Example: scores 2.5, null and 3 total
      // 5.5.
      if (score != null)
      {
        total = total.add(score);
      }
    }
    return total;
  }

  public String getFeedback()
  {
    return _feedback;
  }

  public void setFeedback(String feedback)
  {
    _feedback = feedback;
  }

  /**
   * @return true when no criterion was assessed
   */
  public boolean isEmpty()
  {
    // Checks only the levels. Each assessCriterion call adds to both maps, so the score map is
    // empty too.
    return _criterionLevels.isEmpty();
  }
}
