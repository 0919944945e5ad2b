package standin.connect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the contact importer of Connect, the outside telephony service that delivers text
 * messages (setting connect.importer.url of config/connect.properties). It runs on 127.0.0.1 and
 * takes a multipart form POST to /import with the fields fNTIUser and fNTIPass (the institution's
 * Connect account), fContactType, fPreserveData, fSubmit and the file fFile: a UTF-8 CSV (with byte
 * order mark) whose first line names the columns. With the right account it keeps the contacts
 * (each a map of column to value) and answers "Import completed: N contacts"; with a wrong one it
 * answers "Invalid login". Run main to keep one running on a port (default 18932).
 */
public final class ConnectImporterStandIn implements AutoCloseable
{
  /** The port of the shipped setting connect.importer.url. */
  public static final int DEFAULT_PORT = 18932;

  private final HttpServer _server;
  private final String _user;
  private final String _password;
  private final List<Map<String, String>> _contacts = Collections.synchronizedList(new ArrayList<>());
  private volatile Map<String, String> _lastFields = new HashMap<>();

  /**
   * @param port the port (0 for a free one)
   * @param user the Connect account name the importer accepts
   * @param password its password
   */
  public ConnectImporterStandIn(int port, String user, String password) throws IOException
  {
    _user = user;
    _password = password;
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    _server.createContext("/import", this::handle);
    _server.start();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + _server.getAddress().getPort() + "/import";
  }

  /** @return the contacts of the imports accepted so far, in order */
  public List<Map<String, String>> getContacts()
  {
    synchronized (_contacts)
    {
      return new ArrayList<>(_contacts);
    }
  }

  /** @return the form fields (other than the file) of the last import request */
  public Map<String, String> getLastFields()
  {
    return _lastFields;
  }

  @Override
  public void close()
  {
    _server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String body;
    try (InputStream in = exchange.getRequestBody())
    {
      body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = contentType == null ? null : contentType.replaceFirst(".*boundary=", "");
    Map<String, String> fields = new HashMap<>();
    String file = null;
    if (boundary != null)
    {
      for (String part : body.split(java.util.regex.Pattern.quote(boundary)))
      {
        int headerEnd = part.indexOf("\r\n\r\n");
        if (headerEnd < 0)
        {
          continue;
        }
        String headers = part.substring(0, headerEnd);
        String content = part.substring(headerEnd + 4);
        if (content.endsWith("\r\n"))
        {
          content = content.substring(0, content.length() - 2);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
        if (!m.find())
        {
          continue;
        }
        if ("fFile".equals(m.group(1)))
        {
          file = content;
        }
        else
        {
          fields.put(m.group(1), content);
        }
      }
    }
    _lastFields = fields;
    String answer;
    if (!_user.equals(fields.get("fNTIUser")) || !_password.equals(fields.get("fNTIPass")))
    {
      answer = "Invalid login";
    }
    else if (file == null)
    {
      answer = "Import failed: no file";
    }
    else
    {
      List<Map<String, String>> contacts = parseCsv(file);
      _contacts.addAll(contacts);
      answer = "Import completed: " + contacts.size() + " contacts";
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(200, out.length);
    try (OutputStream os = exchange.getResponseBody())
    {
      os.write(out);
    }
  }

  private static List<Map<String, String>> parseCsv(String csv)
  {
    if (csv.startsWith("\uFEFF"))
    {
      csv = csv.substring(1);
    }
    List<Map<String, String>> rows = new ArrayList<>();
    String[] lines = csv.split("\r\n");
    if (lines.length == 0)
    {
      return rows;
    }
    String[] columns = lines[0].split(",", -1);
    for (int i = 1; i < lines.length; i++)
    {
      if (lines[i].isEmpty())
      {
        continue;
      }
      String[] values = lines[i].split(",", -1);
      Map<String, String> row = new LinkedHashMap<>();
      for (int c = 0; c < columns.length; c++)
      {
        row.put(columns[c], c < values.length ? values[c] : "");
      }
      rows.add(row);
    }
    return rows;
  }

  /** Runs an importer on the given port (default {@value #DEFAULT_PORT}) for the account user/password. */
  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    String user = args.length > 1 ? args[1] : "connect-user";
    String password = args.length > 2 ? args[2] : "connect-password";
    ConnectImporterStandIn importer = new ConnectImporterStandIn(port, user, password);
    System.out.println("Connect importer stand-in at " + importer.getUrl());
    Thread.currentThread().join();
  }
}
