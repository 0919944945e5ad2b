package blackboard.stubs.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the institution's outgoing mail server (the SMTP host named by the system registry's
 * smtpserver_hostname and smtpserver_port). A minimal SMTP server on 127.0.0.1 that accepts every
 * sender and recipient and keeps each message it receives in memory.
 */
public class LocalSmtpServer implements AutoCloseable
{
  /** One message as received: envelope sender, envelope recipients and the raw data. */
  public static final class Received
  {
    public final String from;
    public final List<String> recipients;
    public final String data;

    Received(String from, List<String> recipients, String data)
    {
      this.from = from;
      this.recipients = Collections.unmodifiableList(new ArrayList<>(recipients));
      this.data = data;
    }
  }

  private final ServerSocket _socket;
  private final List<Received> _messages = Collections.synchronizedList(new ArrayList<>());
  private final Thread _acceptor;

  /** Starts listening on a free port of 127.0.0.1. */
  public LocalSmtpServer() throws IOException
  {
    _socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    _acceptor = new Thread(this::acceptLoop, "local-smtp-server");
    _acceptor.setDaemon(true);
    _acceptor.start();
  }

  public int getPort()
  {
    return _socket.getLocalPort();
  }

  /** @return a copy of the messages received so far */
  public List<Received> getMessages()
  {
    synchronized (_messages)
    {
      return new ArrayList<>(_messages);
    }
  }

  @Override
  public void close() throws IOException
  {
    _socket.close();
  }

  private void acceptLoop()
  {
    while (!_socket.isClosed())
    {
      try
      {
        Socket s = _socket.accept();
        // Each session gets its own thread, as the platform keeps several connections open at once.
        Thread session = new Thread(() -> {
          try (s)
          {
            handle(s);
          }
          catch (IOException e)
          {
            // a broken session: the others go on
          }
        }, "local-smtp-session");
        session.setDaemon(true);
        session.start();
      }
      catch (IOException e)
      {
        // closed socket: the loop ends
      }
    }
  }

  private void handle(Socket s) throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
    Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
    reply(out, "220 localhost SMTP stand-in ready");
    String from = null;
    List<String> rcpts = new ArrayList<>();
    String line;
    while ((line = in.readLine()) != null)
    {
      String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
      switch (cmd)
      {
        case "EHLO":
          reply(out, "250-localhost\r\n250 8BITMIME");
          break;
        case "HELO":
          reply(out, "250 localhost");
          break;
        case "MAIL":
          from = address(line);
          rcpts.clear();
          reply(out, "250 OK");
          break;
        case "RCPT":
          rcpts.add(address(line));
          reply(out, "250 OK");
          break;
        // DATA is accepted even with no MAIL or RCPT before it, storing a null sender or no
        // recipients; an RFC 5321 server refuses it.
        case "DATA":
          reply(out, "354 End data with <CR><LF>.<CR><LF>");
          StringBuilder data = new StringBuilder();
          String d;
          while ((d = in.readLine()) != null && !d.equals("."))
          {
            data.append(d.startsWith(".") ? d.substring(1) : d).append("\r\n");
          }
          // The sender stays set, so a later RCPT and DATA reuse it; RFC 5321 ends the transaction
          // here.
          _messages.add(new Received(from, rcpts, data.toString()));
          rcpts.clear();
          reply(out, "250 OK queued");
          break;
        case "RSET":
          from = null;
          rcpts.clear();
          reply(out, "250 OK");
          break;
        case "NOOP":
          reply(out, "250 OK");
          break;
        case "QUIT":
          reply(out, "221 Bye");
          return;
        default:
          reply(out, "502 Command not implemented");
      }
    }
  }

  private static String address(String line)
  {
    int lt = line.indexOf('<');
    int gt = line.indexOf('>', lt + 1);
    return lt >= 0 && gt > lt ? line.substring(lt + 1, gt) : line.substring(line.indexOf(':') + 1).trim();
  }

  private static void reply(Writer out, String text) throws IOException
  {
    out.write(text + "\r\n");
    out.flush();
  }
}
