/*
 * Implements the markup helpers used when rich text is converted for Ultra. Most of them parse
 * HTML fragments with Jsoup and return StringBuilders that callers can append to. Resource lookups
 * throw KeyNotFoundException instead of returning null. Content system files come from the
 * document manager, while private course documents are read from a folder on disk and wrapped in
 * LocalResourceFile. getAnchorTag builds on getFileMetadataAttribute to write a link whose
 * data-bbfile attribute holds the file description as escaped JSON.
 */
package blackboard.data.course.convert.impl;

import blackboard.data.course.Course;
import blackboard.data.course.convert.VtbeUltraConversionUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.rest.data.BbMLUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Markup steps of the Ultra conversion of rich text: content system files are found through the
 * content system's document manager, private course documents in the course's folder on disk, and
 * embedded elements become BbML file links (anchors whose data-bbfile attribute describes the file).
 */
public class VtbeUltraConversionUtilImpl implements VtbeUltraConversionUtil
{
  /**
   * A single shared ObjectMapper, used here only to create JSON nodes and write them out.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Matches a p, div or span that holds only white space or &nbsp;. The backreference \1 requires
   * the closing tag to name the same element, so "<p> </div>" does not match.
   */
  private static final Pattern EMPTY_ELEMENTS = Pattern.compile( "<(p|div|span)[^>]*>(\\s|&nbsp;)*</\\1>",
                                                                 Pattern.CASE_INSENSITIVE );

  @Override
  public StringBuilder checkAndWrapEmbeddedTextContentContainer( String text )
  {
    // Null becomes an empty string, which is not a single element, so null input comes back as
    // "<div></div>".
    String trimmed = text == null ? "" : text.trim();
    // For example, "<p>a</p>" is returned as it is, while "<p>a</p><p>b</p>" or plain "text" is
    // wrapped in a div.
    if ( isSingleElement( trimmed ) )
    {
      return new StringBuilder( trimmed );
    }
    return new StringBuilder( "<div>" ).append( trimmed ).append( "</div>" );
  }

  private static boolean isSingleElement( String html )
  {
    // Text that does not start with a tag cannot be one element, so parsing is skipped for it.
    if ( !html.startsWith( "<" ) )
    {
      return false;
    }
    Element body = Jsoup.parseBodyFragment( html ).body();
    int elements = 0;
    // Counts the top-level elements. Any non-blank text node among them means the fragment is not
    // one element, but whitespace-only text is ignored.
    for ( Node child : body.childNodes() )
    {
      if ( child instanceof Element )
      {
        elements++;
      }
      else if ( StringUtil.notEmpty( child.outerHtml().trim() ) )
      {
        return false;
      }
    }
    return elements == 1;
  }

  @Override
  public StringBuilder adhereToBbML( String text )
  {
    // Null or empty text gives an empty builder without calling BbMLUtil.
    return new StringBuilder( StringUtil.notEmpty( text ) ? BbMLUtil.handleTextAsPureBlackboardMarkup( text, false, false )
                                                          : "" );
  }

  @Override
  public Resource getResource( String resourceId ) throws PersistenceException
  {
    Resource resource = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().loadResource( resourceId, null );
    // A missing resource is turned into KeyNotFoundException, so callers handle a single failure
    // path.
    if ( resource == null )
    {
      throw new KeyNotFoundException( "No content system resource " + resourceId );
    }
    return resource;
  }

  @Override
  public Resource getPrivateDocResource( Course course, File rootPrivateDocPath, String resourceId )
    throws PersistenceException
  {
    if ( course == null || rootPrivateDocPath == null )
    {
      throw new KeyNotFoundException( "No private document folder to find " + resourceId + " in" );
    }
    File file = new File( rootPrivateDocPath, resourceId );
    // Both paths are normalized, and the file must stay under the root. This rejects an id such as
    // "../other/x" that would point outside the course folder. Directories and files that do not
    // exist are rejected as well.
    if ( !file.toPath().toAbsolutePath().normalize()
        .startsWith( rootPrivateDocPath.toPath().toAbsolutePath().normalize() ) || !file.isFile() )
    {
      throw new KeyNotFoundException( "No private document " + resourceId + " in course " + course.getCourseId() );
    }
    // The location is built from the course id and the relative id. For example, course BIO101 and
    // "img/a.png" give "/courses/BIO101/img/a.png".
    return new LocalResourceFile( file, "/courses/" + course.getCourseId() + "/" + resourceId );
  }

