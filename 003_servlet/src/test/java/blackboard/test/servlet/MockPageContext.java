/*
 * Stands in for a JSP page context in tag tests. Page scope is a map inside the object, request
 * scope goes to the wrapped request, and setAttribute puts session and application attributes into
 * the page map too. Output goes to a Body, a BodyContent that buffers text in a StringWriter, and
 * getOutput returns that text. The same Body type also serves as tag body content through
 * bodyContent. Methods for dispatch, page errors, lifecycle and expression evaluation throw
 * UnsupportedOperationException naming the method.
 */
package blackboard.test.servlet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A JSP page context for tag tests: page-scope attributes, request-scope attributes through the
 * request, and an out writer whose text a test reads with {@link #getOutput()}. Any other call
 * fails.
 */
public class MockPageContext extends PageContext
{
  /**
   * The request backs request scope, the servlet context and the session, so those calls need it
   * to be non-null.
   */
  private final HttpServletRequest _request;
  /**
   * Only returned by getResponse; it may be null, as in tests that read only the out writer.
   */
  private final ServletResponse _response;
  /**
   * Null values are removed and never stored, so a name present here always maps to a non-null
   * value.
   */
  private final Map<String, Object> _page = new HashMap<>();
  /**
   * The out writer has no enclosing writer; all printed text stays in its buffer until getOutput
   * reads it.
   */
  private final Body _out = new Body( null );

  public MockPageContext( HttpServletRequest request, ServletResponse response )
  {
    _request = request;
    _response = response;
  }

  /** @return what was written to the page's out writer */
  public String getOutput()
  {
    return _out.getString();
  }

  /** @return a body content holding the text, as the container hands it to a body tag */
  public static BodyContent bodyContent( String text )
  {
    // The text is printed into a fresh Body, so getString later returns it unchanged, for example
    // "calendar.init();".
    Body body = new Body( null );
    body.print( text );
    return body;
  }

  /** A body content (and JspWriter) that buffers its text. */
  public static class Body extends BodyContent
  {
    /**
     * Every write and print lands here, and getString, getReader and writeOut all read from it.
     */
    private final StringWriter _buffer = new StringWriter();

    public Body( JspWriter enclosing )
    {
      super( enclosing );
    }

    @Override
    public Reader getReader()
    {
      // Each call returns a new reader over the current text, so the body can be read more than
      // once.
      return new java.io.StringReader( getString() );
    }

    @Override
    public String getString()
    {
      return _buffer.toString();
    }

    @Override
    public void writeOut( Writer out ) throws IOException
    {
      out.write( getString() );
    }

    @Override
    public void write( char[] cbuf, int off, int len )
    {
      // Handles the char-array write path; the print methods write to the buffer directly and do
      // not pass through here.
      _buffer.write( cbuf, off, len );
    }

    @Override public void newLine() { _buffer.write( '\n' ); }
    @Override public void print( boolean b ) { _buffer.write( String.valueOf( b ) ); }
    @Override public void print( char c ) { _buffer.write( c ); }
    @Override public void print( int i ) { _buffer.write( String.valueOf( i ) ); }
    @Override public void print( long l ) { _buffer.write( String.valueOf( l ) ); }
    @Override public void print( float f ) { _buffer.write( String.valueOf( f ) ); }
    @Override public void print( double d ) { _buffer.write( String.valueOf( d ) ); }
    @Override public void print( char[] s ) { _buffer.write( s, 0, s.length ); }
    /**
     * String.valueOf turns a null String or object into the text "null" instead of throwing.
     */
    @Override public void print( String s ) { _buffer.write( String.valueOf( s ) ); }
    @Override public void print( Object obj ) { _buffer.write( String.valueOf( obj ) ); }
    @Override public void println() { newLine(); }
    @Override public void println( boolean x ) { print( x ); newLine(); }
    @Override public void println( char x ) { print( x ); newLine(); }
    @Override public void println( int x ) { print( x ); newLine(); }
    @Override public void println( long x ) { print( x ); newLine(); }
    @Override public void println( float x ) { print( x ); newLine(); }
    @Override public void println( double x ) { print( x ); newLine(); }
    @Override public void println( char[] x ) { print( x ); newLine(); }
    @Override public void println( String x ) { print( x ); newLine(); }
    @Override public void println( Object x ) { print( x ); newLine(); }
    /**
     * Empties the buffer in place by setting the backing StringBuffer's length to zero.
     */
    @Override public void clear() { _buffer.getBuffer().setLength( 0 ); }
    @Override public void clearBuffer() { clear(); }
    /**
     * There is nothing to flush or close because the text stays in memory, and writes after close
     * still land in the buffer.
     */
    @Override public void flush() { }
    @Override public void close() { }
    /**
     * Reports unlimited remaining space because the buffer grows on demand.
     */
    @Override public int getRemaining() { return Integer.MAX_VALUE; }
  }

  private static UnsupportedOperationException unsupported( String name )
  {
    return new UnsupportedOperationException( "mock page context does not answer " + name );
  }

  @Override public JspWriter getOut() { return _out; }
  @Override public ServletRequest getRequest() { return _request; }
  @Override public ServletResponse getResponse() { return _response; }
  /**
   * Both come from the request, and getSession(false) returns null instead of creating a session
   * when none exists.
   */
  @Override public ServletContext getServletContext() { return _request.getServletContext(); }
  @Override public HttpSession getSession() { return _request.getSession( false ); }

  @Override
  public void setAttribute( String name, Object value )
  {
    // The one-argument form stores in page scope, as PageContext requires.
    setAttribute( name, value, PAGE_SCOPE );
  }

  @Override
  public void setAttribute( String name, Object value, int scope )
  {
    // Request scope goes to the request; any other scope, session and application included, uses
    // the page map.
    if ( scope == REQUEST_SCOPE )
    {
      _request.setAttribute( name, value );
    }
    else if ( value == null )
    {
      _page.remove( name );
    }
    else
    {
      _page.put( name, value );
    }
  }

  @Override
  public Object getAttribute( String name )
  {
    // Looks only in page scope.
    return _page.get( name );
  }

  @Override
  public Object getAttribute( String name, int scope )
  {
    // Scopes other than request and page always yield null here, even for names that setAttribute
    // stored under them.
    return scope == REQUEST_SCOPE ? _request.getAttribute( name ) : scope == PAGE_SCOPE ? _page.get( name ) : null;
  }

  @Override
  public Object findAttribute( String name )
  {
    Object value = _page.get( name );
    // Page scope wins over request scope, and no other scope is searched.
    return value != null ? value : _request.getAttribute( name );
  }

  @Override
  public void removeAttribute( String name )
  {
    _page.remove( name );
    // Removes the name from both scopes this context holds.
    _request.removeAttribute( name );
  }

  @Override
  public void removeAttribute( String name, int scope )
  {
    // Goes through setAttribute with null, which drops the name from page scope or passes null to
    // the request's setAttribute, which the servlet API treats as removal.
    setAttribute( name, null, scope );
  }

  @Override
  public int getAttributesScope( String name )
  {
    // Returns 0 when the name is in neither scope; a name set only on the request gives
    // REQUEST_SCOPE.
    return _page.containsKey( name ) ? PAGE_SCOPE : _request.getAttribute( name ) != null ? REQUEST_SCOPE : 0;
  }

  @Override
  public Enumeration<String> getAttributeNamesInScope( int scope )
  {
    // Any scope other than page lists the request's attribute names.
    return scope == PAGE_SCOPE ? Collections.enumeration( _page.keySet() ) : _request.getAttributeNames();
  }

  /**
   * From here on every method throws at once, so a tag that forwards, includes, reports page
   * errors or evaluates expressions fails its test with the method's name.
   */
  @Override public void initialize( Servlet s, ServletRequest rq, ServletResponse rs, String e, boolean ns, int b, boolean af ) { throw unsupported( "initialize" ); }
  @Override public void release() { throw unsupported( "release" ); }
  @Override public Object getPage() { throw unsupported( "getPage" ); }
  @Override public Exception getException() { throw unsupported( "getException" ); }
  @Override public ServletConfig getServletConfig() { throw unsupported( "getServletConfig" ); }
  @Override public void forward( String path ) { throw unsupported( "forward" ); }
  @Override public void include( String path ) { throw unsupported( "include" ); }
  @Override public void include( String path, boolean flush ) { throw unsupported( "include" ); }
  @Override public void handlePageException( Exception e ) { throw unsupported( "handlePageException" ); }
  @Override public void handlePageException( Throwable t ) { throw unsupported( "handlePageException" ); }
  @SuppressWarnings( "deprecation" )
  @Override public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() { throw unsupported( "getExpressionEvaluator" ); }
  @SuppressWarnings( "deprecation" )
  @Override public javax.servlet.jsp.el.VariableResolver getVariableResolver() { throw unsupported( "getVariableResolver" ); }
  @Override public ELContext getELContext() { throw unsupported( "getELContext" ); }
}
