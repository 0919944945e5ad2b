package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.DelegatedGraderGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Data access for the links between a delegated grader and the course groups it grades.
 */
public class DelegatedGraderGroupDAO extends SimpleDAO<DelegatedGraderGroup>
{
  private DelegatedGraderGroupDAO()
  {
    super(DelegatedGraderGroup.class, "Grade");
  }

  public static DelegatedGraderGroupDAO get()
  {
    return new DelegatedGraderGroupDAO();
  }

  /**
   * @return the groups of the delegated grader
   */
  public Set<DelegatedGraderGroup> loadAllByGrader(Id delegatedGraderId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("delegatedGraderId", delegatedGraderId);
    return new HashSet<>(getDAOSupport().loadList(q));
  }

  /**
   * Makes the stored groups of the grader match the given ones: stored groups not given are
   * deleted, given groups not stored are added.
   */
  public void persist(Id delegatedGraderId, Collection<DelegatedGraderGroup> groups)
  {
    // Loaded once before any change, so the add loop compares against the groups stored at the
    // start, not against what the delete loop left.
    Set<DelegatedGraderGroup> current = loadAllByGrader(delegatedGraderId);
    for (DelegatedGraderGroup cur : current)
    {
      // A null collection deletes every stored group of the grader; matching relies on the equals
      // of DelegatedGraderGroup.
      if (groups == null || !groups.contains(cur))
      {
        deleteById(cur.getId());
      }
    }
    if (groups != null)
    {
      for (DelegatedGraderGroup group : groups)
      {
        // The check runs after the deletes above, so those deletes have already been issued when
        // it throws.
        if (!delegatedGraderId.equals(group.getDelegatedGraderId()))
        {
          throw new IllegalArgumentException("Attempting to save a delegated grader group for a mismatched grader");
        }
        if (!current.contains(group))
        {
          persist(group);
        }
      }
    }
  }
}
