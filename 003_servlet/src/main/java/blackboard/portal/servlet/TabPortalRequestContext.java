package blackboard.portal.servlet;

/**
 * What a portal request names through its URL: the query parameters that say which tab, tab group,
 * course or group a portal page is shown for.
 */
public final class TabPortalRequestContext
{
  /** The query parameters of portal URLs. */
  public enum PortalUrlQueryKey
  {
    /** The portal tab. */
    tabId,
    /** The placement of a tab in a tab group. */
    tab_tab_group_id,
    /** The tab group. */
    tab_group,
    /** The course. */
    course_id,
    /** The tab a course or organization page was opened from. */
    cmp_tab_id,
    /** The course group. */
    group_id
  }

  /**
   * Not instantiated. The class only scopes PortalUrlQueryKey, whose constant names follow the URL
   * parameter spelling rather than Java constant style.
   */
  private TabPortalRequestContext()
  {
  }
}
