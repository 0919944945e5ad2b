package blackboard.platform.install;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Extension hook invoked when a clone is reset.
 */
public interface CloneResetHandler
{
  public static final String EXTENSION_POINT = "blackboard.platform.cloneResetHandler";

  /**
   * Registered handlers are looked up through this extension point; every handler registered under
   * it is returned, not just one.
   */
  public static final IMultiFactory<CloneResetHandler> Factory = ExtensionIFactory.getMultiFactory(
      CloneResetHandler.class, EXTENSION_POINT, true);

  /**
   * Invoked during the reset process.
   */
  void onReset() throws Exception;
}
