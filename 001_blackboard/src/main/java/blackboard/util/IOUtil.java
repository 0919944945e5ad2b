package blackboard.util;

import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * This class contains all the common I/O utils, such as writing inputStream to
 * outputStream.
 */
public class IOUtil
{
  private static final int J_BUFFER_SIZE = 4096;

  /**
   * Write the data in inputStream out to outputStream. Note that the input
   * stream and output stream will NOT be closed after this method.
   *
   * @param inputStream  the inputstream
   * @param outputStream the outputstream
   */
  public static void writeInputStreamToOutputStream(InputStream inputStream, OutputStream outputStream)
    throws IOException
  {
    // Uses a 10 KB buffer, not J_BUFFER_SIZE.
    writeInputStreamToOutputStream(inputStream, outputStream, 10 * 1024);
  }

  public static void writeInputStreamToOutputStream(InputStream inputStream, OutputStream outputStream,
                                                    int bufferSize)
    throws IOException
  {
    byte buffer[] = new byte[bufferSize];

    writeInputStreamToOutputStream(inputStream, outputStream, buffer);
  }

  /**
   * Write the data in inputStream out to outputStream. Note that the input
   * stream and output stream will NOT be closed after this method.
   */
  public static void writeInputStreamToOutputStream(InputStream inputStream, OutputStream outputStream,
                                                    byte buffer[])
    throws IOException
  {
    int len = 0;
    // Returns only at end of stream; a stream that never ends blocks here. Nothing is flushed.
    while((len = inputStream.read(buffer)) != -1)
    {
      outputStream.write(buffer, 0, len);
    }
  }

  /**
   * Write the Reader content to a Writer. Note that the reader and writer
   * will NOT be closed after this method.
   *
   * @param reader the reader to read the data from
   * @param writer the writer to write data to
   */
  public static void writeReaderToWriter(Reader reader, Writer writer)
          throws IOException
  {
    writeReaderToWriter(reader, writer, J_BUFFER_SIZE);
  }


  /**
   * Write the Reader content to a Writer. Note that the reader and writer
   * will NOT be closed after this method.
   *
   * @param reader the reader to read the data from
   * @param writer the writer to write data to
   * @param bufferSize the size of the buffer
   */
  public static void writeReaderToWriter(Reader reader, Writer writer, int bufferSize)
          throws IOException
  {
    int len = 0;

    char [] buf = new char[bufferSize];

    // Nothing is flushed; callers flush or close the writer themselves.
    while((len = reader.read(buf)) != -1)
    {
      writer.write(buf, 0, len);
    }
  }

  /**
   * Utility to close an <code>AutoCloseable</code> instance, ignoring {@code null}.
   * Any failure while closing is logged as a warning instead of being thrown.
   *
   * @param stream resource to be closed
   */
  public static void silentClose(AutoCloseable stream)
  {
    try
    {
      if(null != stream)
      {
        stream.close();
      }
    }
    catch(Throwable e)
    {
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logWarning("Failed to close resource", e);
    }
  }
}
