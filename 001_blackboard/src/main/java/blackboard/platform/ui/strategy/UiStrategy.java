package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;
import blackboard.platform.security.authentication.BbSecurityException;

/**
 * How a tool's pages look and behave in one kind of course (its navigation, breadcrumbs and access
 * rule). A page tag given a strategy checks access with {@link #checkEntitled()}, then brackets the
 * page with {@link #startPage()} and {@link #endPage()}.
 */
public interface UiStrategy
{
  /**
   * @return true when the strategy applies to the course
   */
  boolean canHandle(Course course);

  /**
   * @return true when the current user may use the pages
   */
  boolean isEntitled();

  /**
   * @throws BbSecurityException when the current user may not use the pages
   */
  default void checkEntitled() throws BbSecurityException
  {
    // Implementations supply only isEntitled. The page tag calls this before startPage, so a false
    // result keeps the page from being rendered at all.
    if (!isEntitled())
    {
      throw new BbSecurityException("Not entitled to this page");
    }
  }

  /**
   * Called when a page of the strategy starts rendering, after the access check.
   */
  void startPage();

  /**
   * Called when the page has been written.
   */
  void endPage();

  /**
   * @return the internal handle of the navigation item the pages belong to, or null
   */
  String getBaseNavigationItem();

  /**
   * @return the internal handle of the parent navigation item (for breadcrumbs), or null
   */
  String getParentNavigationItem();

  /**
   * @return the breadcrumb environment ("ctrl_panel", "course"...)
   */
  String getBreadcrumbEnvironment();

  /**
   * No default is given; every strategy must answer.
   */
  boolean getBreadcrumbSuppressContentHierarchy();

  boolean getBreadcrumbSkipCrossCourseMenu();
}
