package standin.lti;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the server of a proxy tool (an outside application that registered links such as
 * "ping" or "course-deleted" and receives the platform's events there). It runs on 127.0.0.1 on a
 * free port; the tool's base URL points at it. Each event arrives as a form POST whose "mac" is
 * the Base64 digest of the other values (in the order of their names) followed by the shared
 * secret (the basic hash message security scheme). An event with a valid MAC is recorded and
 * answered with the success marker, any other with the error marker.
 */
public final class ProxyToolServerStandIn implements AutoCloseable
{
  /** Body of a successful answer. */
  public static final String SUCCESS = "<result>SUCCESS<result>";
  /** Body of a refused answer. */
  public static final String ERROR = "<result>ERROR<result>";

  /** An event received: the path it was posted to and its form arguments. */
  public static final class Event
  {
    public final String path;
    public final Map<String, String> args;

    Event(String path, Map<String, String> args)
    {
      this.path = path;
      this.args = args;
    }
  }

  private final HttpServer _server;
  private final String _secret;
  private final String _digestAlgorithm;
  private final List<Event> _events = Collections.synchronizedList(new ArrayList<>());

  /**
   * @param secret the shared secret of the tool
   * @param digestAlgorithm the digest algorithm of its MACs (such as SHA-1)
   */
  public ProxyToolServerStandIn(String secret, String digestAlgorithm) throws IOException
  {
    _secret = secret;
    _digestAlgorithm = digestAlgorithm;
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    _server.createContext("/", this::handle);
    _server.start();
  }

  /** @return the base URL of the tool, without a trailing slash */
  public String getBaseUrl()
  {
    return "http://127.0.0.1:" + _server.getAddress().getPort();
  }

  /** @return the events received with a valid MAC, in order */
  public List<Event> getEvents()
  {
    synchronized (_events)
    {
      return new ArrayList<>(_events);
    }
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
    Map<String, String> args = parseForm(body);
    String answer = ERROR;
    String mac = args.remove("mac");
    if (mac != null && mac.equals(expectedMac(args)))
    {
      _events.add(new Event(exchange.getRequestURI().getPath(), args));
      answer = SUCCESS;
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, out.length);
    try (OutputStream os = exchange.getResponseBody())
    {
      os.write(out);
    }
  }

  private String expectedMac(Map<String, String> args)
  {
    StringBuilder text = new StringBuilder();
    for (String value : new TreeMap<>(args).values())
    {
      text.append(value);
    }
    text.append(_secret);
    try
    {
      byte[] digest = MessageDigest.getInstance(_digestAlgorithm).digest(text.toString().getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    }
    catch (NoSuchAlgorithmException e)
    {
      return null;
    }
  }

  private static Map<String, String> parseForm(String body)
  {
    Map<String, String> args = new HashMap<>();
    if (body.isEmpty())
    {
      return args;
    }
    for (String pair : body.split("&"))
    {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      args.put(key, value);
    }
    return args;
  }
}
