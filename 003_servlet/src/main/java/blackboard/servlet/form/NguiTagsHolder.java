package blackboard.servlet.form;

import blackboard.servlet.tags.ngui.datacollection.DataElementTag;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Per-thread state of tags that a tag builds and runs by hand (outside the page's own tag tree), so
 * the nested tags find what their page ancestors would give them: the data element they belong to.
 */
public final class NguiTagsHolder
{
  /**
   * One holder per thread. Creating a holder replaces the thread's previous one without restoring
   * it, so holders do not nest.
   */
  private static final ThreadLocal<NguiTagsHolder> INSTANCE = new ThreadLocal<NguiTagsHolder>();

  private final JspTag _owner;
  private final PageContext _pageContext;
  /**
   * The only field that changes after creation; it starts null until a data element tag is set.
   */
  private DataElementTag _currentDataElementTag;

  private NguiTagsHolder(JspTag owner, PageContext pageContext)
  {
    _owner = owner;
    _pageContext = pageContext;
  }

  /**
   * Starts a holder for the current thread.
   *
   * @param owner the tag that builds the nested tags
   * @param pageContext the page they write to
   * @return the new holder
   */
  public static NguiTagsHolder createAndSetThreadInstance(JspTag owner, PageContext pageContext)
  {
    NguiTagsHolder holder = new NguiTagsHolder(owner, pageContext);
    INSTANCE.set(holder);
    return holder;
  }

  /**
   * @return the current thread's holder, or null when none was started
   */
  public static NguiTagsHolder getThreadInstance()
  {
    return INSTANCE.get();
  }

  /**
   * Ends the current thread's holder.
   */
  public static void releaseThreadInstance()
  {
    // Call once the nested tags are done (e.g. in a finally). Container threads are reused, so a
    // holder left behind would be seen by a later request on the same thread.
    INSTANCE.remove();
  }

  public JspTag getOwner()
  {
    return _owner;
  }

  public PageContext getPageContext()
  {
    return _pageContext;
  }

  public DataElementTag getCurrentDataElementTag()
  {
    return _currentDataElementTag;
  }

  public void setCurrentDataElementTag(DataElementTag currentDataElementTag)
  {
    _currentDataElementTag = currentDataElementTag;
  }
}
