package standin.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the SMS provider's gateway that the SMS notification distributor sends text
 * messages to (setting bbconfig.sms.gateway.url). It runs on 127.0.0.1, takes one text per POST to
 * /sms with the form fields to (a phone number), text and sendAt, keeps the texts in memory and
 * answers 202; a request without a number or text gets 400. Run main to keep one running on a port
 * (default 18931).
 */
public final class SmsGatewayStandIn implements AutoCloseable
{
  /** The port of the shipped setting bbconfig.sms.gateway.url. */
  public static final int DEFAULT_PORT = 18931;

  /** A text the gateway took. */
  public static final class Text
  {
    public final String to;
    public final String text;
    public final String sendAt;

    Text(String to, String text, String sendAt)
    {
      this.to = to;
      this.text = text;
      this.sendAt = sendAt;
    }
  }

  private final HttpServer _server;
  private final List<Text> _texts = Collections.synchronizedList(new ArrayList<>());

  /**
   * @param port the port to listen on; 0 for a free one
   */
  public SmsGatewayStandIn(int port) throws IOException
  {
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    _server.createContext("/sms", this::handle);
    _server.start();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + _server.getAddress().getPort() + "/sms";
  }

  /** @return the texts taken so far, oldest first */
  public List<Text> getTexts()
  {
    synchronized (_texts)
    {
      return new ArrayList<>(_texts);
    }
  }

  @Override
  public void close()
  {
    _server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    int status;
    if (!"POST".equals(exchange.getRequestMethod()))
    {
      status = 405;
    }
    else
    {
      Map<String, String> form;
      try (InputStream in = exchange.getRequestBody())
      {
        form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      String to = form.get("to");
      String text = form.get("text");
      if (to == null || to.isEmpty() || text == null || text.isEmpty())
      {
        status = 400;
      }
      else
      {
        _texts.add(new Text(to, text, form.get("sendAt")));
        status = 202;
      }
    }
    exchange.sendResponseHeaders(status, -1);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.flush();
    }
  }

  private static Map<String, String> parseForm(String body)
  {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
      {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                 URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    SmsGatewayStandIn gateway = new SmsGatewayStandIn(port);
    System.out.println("SMS gateway stand-in at " + gateway.getUrl());
    Thread.currentThread().join();
  }
}
