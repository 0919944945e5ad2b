package blackboard.platform.rubric;

import blackboard.persist.Id;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rubrics chosen on an item's edit form: for each rubric, whether it is used for grading and
 * whether students may see it. A rubric missing from the request is unassociated when persisted.
 */
public class CoreRubricAssociationRequest
{
  /**
   * How one rubric is associated with the item.
   */
  public static class Association
  {
    /**
     * The fields are final; to change a flag, build a new association.
     */
    private final Id _rubricId;
    private final boolean _usedForGrading;
    private final boolean _visibleToStudents;

    public Association(Id rubricId, boolean usedForGrading, boolean visibleToStudents)
    {
      _rubricId = rubricId;
      _usedForGrading = usedForGrading;
      _visibleToStudents = visibleToStudents;
    }

    public Id getRubricId()
    {
      return _rubricId;
    }

    public boolean isUsedForGrading()
    {
      return _usedForGrading;
    }

    public boolean isVisibleToStudents()
    {
      return _visibleToStudents;
    }
  }

  private final Map<Id, Association> _associations = new LinkedHashMap<>();

  public void addAssociation(Association association)
  {
    // Keyed by rubric id. Adding a rubric again replaces its association but keeps the rubric's
    // first position.
    _associations.put(association.getRubricId(), association);
  }

  /**
   * @return rubric id to its association, in form order
   */
  public Map<Id, Association> getAssociations()
  {
    return _associations;
  }

  public boolean isEmpty()
  {
    return _associations.isEmpty();
  }
}
