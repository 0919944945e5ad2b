package blackboard.platform.goal;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;
import java.util.List;

/**
 * Extension (point blackboard.platform.alignmentManagerExtension) that stores the goals an item is
 * aligned to. Optional: without a bound implementation the factory gives null and alignments are
 * not saved.
 */
public interface AlignmentManagerExtension
{
  /**
   * Implementations register under this id, and Factory looks them up by it.
   */
  String EXTENSION_POINT = "blackboard.platform.alignmentManagerExtension";

  /**
   * Replaces the goals the item is aligned to.
   * @throws KeyNotFoundException when the item or a goal does not exist
   */
  void saveGoalAlignments( Id itemId, List<? extends GoalAlignmentData> goals ) throws KeyNotFoundException;

  /** Hands out the bound extension. */
  final class Factory
  {
    private Factory()
    {
    }

    /** @return the first bound extension, or null when none is bound */
    public static AlignmentManagerExtension getInstance()
    {
      Collection<AlignmentManagerExtension> all = ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
      // Callers must handle null, which means nothing is bound. When several are bound, only the
      // first the registry returns is used.
      return all.isEmpty() ? null : all.iterator().next();
    }
  }
}
