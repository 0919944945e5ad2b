package blackboard.platform.math;

import com.wiris.editor.services.EditorServices;

/**
 * Returns the WIRIS editor service, which evaluates the formulas of calculated grade columns. The
 * service is an outside system; in this build it comes from the stand-in in the stubs module.
 */
public class WirisEditorServiceFactory
{
  /**
   * Static access only; the class is never instantiated.
   */
  private WirisEditorServiceFactory()
  {
  }

  /**
   * @return the editor service
   */
  public static EditorServices getInstance()
  {
    // Each call asks EditorServices for its instance; this class keeps no reference to it.
    return EditorServices.getInstance();
  }
}
