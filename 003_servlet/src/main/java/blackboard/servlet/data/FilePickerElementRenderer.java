package blackboard.servlet.data;

/**
 * The part of the file picker that the content system's plug-in renders (browsing its files). The
 * picker loads it by class name and offers the content system only when it is enabled.
 */
public interface FilePickerElementRenderer
{
  /**
   * @return true when the content system can be browsed from the picker for the current user
   */
  boolean isEnabled();
}
