package blackboard.servlet.data;

import java.util.List;

/**
 * The entries of a caret list that are listed together (one column).
 */
public class CaretGroup
{
  private final String _group;
  private final List<CaretBean> _caretList;

  public CaretGroup(String group, List<CaretBean> caretList)
  {
    _group = group;
    // The list is kept as given, not copied, so the caller and this group share it.
    _caretList = caretList;
  }

  /**
   * @return the group's name
   */
  public String getGroup()
  {
    return _group;
  }

  /**
   * @return the group's entries; the list is live
   */
  public List<CaretBean> getCaretList()
  {
    return _caretList;
  }
}
