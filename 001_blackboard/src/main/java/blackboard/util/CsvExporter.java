package blackboard.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes rows of a CSV file: fields joined by the separator, each quoted with the quote character,
 * quote and escape characters inside a field escaped with the escape character. The file is opened
 * on the first row written and appended to, so the caller may create it beforehand.
 */
public class CsvExporter
{
  private final File _file;
  private final String _encoding;
  private final char _separator;
  private final char _quote;
  private final char _escape;
  private final String _lineEnd;
  private Writer _writer;

  public CsvExporter( File file, String encoding, char separator, char quote, char escape, String lineEnd )
  {
    _file = file;
    _encoding = encoding;
    _separator = separator;
    _quote = quote;
    _escape = escape;
    _lineEnd = lineEnd;
  }

  /**
   * Writes one row. A failure to write comes out unchecked (the GDPR exporters write rows from
   * helpers that declare no IOException), as an UncheckedIOException.
   */
  public void write( String... fields )
  {
    try
    {
      writeRow( fields );
    }
    catch ( IOException e )
    {
      throw new java.io.UncheckedIOException( e );
    }
  }

  private void writeRow( String... fields ) throws IOException
  {
    if ( _writer == null )
    {
      // Opened lazily in append mode: an exporter that writes no row never touches the file, and
      // content the caller wrote beforehand is kept.
      _writer = new OutputStreamWriter( new FileOutputStream( _file, true ), _encoding );
    }
    StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < fields.length; i++ )
    {
      if ( i > 0 )
      {
        sb.append( _separator );
      }
      sb.append( _quote );
      // A null field is written as an empty quoted field.
      String field = fields[i] == null ? "" : fields[i];
      for ( char c : field.toCharArray() )
      {
        // A character equal to both quote and escape is escaped once: with '"' for both, a"b is
        // written as "a""b".
        if ( c == _quote || c == _escape )
        {
          sb.append( _escape );
        }
        sb.append( c );
      }
      sb.append( _quote );
    }
    // The line end follows every row, including the last one.
    sb.append( _lineEnd );
    _writer.write( sb.toString() );
  }

  /**
   * Flushes and closes the file; a failure to close is logged, not thrown (callers close in finally).
   */
  public void close()
  {
    if ( _writer != null )
    {
      try
      {
        _writer.close();
      }
      catch ( IOException e )
      {
        blackboard.platform.log.LogServiceFactory.getInstance().logError( "Could not close " + _file, e );
      }
      // Cleared so a second close does nothing and a later write reopens the file in append mode.
      _writer = null;
    }
  }
}
