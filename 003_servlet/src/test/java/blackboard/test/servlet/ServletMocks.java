/*
 * Builds servlet API objects for tests from java.lang.reflect.Proxy. Request, Response and Context
 * each serve as the InvocationHandler behind an interface proxy, choosing an answer by the called
 * method's name alone. Chain implements FilterChain directly. A test fills the fields, calls
 * proxy() and passes the proxy to the code under test, then reads the same fields afterwards,
 * because the proxy holds no state of its own. A Request reaches its Context through
 * getServletContext, and filters added through that context's addFilter are recorded in its
 * filters list.
 */
package blackboard.test.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Small stand-ins for the servlet API in tests: a request, a response, a filter chain and a servlet
 * context, each holding its state in public fields. They answer the calls that the platform's
 * filters and helpers make; any other call fails, so a test never runs on an invented answer.
 */
public final class ServletMocks
{
  private ServletMocks()
  {
  }

  /**
   * Returns Object so each switch can write return unsupported(m) as a branch value, but it always
   * throws. The message names the interface that declares the method, so an inherited method such
   * as getInputStream is reported under ServletRequest rather than HttpServletRequest.
   */
  private static Object unsupported( Method m )
  {
    throw new UnsupportedOperationException( "mock does not answer " + m.getDeclaringClass().getSimpleName() + "."
                                             + m.getName() );
  }

  /** An HTTP request. */
  public static class Request implements InvocationHandler
  {
    public String method = "GET";
    public String scheme = "http";
    public String serverName = "localhost";
    public int serverPort = 80;
    public String contextPath = "";
    public String requestURI = "/";
    /**
     * Stays null unless a test sets it, and getQueryString then returns null. getRequestURL never
     * includes it.
     */
    public String queryString;
    public String remoteAddr = "127.0.0.1";
    public String characterEncoding;
    public boolean secure;
    /**
     * LinkedHashMap keeps names in the order param() added them, and getParameterNames and
     * getParameterMap enumerate in that order. Adding a name again replaces its earlier values
     * instead of appending to them.
     */
    public final Map<String, String[]> params = new LinkedHashMap<>();
    /**
     * Case-insensitive keys, so getHeader("content-type") finds a header stored as "Content-Type".
     * Each name holds one value, and a second header() call with the same name replaces it.
     */
    public final Map<String, String> headers = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    public final Map<String, Object> attributes = new HashMap<>();
    public final List<Cookie> cookies = new ArrayList<>();
    public Context servletContext = new Context();

    /**
     * The URI should begin with contextPath, because getServletPath removes contextPath.length()
     * characters from its front.
     */
    public Request( String method, String requestURI )
    {
      this.method = method;
      this.requestURI = requestURI;
    }

    /**
     * Stores the varargs array itself and returns this for chaining. With no values it stores an
     * empty array: getParameter then gives null, while getParameterValues gives the empty array.
     */
    public Request param( String name, String... values )
    {
      params.put( name, values );
      return this;
    }

    public Request header( String name, String value )
    {
      headers.put( name, value );
      return this;
    }

    /**
     * Each call creates a new proxy backed by this same handler. Two such proxies therefore share
     * all state, but they are not equal, because equals compares proxy identity.
     */
    public HttpServletRequest proxy()
    {
      return (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
                                                          new Class<?>[] { HttpServletRequest.class }, this );
    }

