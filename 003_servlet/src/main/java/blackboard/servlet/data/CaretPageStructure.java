package blackboard.servlet.data;

/**
 * A heading of a caret list given by the page: a navigation item (whose label, link and children are
 * loaded) or a plain label and description, with the navigation items listed under it.
 */
public class CaretPageStructure
{
  private final String _navItem;
  private final String _label;
  private final String _description;
  private final String[] _childNavItems;

  /**
   * @param navItem the internal handle of the heading's navigation item
   * @param childNavItems handles of the navigation items listed under it
   */
  public CaretPageStructure(String navItem, String[] childNavItems)
  {
    this(navItem, null, null, childNavItems);
  }

  /**
   * @param label the heading's label, used when there is no navigation item
   * @param description the heading's description
   * @param childNavItems handles of the navigation items listed under it
   */
  public CaretPageStructure(String label, String description, String[] childNavItems)
  {
    this(null, label, description, childNavItems);
  }

  /**
   * The public constructors set either navItem or label and description; the fields not given stay
   * null.
   */
  private CaretPageStructure(String navItem, String label, String description, String[] childNavItems)
  {
    _navItem = navItem;
    _label = label;
    _description = description;
    // A null list becomes an empty array. Cloning keeps later changes to the caller's array out.
    _childNavItems = childNavItems == null ? new String[0] : childNavItems.clone();
  }

  public String getNavItem()
  {
    return _navItem;
  }

  public String getLabel()
  {
    return _label;
  }

  public String getDescription()
  {
    return _description;
  }

  public String[] getChildNavItems()
  {
    // Returns a copy, so callers cannot change the stored handles.
    return _childNavItems.clone();
  }
}
