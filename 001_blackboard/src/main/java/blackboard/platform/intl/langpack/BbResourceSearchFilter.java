package blackboard.platform.intl.langpack;

import blackboard.base.ListFilter;
import blackboard.util.StringUtil;

/**
 * The search filter class used to find resource keys where their value or text
 * contains the search string provided to the filter class. The filter is intended
 * to allow ListFilter to operate on a List of BbResourceListBean objects
 * and return a list only containing matching elements.
 *  
 */
public class BbResourceSearchFilter extends ListFilter
{

  private final String _searchString;

  public BbResourceSearchFilter(String searchString)
  {
    // Trimmed once here, so a search string of only spaces acts as empty and a null string throws
    // at construction.
    _searchString = searchString.trim();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.base.ListFilter#passesFilter(java.lang.Object)
   */
  @Override
  protected boolean passesFilter (Object listElement)
  {
    // An empty search matches every element, comment lines included.
    if (StringUtil.isEmpty(_searchString)) {
      return true;
    }
    if (((BbResourceListBean) listElement).isComment()) {
      return false;
    }
    String resourceValue = ((BbResourceListBean) listElement).getEditText();
    // Only the edit text is searched, ignoring case; key and reference text are not looked at.
    if (StringUtil.indexOfIgnoreCase(resourceValue, _searchString) > -1) {
      return true;
    }
    return false;
  }

}
