package blackboard.platform.blog;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The indexes of a blog, most recent period first, and the contributors they show.
 */
public class BlogIndexes
{
  private final List<BlogIndex> _indexes;

  public BlogIndexes(List<BlogIndex> indexes)
  {
    // The list is copied before sorting so the caller's list keeps its order. BlogIndex's natural
    // order decides the final order.
    List<BlogIndex> sorted = new ArrayList<>(indexes);
    Collections.sort(sorted);
    _indexes = Collections.unmodifiableList(sorted);
  }

  public List<BlogIndex> getIndexes()
  {
    return _indexes;
  }

  /**
   * @param includeAnonymous true to count anonymous entries under their authors too
   * @return one contributor per course user with entries, with the number of entries, sorted
   */
  public List<BlogContributor> getContributors(boolean includeAnonymous)
  {
    Map<Id, Integer> counts = new LinkedHashMap<>();
    for (BlogIndex index : _indexes)
    {
      for (BlogIndex.EntryInfo info : index.getEntryInfos())
      {
        // Anonymous entries are skipped unless asked for. Then they count under their real author.
        if (info.isAnonymous() && !includeAnonymous)
        {
          continue;
        }
        // Counts span all periods. An author with 2 entries in March and 1 in April gets 3.
        counts.merge(info.getCourseUserId(), 1, Integer::sum);
      }
    }
    List<BlogContributor> contributors = new ArrayList<>();
    for (Map.Entry<Id, Integer> e : counts.entrySet())
    {
      contributors.add(new BlogContributor(e.getKey(), e.getValue()));
    }
    // The final order is BlogContributor's natural order, not first appearance.
    Collections.sort(contributors);
    return contributors;
  }
}
