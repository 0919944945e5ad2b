package blackboard.servlet.renderinghook;

/**
 * The places of a page where plug-ins can add markup through a {@link RenderingHook}.
 */
public enum RenderingHookKey
{
  /** Above the content of every course (learning system) page. */
  LearningSystemPage("tag.learningSystemPage.start"),
  /** Among the controls of a course's breadcrumb bar. */
  CourseBreadcrumbControl("tag.courseBreadcrumb.controls");

  /**
   * Plug-ins return these strings from RenderingHook.getKey. Changing one stops existing hooks
   * from matching this place.
   */
  private final String _key;

  RenderingHookKey(String key)
  {
    _key = key;
  }

  /**
   * @return the key a rendering hook answers from {@link RenderingHook#getKey()}
   */
  public String getKey()
  {
    return _key;
  }
}
