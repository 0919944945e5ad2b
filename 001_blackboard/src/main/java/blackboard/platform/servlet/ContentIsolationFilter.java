/*
 * Filter that keeps course group or discussion content and WebDAV paths on a separate file-server
 * host. A verify call from the isolation admin page is answered at once with the stored
 * verification key as JSONP. When a file-server host name is configured, content URIs that arrive
 * on the main host are redirected to the file server with one-time session hash parameters. Other
 * URIs that arrive on the file server get a 403. init must run before doFilter, since it compiles
 * the shared static pattern.
 */
package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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

public class ContentIsolationFilter implements Filter
{
  /**
   * The URI must match as a whole. For example, a course path ending in "/db/12_3/page.html"
   * matches, and so does any path under "/bbcswebdav/".
   */
  private static String regex = "/courses/[0-9_]+/[^/]+/(db|groups)/[0-9_]+/.*|/bbcswebdav/.*";
  private static Pattern _urlPattern;
  
  /* (non-Javadoc)
   * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
   */
  public void init(FilterConfig filterConfig) throws ServletException
  {
    _urlPattern = Pattern.compile(regex);
  }

  /* (non-Javadoc)
   * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
   */
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    if ((res instanceof HttpServletResponse) && (req instanceof HttpServletRequest))
    {
      HttpServletRequest request = (HttpServletRequest)req;
      HttpServletResponse response = (HttpServletResponse)res;
      
      String serverName = request.getServerName();
     
      // Answer the verify request of the content isolation admin page with the stored key
      if (request.getRequestURI().equalsIgnoreCase("/webapps/blackboard/execute/security/isolation/editIsolation") && 
             RequestUtil.getStringParameter(request, "cmd", "").equalsIgnoreCase("verify") && 
             StringUtil.notEmpty(RequestUtil.getStringParameter(request, "host", "")))
      {
        String hashId = SystemRegistryUtil.getString("isolation_verification_key", "");
        String submitStr = RequestUtil.getStringParameter(request, "submit");
        // A missing value or any value other than "true" (ignoring case) becomes "false". A
        // matching value is passed through as given.
        if (!"true".equalsIgnoreCase(submitStr)) submitStr = "false";
        
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("hash_id", hashId);
        resultMap.put("submit", submitStr);
        
        RequestUtil.writeJSONPResponse(resultMap, response, "editIsolation.jsonpCallback");
        // Returning here skips the rest of the chain, so only the JSONP body reaches the client.
        return;
      }
      
      String fileServerHostName = RequestContextUtil.get().loadFileServerHostName();
      if (StringUtil.notEmpty(fileServerHostName))
      {
        boolean isFileServer = (RequestContextUtil.get().isFileServerRequest(request));
        // Compares the URI against the pattern compiled in init.
        boolean isRequestHandledByAlternateFileserver = isAlternateFileServerRequest(request);
        
        // A content URI on the main host is redirected, and a non-content URI on the file host is
        // refused. When both checks agree, the request continues down the chain.
        if (!isFileServer && isRequestHandledByAlternateFileserver)
        { 
          doFileServerRedirect(request, response, serverName, fileServerHostName);
          return;
        }
        else if (isFileServer && !isRequestHandledByAlternateFileserver)
        {
          // the file server host only serves isolated content
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
      }
      
      // nothing to do here... pass to next filter in chain...
      chain.doFilter(req, res);
    }
    else
    {
      // Non-HTTP requests are passed on without any isolation checks.
      chain.doFilter(req, res);
    }
  }

  /* (non-Javadoc)
   * @see javax.servlet.Filter#destroy()
   */
  public void destroy()
  {
  }

  @VisibleForTesting
  protected static boolean isAlternateFileServerRequest(HttpServletRequest request)
  {
    Matcher matcher = _urlPattern.matcher(request.getRequestURI());
    return matcher.matches();
  }
  
  private void doFileServerRedirect(HttpServletRequest request, HttpServletResponse response, String serverName, String fileHostName) throws IOException
  {
    BbSessionManagerServiceEx mgr = BbSessionManagerServiceExFactory.getInstance();
    BbSession session = mgr.getSession(request);
    String hashParam;
    if (session != null && session instanceof BbSessionImpl)
    {
      BbSessionImpl sessionImpl = (BbSessionImpl)session;
      Date date = new Date();
      String hash = mgr.generateSessionHash();
      // Registers the new hash against this session together with the formatted current time.
      mgr.storeKey(hash, DateFormat.getInstance().format(date), sessionImpl);
      // The redirect carries the new hash and the session's file one-time id, letting the file
      // host relate the request to this session.
      hashParam = "one_hash=" + hash + "&f_hash=" + sessionImpl.getBbFileOneTimeSessionIdMd5();
    }
    else
    {
      // Without a matching session, the redirect keeps only the original query string.
      hashParam = "";
    }
    
    // Only the first occurrence of the server name is replaced, so the scheme, port and path stay
    // unchanged.
    String redirectURL = request.getRequestURL().toString().replaceFirst(serverName, fileHostName);
    // The original query is appended before the hash parameters, so both survive in the redirect.
    redirectURL = UrlUtil.appendQueryParamStringToUrl(redirectURL, request.getQueryString());
    if (StringUtil.notEmpty(hashParam))
      redirectURL = UrlUtil.appendQueryParamStringToUrl(redirectURL, hashParam);
    
    response.sendRedirect(redirectURL);
  }
}
