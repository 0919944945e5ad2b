package blackboard.platform.contentsystem.manager;

/**
 * Common ground of the content system's document managers. The content system is an outside
 * system; its operations are declared by the managers as callers need them.
 */
public interface IDocumentManager
{
  /**
   * What happens when a file is written where one of the same name exists.
   */
  enum DuplicateFileHandling
  {
    /** The new file gets a new name. */
    Rename,
    /** The new file replaces the existing one. */
    Replace;

    /**
     * Handling used when the caller gives none.
     */
    public static final DuplicateFileHandling DEFAULT_DUPLICATE_HANDLING = Rename;
  }
}