    @Override
    public Object invoke( Object proxy, Method m, Object[] a )
    {
      // Overloads share a case because only the name is matched. Arguments are read from a by
      // position and cast, and their count is not checked.
      switch ( m.getName() )
      {
        case "getMethod": return method;
        case "getScheme": return scheme;
        case "getServerName": return serverName;
        case "getServerPort": return serverPort;
        case "getContextPath": return contextPath;
        case "getRequestURI": return requestURI;
        // Example: contextPath "/app" and requestURI "/app/x.jsp" give "/x.jsp". With the default
        // empty contextPath the whole URI is returned. getPathInfo is always null, so the whole
        // path is the servlet path.
        case "getServletPath": return requestURI.substring( contextPath.length() );
        case "getPathInfo": return null;
        case "getQueryString": return queryString;
        case "getRequestURL":
          return new StringBuffer( scheme + "://" + serverName + ( serverPort == 80 || serverPort == 443 ? "" : ":" + serverPort )
                                   + requestURI );
        case "getRemoteAddr": return remoteAddr;
        case "isSecure": return secure;
        case "getCharacterEncoding": return characterEncoding;
        case "setCharacterEncoding": characterEncoding = (String) a[ 0 ]; return null;
        case "getParameter":
        {
          String[] v = params.get( (String) a[ 0 ] );
          // Only the first value is returned, and a name stored with an empty array counts as
          // absent.
          return v == null || v.length == 0 ? null : v[ 0 ];
        }
        case "getParameterValues": return params.get( (String) a[ 0 ] );
        case "getParameterNames": return Collections.enumeration( params.keySet() );
        // An unmodifiable view, not a copy, so later param() calls show through it.
        case "getParameterMap": return Collections.unmodifiableMap( params );
        case "getHeader": return headers.get( (String) a[ 0 ] );
        case "getHeaders":
          // Returns an enumeration with at most one element, because the map keeps one value per
          // name.
          return Collections.enumeration( headers.containsKey( (String) a[ 0 ] )
              ? Collections.singletonList( headers.get( (String) a[ 0 ] ) ) : Collections.<String> emptyList() );
        case "getHeaderNames": return Collections.enumeration( headers.keySet() );
        case "getAttribute": return attributes.get( (String) a[ 0 ] );
        case "setAttribute": attributes.put( (String) a[ 0 ], a[ 1 ] ); return null;
        case "removeAttribute": attributes.remove( (String) a[ 0 ] ); return null;
        // Copies the keys first, so code that removes attributes while walking the names does not
        // run into the HashMap's fail-fast iterator.
        case "getAttributeNames": return Collections.enumeration( new ArrayList<>( attributes.keySet() ) );
        // Returns null, not an empty array, when no cookies were added, which is what the servlet
        // API returns for a request without cookies.
        case "getCookies": return cookies.isEmpty() ? null : cookies.toArray( new Cookie[ 0 ] );
        // Null for both overloads, including getSession(true), so code that tries to create a
        // session receives null.
        case "getSession": return null;
        case "getRequestedSessionId": return null;
        case "isRequestedSessionIdFromURL":
        case "isRequestedSessionIdFromCookie":
        case "isRequestedSessionIdValid": return false;
        case "getProtocol": return "HTTP/1.1";
        // No name lookup happens here; the host is the address itself.
        case "getRemoteHost": return remoteAddr;
        case "getLocale": return java.util.Locale.US;
        case "getLocales": return Collections.enumeration( Collections.singletonList( java.util.Locale.US ) );
        // Read from the header map, so a header() call with "content-type" in any letter case sets
        // it.
        case "getContentType": return headers.get( "Content-Type" );
        case "getDispatcherType": return javax.servlet.DispatcherType.REQUEST;
        // Each call creates a new proxy over the same Context, so attributes set through one proxy
        // appear through all of them.
        case "getServletContext": return servletContext.proxy();
        // Proxy routes hashCode, equals and toString through invoke as well; without these cases
        // they would throw, and a proxy could not be kept in a set or map.
        case "hashCode": return System.identityHashCode( proxy );
        case "equals": return proxy == a[ 0 ];
        case "toString": return "MockRequest " + method + " " + requestURI;
        default: return unsupported( m );
      }
    }
  }

  /** An HTTP response that records status, headers, error and body. */
  public static class Response implements InvocationHandler
  {
    public int status = HttpServletResponse.SC_OK;
    public String errorMessage;
    public boolean errorSent;
    public String redirect;
    public String contentType;
    /**
     * -1 means setContentLength was never called.
     */
    public int contentLength = -1;
    /**
     * setHeader replaces a value, while addHeader joins values with ", ". For example,
     * addHeader("Vary","A") followed by addHeader("vary","B") gives "A, B", kept under the first
     * spelling of the name.
     */
    public final Map<String, String> headers = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    public final List<Cookie> cookies = new ArrayList<>();
    /**
     * PrintWriter built on a Writer adds no buffer of its own, so body.toString() shows printed
     * text straight away without a flush.
     */
    public final StringWriter body = new StringWriter();
    private final PrintWriter _writer = new PrintWriter( body );

    public HttpServletResponse proxy()
    {
      return (HttpServletResponse) Proxy.newProxyInstance( getClass().getClassLoader(),
                                                           new Class<?>[] { HttpServletResponse.class }, this );
    }

    @Override
    public Object invoke( Object proxy, Method m, Object[] a )
    {
      switch ( m.getName() )
      {
        // The boxed int argument is unboxed, and no status value is rejected.
        case "setStatus": status = (Integer) a[ 0 ]; return null;
        case "getStatus": return status;
        case "sendError":
          status = (Integer) a[ 0 ];
          // a.length tells sendError(int) apart from sendError(int, String). The one-argument form
          // leaves errorMessage null.
          errorMessage = a.length > 1 ? (String) a[ 1 ] : null;
          errorSent = true;
          return null;
        // Sets status 302 and keeps the location exactly as given; no Location header is added to
        // headers.
        case "sendRedirect": status = HttpServletResponse.SC_FOUND; redirect = (String) a[ 0 ]; return null;
        case "setHeader": headers.put( (String) a[ 0 ], (String) a[ 1 ] ); return null;
        case "addHeader": headers.merge( (String) a[ 0 ], (String) a[ 1 ], ( x, y ) -> x + ", " + y ); return null;
        // Both integer and date headers are stored as decimal text; a date header is its
        // millisecond value.
        case "setIntHeader": headers.put( (String) a[ 0 ], String.valueOf( a[ 1 ] ) ); return null;
        case "setDateHeader": headers.put( (String) a[ 0 ], String.valueOf( a[ 1 ] ) ); return null;
        case "getHeader": return headers.get( (String) a[ 0 ] );
        case "containsHeader": return headers.containsKey( (String) a[ 0 ] );
        case "addCookie": cookies.add( (Cookie) a[ 0 ] ); return null;
        case "setContentType": contentType = (String) a[ 0 ]; return null;
        case "getContentType": return contentType;
        case "setContentLength": contentLength = (Integer) a[ 0 ]; return null;
        // The encoding argument is ignored, and getCharacterEncoding always reports UTF-8.
        case "setCharacterEncoding": return null;
        case "getCharacterEncoding": return "UTF-8";
        case "getWriter": return _writer;
        // The response counts as committed only after sendError or sendRedirect; printing to body
        // or setting the status does not commit it.
        case "isCommitted": return errorSent || redirect != null;
        case "encodeURL":
        // URLs come back unchanged, with no session id added.
        case "encodeRedirectURL": return a[ 0 ];
        case "hashCode": return System.identityHashCode( proxy );
        case "equals": return proxy == a[ 0 ];
        case "toString": return "MockResponse " + status;
        default: return unsupported( m );
      }
    }
  }

