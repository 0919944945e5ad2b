package blackboard.platform.course.recycle;

import blackboard.persist.Id;

import java.util.List;

/**
 * Clears chosen parts of one course ("recycling" it for a new term): the components to clear are
 * added, then {@link #execute()} clears them in the order added.
 */
public interface Recycler
{
  /**
   * A part of a course that the recycler can clear.
   */
  enum Component
  {
    /** Chosen content items (their ids are given with the component). */
    CONTENT( "recycle.component.content" ),
    /** All assessments of the course, with their files. */
    ASSESSMENT( "recycle.component.assessment" );

    /**
     * Only the key is stored; the display text is looked up elsewhere.
     */
    private final String _bundleKey;

    Component( String bundleKey )
    {
      _bundleKey = bundleKey;
    }

    /**
     * @return the component's name, as listed in a task's status
     */
    public String getName()
    {
      // The constant's own name, not its display name, so renaming a constant changes the status
      // text.
      return name();
    }

    /**
     * @return the key of the component's display name in the "course" bundle
     */
    public String getBundleKey()
    {
      return _bundleKey;
    }
  }

  /**
   * Adds a component that covers the whole course.
   */
  void addComponent( Component component );

  /**
   * Adds a component limited to the given items (content ids for {@link Component#CONTENT}).
   */
  void addComponent( Component component, List<Id> itemIds );

  /**
   * Clears the added components. A component that fails does not stop the others.
   *
   * @return the errors, one per failed component or item; empty when all went well
   */
  List<RecycleError> execute();
}
