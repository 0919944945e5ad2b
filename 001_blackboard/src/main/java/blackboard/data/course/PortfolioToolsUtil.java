package blackboard.data.course;

import blackboard.platform.contentsystem.service.ContentSystemSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the course tools that depend on the portfolio tool of the content system: they can be
 * used only while the portfolio tool is available.
 */
public final class PortfolioToolsUtil
{
  /**
   * Application handles of the course tools that work with portfolios.
   */
  public static final Set<String> PORTFOLIO_DEPENDENT_TOOLS =
      Collections.unmodifiableSet( new HashSet<String>( Arrays.asList( "portfolio", "portfolios", "eportfolio" ) ) );

  private PortfolioToolsUtil()
  {
  }

  /**
   * Returns whether the application is one of the tools that depend on the portfolio tool.
   */
  public static boolean isPortolioDependentCourseTools( String application )
  {
    // Null is never a dependent tool. Matching is exact and case-sensitive, so "Portfolio" does
    // not count.
    return application != null && PORTFOLIO_DEPENDENT_TOOLS.contains( application );
  }

  /**
   * Returns whether the application depends on the portfolio tool while that tool is not
   * available.
   */
  public static boolean isPortfolioToolAndPortfolioIsDisabled( String application )
  {
    // The portfolio setting is read only for dependent tools. Any other application gives false
    // without reading it.
    return isPortolioDependentCourseTools( application ) && !ContentSystemSettings.Tool.Portfolio.isAvailable();
  }
}
