package blackboard.platform.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads a multipart/form-data body: header and field lines with {@link #readLine()}, and file
 * bodies in chunks with {@link #readBytes()} until the next boundary, which is consumed with them.
 */
class MultipartStreamReader
{
  /**
   * With a 40-character boundary the delimiter is 42 bytes, so readBytes buffers at least 65578
   * bytes and returns at least 65536 unless the delimiter or the end of the body comes first.
   */
  private static final int CHUNK = 64 * 1024;

  private final InputStream _in;
  /** "\r\n" followed by the boundary line start; ends a part body. */
  private final byte[] _delimiter;
  /**
   * Starts at two chunks; fill() doubles it whenever it is full.
   */
  private byte[] _buf = new byte[CHUNK * 2];
  private int _len;
  private boolean _eof;
  /** Data of the last {@link #readBytes()} call. */
  private int _dataLen;
  private byte[] _data = new byte[0];
  private boolean _partDone;

  /**
   * @param in the request body
   * @param boundary the boundary line, with its leading "--"
   */
  MultipartStreamReader(InputStream in, String boundary)
  {
    _in = in;
    // ISO-8859-1 maps each char to one byte, so the delimiter compares byte for byte with the raw
    // body.
    _delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
  }

  private boolean fill() throws IOException
  {
    if (_eof)
    {
      return false;
    }
    // The buffer is full, so it is doubled before reading; read() then always has room for at
    // least one byte.
    if (_len == _buf.length)
    {
      byte[] bigger = new byte[_buf.length * 2];
      System.arraycopy(_buf, 0, bigger, 0, _len);
      _buf = bigger;
    }
    int n = _in.read(_buf, _len, _buf.length - _len);
    if (n < 0)
    {
      _eof = true;
      return false;
    }
    _len += n;
    return true;
  }

  private void consume(int n)
  {
    // Shifts the unread bytes to the front, so index 0 is always the next unread byte.
    System.arraycopy(_buf, n, _buf, 0, _len - n);
    _len -= n;
  }

  /**
   * @return the next line without its line end, or null at the end of the body
   */
  String readLine() throws IOException
  {
    while (true)
    {
      for (int i = 0; i < _len; i++)
      {
        if (_buf[i] == '\n')
        {
          // A '\r' directly before the '\n' is dropped too, so both CRLF and LF line ends work.
          int end = i > 0 && _buf[i - 1] == '\r' ? i - 1 : i;
          String line = new String(_buf, 0, end, StandardCharsets.UTF_8);
          consume(i + 1);
          return line;
        }
      }
      if (!fill())
      {
        if (_len == 0)
        {
          return null;
        }
        // At the end of the body, the remaining bytes are returned as a last line without a line
        // end.
        String line = new String(_buf, 0, _len, StandardCharsets.UTF_8);
        _len = 0;
        return line;
      }
    }
  }

  private int indexOfDelimiter()
  {
    outer:
    for (int i = 0; i + _delimiter.length <= _len; i++)
    {
      for (int j = 0; j < _delimiter.length; j++)
      {
        if (_buf[i + j] != _delimiter[j])
        {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /**
   * Reads the next chunk of the current part's body.
   *
   * @return the number of bytes read, or -1 when the body ended with no further data
   */
  int readBytes() throws IOException
  {
    _dataLen = 0;
    if (_partDone)
    {
      return -1;
    }
    // Buffer a full chunk plus room for a delimiter, unless the body ends first.
    boolean more = true;
    while (more && _len < CHUNK + _delimiter.length)
    {
      more = fill();
    }
    int pos = indexOfDelimiter();
    if (pos >= 0)
    {
      // The "\r\n" before the boundary belongs to the delimiter, so it never reaches the file
      // data.
      take(pos);
      consume(_delimiter.length);
      // Drop the rest of the boundary line ("\r\n", or "--\r\n" for the last one).
      readLine();
      // Later calls return -1 until resetAfterWrite() starts the next part.
      _partDone = true;
      return _dataLen;
    }
    if (_eof)
    {
      take(_len);
      _partDone = true;
      return _dataLen == 0 ? -1 : _dataLen;
    }
    // Keep the tail, which may hold the start of the delimiter.
    take(Math.max(0, _len - _delimiter.length));
    // Keeps the last delimiter-length bytes, which may hold a partial delimiter to be completed by
    // the next fill.
    return _dataLen;
  }

  private void take(int n)
  {
    if (_data.length < n)
    {
      // _data only grows and is reused; its bytes are valid until the next readBytes call.
      _data = new byte[n];
    }
    System.arraycopy(_buf, 0, _data, 0, n);
    _dataLen = n;
    consume(n);
  }

  /**
   * Writes the bytes of the last {@link #readBytes()} call.
   */
  void writeBytesToFileChannel(FileChannel channel) throws IOException
  {
    ByteBuffer buffer = ByteBuffer.wrap(_data, 0, _dataLen);
    while (buffer.hasRemaining())
    {
      channel.write(buffer);
    }
  }

  /**
   * @return true while the current part's body has not been read to its end
   */
  boolean hasMoreDataInBuffer()
  {
    return !_partDone;
  }

  /**
   * Prepares for the next part after a body has been read.
   */
  void resetAfterWrite()
  {
    _partDone = false;
    _dataLen = 0;
  }
}
