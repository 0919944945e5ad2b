package blackboard.platform.intl.langpack;

import blackboard.base.ListFilter;

/**
 * The comment filter used to hide resource keys that are comment lines,
 * that is comments in their resource bundle files. The filter is intended
 * to allow ListFilter to operate on a List of BbResourceListBean objects
 * and remove from the list comment lines.
 *  
 */
public class BbResourceCommentFilter extends ListFilter
{

  private final boolean _hideComments;
  
  public BbResourceCommentFilter (boolean hide)
  {
    _hideComments = hide;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.base.ListFilter#passesFilter(java.lang.Object)
   */
  @Override
  protected boolean passesFilter (Object listElement)
  {
    // Elements are cast without a check, so the list may only hold BbResourceListBean objects.
    // With hiding off, every element passes, comments included.
    if (_hideComments && ((BbResourceListBean) listElement).isComment()) {
      return false;
    }
    return true;
  }

}
