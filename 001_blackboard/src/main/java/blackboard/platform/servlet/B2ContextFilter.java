/*
 * Tags each HTTP request with the plug-in it belongs to for as long as the rest of the filter
 * chain runs, then clears the tag. The plug-in is taken from the web-app context path. init builds
 * a context-path pattern from the configured database identifier. doFilter sets the current
 * plug-in before passing the request on and clears it in a finally block. Non-HTTP requests pass
 * straight through unpinned.
 */
package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.plugin.PlugInUtilEx;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter pins the plug-in context until the request has been handled.
 */
public class B2ContextFilter implements Filter
{
  /**
   * Compiled in init and set to null in destroy, so doFilter depends on init having run first.
   */
  private Pattern _pluginContextPattern;

  public void init(FilterConfig filterConfig) throws ServletException
  {
    final String identifier = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier", "");
    // Group 1 is lazy and stops at the first hyphen, and group 2 takes the rest up to the trailing
    // identifier; with identifier 'abc', '/webapps/foo-bar-abc' gives 'foo' and 'bar'.
    _pluginContextPattern = Pattern.compile("^/webapps/([^/]+?)-([^/]+)-" + identifier + "$");
  }

  public void destroy()
  {
    _pluginContextPattern = null;
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    if(res instanceof HttpServletResponse && req instanceof HttpServletRequest)
    {
      final HttpServletRequest request = (HttpServletRequest)req;
      try
      {
        pinPluginContext(request);
        chain.doFilter(req, res);
      }
      finally
      {
        // Runs even when the chain throws, so the pin never outlives the request it was set for.
        unpinPluginContext();
      }
    }
    else
    {
      chain.doFilter(req, res);
    }
  }

  private void pinPluginContext(HttpServletRequest request)
  {
    final String contextPath = request.getContextPath();
    final Matcher matcher = _pluginContextPattern.matcher(contextPath);
    if(matcher.matches())
    {
      PlugInUtilEx.setCurrentPlugIn(matcher.group(1), matcher.group(2));
    }
    else
    {
      // Context paths not of the form /webapps/a-b-identifier, such as '/webapps/login', are
      // passed whole.
      PlugInUtilEx.setCurrentPlugIn(contextPath);
    }
  }

  private void unpinPluginContext()
  {
    PlugInUtilEx.clearCurrentPlugIn();
  }
}
