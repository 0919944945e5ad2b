package blackboard.platform.itemanalysis;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

import java.util.Iterator;

/**
 * Hands out the item analysis service that a plug-in binds to {@link #EXTENSION_POINT}; without one,
 * a service that reports item analysis as not available.
 */
public final class ItemAnalysisServiceFactory
{
  /** Id of the extension point. */
  public static final String EXTENSION_POINT = "blackboard.platform.itemAnalysisService";

  private static final IMultiFactory<ItemAnalysisService> FACTORY =
      ExtensionIFactory.getMultiFactory(ItemAnalysisService.class, EXTENSION_POINT, true);

  private ItemAnalysisServiceFactory()
  {
  }

  public static ItemAnalysisService getInstance()
  {
    // Instances are looked up on every call. When several plug-ins bind, only the first is used.
    Iterator<ItemAnalysisService> it = FACTORY.getInstances().iterator();
    // This never returns null, so callers can ask isAvailable directly.
    return it.hasNext() ? it.next() : NotInstalled.INSTANCE;
  }

  /** The service when no plug-in provides item analysis. */
  private enum NotInstalled implements ItemAnalysisService
  {
    /**
     * This single constant stands for the absent plug-in.
     */
    INSTANCE;

    @Override
    public boolean isAvailable()
    {
      return false;
    }

    @Override
    public Object getContextMenuItem()
    {
      return null;
    }
  }
}