  /** A filter chain that records whether and with what the request went on. */
  public static class Chain implements FilterChain
  {
    /**
     * Counts doFilter calls; 0 after a filter has run means the filter did not pass the request
     * on.
     */
    public int calls;
    public ServletRequest request;
    public ServletResponse response;

    @Override
    public void doFilter( ServletRequest request, ServletResponse response )
    {
      // Keeps the last request and response passed along, so a test can check whether a filter
      // substituted a wrapper.
      calls++;
      this.request = request;
      this.response = response;
    }
  }

  /** A servlet context that records the filters registered on it, in order. */
  public static class Context implements InvocationHandler
  {
    /** One registered filter: its name, class and URL patterns. */
    public static class Registration
    {
      public final String name;
      public final Class<?> filterClass;
      public final List<String> patterns = new ArrayList<>();

      Registration( String name, Class<?> filterClass )
      {
        this.name = name;
        this.filterClass = filterClass;
      }
    }

    public String contextPath = "";
    /** Other applications of the container, by context path (getContext). */
    public final Map<String, ServletContext> others = new HashMap<>();
    public final Map<String, String> initParams = new HashMap<>();
    public final Map<String, Object> attributes = new HashMap<>();
    /**
     * Entries are added in the order of addFilter calls, and a repeated name adds a second entry.
     */
    public final List<Registration> filters = new ArrayList<>();
    /**
     * Both log overloads record only String.valueOf of the first argument, so a Throwable passed
     * to log is dropped.
     */
    public final List<String> log = new ArrayList<>();

    public ServletContext proxy()
    {
      return (ServletContext) Proxy.newProxyInstance( getClass().getClassLoader(),
                                                      new Class<?>[] { ServletContext.class }, this );
    }

    /** @return the names of the registered filters, in registration order */
    public List<String> filterNames()
    {
      // Builds a new list, so changing the result does not touch filters.
      List<String> names = new ArrayList<>();
      filters.forEach( r -> names.add( r.name ) );
      return names;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public Object invoke( Object proxy, Method m, Object[] a )
    {
      switch ( m.getName() )
      {
        case "getContextPath": return contextPath;
        case "getInitParameter": return initParams.get( (String) a[ 0 ] );
        case "getAttribute": return attributes.get( (String) a[ 0 ] );
        case "setAttribute": attributes.put( (String) a[ 0 ], a[ 1 ] ); return null;
        case "removeAttribute": attributes.remove( (String) a[ 0 ] ); return null;
        case "log": log.add( String.valueOf( a[ 0 ] ) ); return null;
        // Null for any path not put into others beforehand.
        case "getContext": return others.get( (String) a[ 0 ] );
        case "addFilter":
        {
          // Of the addFilter overloads, only the one taking a Class is answered. The String
          // class-name and Filter-instance forms throw before anything is recorded.
          if ( !( a[ 1 ] instanceof Class ) )
          {
            return unsupported( m );
          }
          Registration r = new Registration( (String) a[ 0 ], (Class<? extends Filter>) a[ 1 ] );
          filters.add( r );
          // The returned registration answers only addMappingForUrlPatterns and getName; every
          // other call on it, setInitParameter for example, throws.
          return Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { FilterRegistration.Dynamic.class },
                                         ( p, fm, fa ) -> {
                                           if ( fm.getName().equals( "addMappingForUrlPatterns" ) )
                                           {
                                             // fa[2] holds the URL-pattern varargs, while the
                                             // dispatcher types in fa[0] and the match-after flag
                                             // in fa[1] are ignored. Repeated calls keep adding
                                             // patterns to the same list.
                                             for ( String pattern : (String[]) fa[ 2 ] )
                                             {
                                               r.patterns.add( pattern );
                                             }
                                             return null;
                                           }
                                           if ( fm.getName().equals( "getName" ) )
                                           {
                                             return r.name;
                                           }
                                           return unsupported( fm );
                                         } );
        }
        case "hashCode": return System.identityHashCode( proxy );
        case "equals": return proxy == a[ 0 ];
        case "toString": return "MockServletContext " + contextPath;
        default: return unsupported( m );
      }
    }
  }
}