  @Override
  public String getAlternativeText( String element )
  {
    // Only the first top-level element is examined. A fragment with no element gives null.
    Element first = Jsoup.parseBodyFragment( element ).body().children().first();
    if ( first == null )
    {
      return null;
    }
    String alt = first.attr( "alt" );
    // Jsoup's attr returns an empty string for a missing attribute, so empty means absent and
    // title is tried next. If title is empty too, the result is null.
    if ( alt.isEmpty() )
    {
      alt = first.attr( "title" );
    }
    return alt.isEmpty() ? null : alt;
  }

  @Override
  public StringBuilder getFileMetadataAttribute( ResourceFile file, String alternativeText, String displayName )
  {
    ObjectNode json = MAPPER.createObjectNode();
    // The file's base name fills fileName, and also linkName when no display name is given.
    String name = file.getBaseName();
    json.put( "resourceUrl", file.getLocation() );
    json.put( "fileName", name );
    json.put( "linkName", StringUtil.notEmpty( displayName ) ? displayName : name );
    // The MIME type is guessed from the file name's extension alone. If the extension is unknown,
    // the key is left out.
    String mimeType = URLConnection.guessContentTypeFromName( name );
    if ( mimeType != null )
    {
      json.put( "mimeType", mimeType );
    }
    if ( StringUtil.notEmpty( alternativeText ) )
    {
      json.put( "alternativeText", alternativeText );
    }
    try
    {
      // The JSON is escaped because it sits inside a double-quoted attribute, and its own quotes
      // would otherwise end that attribute.
      return new StringBuilder( BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE ).append( "=\"" )
          .append( TextFormat.escape( MAPPER.writeValueAsString( json ) ) ).append( '"' );
    }
    catch ( JsonProcessingException e )
    {
      throw new UncheckedIOException( e );
    }
  }

  @Override
  public StringBuilder getAnchorTag( String src, String alternativeText, ResourceFile file )
  {
    // The link text is the alternative text when there is one, else the file name. A null display
    // name is passed on, so linkName in the metadata is always the file name.
    String name = StringUtil.notEmpty( alternativeText ) ? alternativeText : file.getBaseName();
    return new StringBuilder( "<a href=\"" ).append( TextFormat.escape( src ) ).append( "\" " )
        .append( getFileMetadataAttribute( file, alternativeText, null ) ).append( '>' )
        .append( TextFormat.escape( name ) ).append( "</a>" );
  }

  @Override
  public String unwrapContent( String content )
  {
    String trimmed = content == null ? "" : content.trim();
    Element body = Jsoup.parseBodyFragment( trimmed ).body();
    Element only = body.children().size() == 1 ? body.child( 0 ) : null;
    // Unwraps only a lone p that has exactly one child element and no text of its own. For
    // example, "<p><img src=x></p>" gives just the img element. Anything else comes back trimmed
    // but otherwise unchanged.
    if ( only != null && "p".equals( only.tagName() ) && only.children().size() == 1
         && only.ownText().trim().isEmpty() )
    {
      return only.child( 0 ).outerHtml();
    }
    return trimmed;
  }

  @Override
  public StringBuilder sanitizeContent( String text )
  {
    String result = text == null ? "" : text;
    String previous;
    // Repeats until nothing changes, because removing an inner empty element can leave its parent
    // empty. For example, "<div><p> </p></div>" loses the p on the first pass and the div on the
    // second.
    do
    {
      previous = result;
      result = EMPTY_ELEMENTS.matcher( result ).replaceAll( "" );
    }
    while ( !result.equals( previous ) );
    return new StringBuilder( result );
  }

  /** A private course document: a file in the course's folder on disk. */
  private static final class LocalResourceFile implements ResourceFile
  {
    private final File _file;
    private final String _location;

    LocalResourceFile( File file, String location )
    {
      _file = file;
      _location = location;
    }

    @Override
    public String getPermanentId()
    {
      // getPermanentId and getLocation return the same path string.
      return _location;
    }

    @Override
    public String getLocation()
    {
      return _location;
    }

    @Override
    public Type getType()
    {
      return Type.FILE;
    }

    @Override
    public long getFileSize()
    {
      return _file.length();
    }

    @Override
    public boolean isValidEntry()
    {
      // Checked on every call, so it turns false if the file is removed after the lookup.
      return _file.isFile();
    }

    @Override
    public String getBaseName()
    {
      return _file.getName();
    }

    /** A file on disk records no creating user. */
    @Override
    public Id getCreatorId()
    {
      return null;
    }

    @Override
    public int getVersion()
    {
      // A file on disk carries no version.
      return ResourceURL.NON_VERSIONED;
    }

    @Override
    public InputStream getContents()
    {
      try
      {
        // The caller owns the returned stream and must close it. A file that has vanished since
        // the lookup surfaces as UncheckedIOException.
        return new FileInputStream( _file );
      }
      catch ( FileNotFoundException e )
      {
        throw new UncheckedIOException( e );
      }
    }
  }
}
