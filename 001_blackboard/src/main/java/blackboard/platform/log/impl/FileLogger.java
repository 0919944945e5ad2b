package blackboard.platform.log.impl;

import blackboard.platform.log.LogService;
import blackboard.util.BbSystemWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A log that writes each message as one time-stamped line (followed by the stack trace of its
 * exception, if any) to a file, as soon as it is logged.
 */
public class FileLogger extends BaseLogger
{
  private final File _file;
  /**
   * SimpleDateFormat is not thread-safe; it is used only inside the synchronized doLogMessage.
   */
  private final SimpleDateFormat _dateFormat;
  private final boolean _copyToConsole;
  private PrintWriter _out;

  /**
   * Opens the file, creating its folder when needed.
   *
   * @param name the log's name
   * @param file the file to write to
   * @param verbosity the most verbose level to record
   * @param locale the locale for the time stamps
   * @param append true to add to an existing file, false to start it over
   * @param copyToConsole true to print each message on standard output as well
   * @throws IOException when the file cannot be opened
   */
  public FileLogger(String name, File file, LogService.Verbosity verbosity, Locale locale, boolean append,
                    boolean copyToConsole) throws IOException
  {
    super(name);
    _file = file;
    _copyToConsole = copyToConsole;
    _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", locale == null ? Locale.getDefault() : locale);
    setLogFileName(file.getPath());
    setVerbosityLevel(verbosity);
    File dir = file.getAbsoluteFile().getParentFile();
    // The log's folder is created here; if that fails, the constructor throws IOException and no
    // file is opened.
    if (dir != null && !dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("Unable to create log folder " + dir);
    }
    // With append false, an existing file is truncated.
    _out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8));
  }

  /**
   * @return the file the log writes to
   */
  public File getFile()
  {
    return _file;
  }

  @Override
  protected void doLogMessage(String text, LogService.Verbosity verbosity)
  {
    // Delegates so that both overloads are serialized by the same lock.
    doLogMessage(text, null, verbosity);
  }

  @Override
  protected synchronized void doLogMessage(String text, Throwable ex, LogService.Verbosity verbosity)
  {
    String line = _dateFormat.format(new Date()) + " - " + verbosity.toExternalString() + " - " + text;
    // The console copy is printed even after close(), before the closed check.
    if (_copyToConsole)
    {
      BbSystemWrapper.println(line);
    }
    if (_out == null)
    {
      BbSystemWrapper.println(line + " (log closed)");
      return;
    }
    _out.println(line);
    if (ex != null)
    {
      // The stack trace is written in the same synchronized call, so other threads' lines cannot
      // fall between the message and its trace.
      ex.printStackTrace(_out);
    }
    _out.flush();
  }

  /**
   * Flushes and closes the file; later messages go to standard output.
   */
  public synchronized void close()
  {
    if (_out != null)
    {
      _out.close();
      _out = null;
    }
  }
}
