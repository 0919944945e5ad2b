package blackboard.db.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A {@link Logger} writing one line per message to a stream: time, verbosity and message. Closing
 * it flushes the stream; System.out and System.err stay open.
 */
public class StreamLogger implements Logger
{
  private final OutputStream _out;
  private final PrintWriter _writer;

  public StreamLogger( OutputStream out )
  {
    _out = out;
    // autoflush is on, so every println reaches the stream right away. The text is always written
    // as UTF-8.
    _writer = new PrintWriter( new OutputStreamWriter( out, StandardCharsets.UTF_8 ), true );
  }

  @Override
  public synchronized void log( String message, Verbosity verbosity )
  {
    // A new formatter on each call, since SimpleDateFormat is not thread-safe. Times are in the
    // local time zone.
    String time = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
    _writer.println( time + " " + verbosity + " " + message );
  }

  @Override
  public synchronized void close() throws IOException
  {
    _writer.flush();
    // System.out and System.err are only flushed, never closed.
    if ( _out != System.out && _out != System.err )
    {
      _writer.close();
    }
  }
}
