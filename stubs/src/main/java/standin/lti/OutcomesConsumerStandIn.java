/*
 * Serves the outcomes endpoint from an in-memory map of sourcedId to score text. Each request body
 * is read whole, its message id and sourcedId are pulled out by regex, and the OAuth header is
 * checked. The operation is then picked by which request element the body contains. The answer is
 * an envelope that echoes the message id, always with HTTP status 200, whatever the outcome.
 */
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
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a remote LTI 1.1 tool consumer's outcomes service (the endpoint a tool provider
 * posts readResult, replaceResult and deleteResult POX messages to). It runs on 127.0.0.1 on a free
 * port, keeps one score per sourcedId in memory, checks that the request carries an OAuth
 * Authorization header with the expected consumer key and a body hash that matches the body, and
 * answers with an outcomes POX response (success, failure or unsupported).
 */
public final class OutcomesConsumerStandIn implements AutoCloseable
{
  private final HttpServer _server;
  private final String _key;
  private final Map<String, String> _scores = new ConcurrentHashMap<>();

  public OutcomesConsumerStandIn(String key) throws IOException
  {
    _key = key;
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    _server.createContext("/outcomes", this::handle);
    _server.start();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + _server.getAddress().getPort() + "/outcomes";
  }

  /** The score stored for a sourcedId, or null. */
  public String getScore(String sourcedId)
  {
    return _scores.get(sourcedId);
  }

  public void putScore(String sourcedId, String score)
  {
    _scores.put(sourcedId, score);
  }

  @Override
  public void close()
  {
    _server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    byte[] body;
    try (InputStream in = exchange.getRequestBody())
    {
      body = in.readAllBytes();
    }
    String pox = new String(body, StandardCharsets.UTF_8);
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String messageId = tag(pox, "imsx_messageIdentifier");
    String sourcedId = tag(pox, "sourcedId");
    String answer;
    // The consumer key and body hash are compared, but the signature only has to be present,
    // whereas a real LTI 1.1 consumer also verifies the OAuth signature against its shared secret.
    if (null == auth || !_key.equals(param(auth, "oauth_consumer_key"))
        || !bodyHash(body).equals(param(auth, "oauth_body_hash")) || null == param(auth, "oauth_signature"))
    {
      answer = response("failure", "OAuth check failed", messageId, "", "");
    }
    else if (pox.contains("<readResultRequest"))
    {
      String score = _scores.get(sourcedId);
      String result = "<readResultResponse><result><resultScore><language>en</language><textString>"
                      + (null == score ? "" : score) + "</textString></resultScore></result></readResultResponse>";
      answer = response("success", "", messageId, "readResult", result);
    }
    else if (pox.contains("<replaceResultRequest"))
    {
      String score = tag(pox, "textString");
      double value;
      try
      {
        value = Double.parseDouble(score);
      }
      catch (RuntimeException e)
      {
        value = -1;
      }
      if (value < 0 || value > 1)
      {
        answer = response("failure", "Score should be between 0 and 1", messageId, "replaceResult", "");
      }
      else
      {
        _scores.put(sourcedId, score);
        answer = response("success", "", messageId, "replaceResult", "<replaceResultResponse/>");
      }
    }
    else if (pox.contains("<deleteResultRequest"))
    {
      _scores.remove(sourcedId);
      answer = response("success", "", messageId, "deleteResult", "<deleteResultResponse/>");
    }
    else
    {
      answer = response("unsupported", "Operation not supported", messageId, "", "");
    }
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, out.length);
    try (OutputStream os = exchange.getResponseBody())
    {
      os.write(out);
    }
  }

  private static String tag(String xml, String name)
  {
    Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
    return m.find() ? m.group(1).trim() : null;
  }

  private static String param(String header, String name)
  {
    Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
    return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
  }

  private static String bodyHash(byte[] body)
  {
    try
    {
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String response(String codeMajor, String description, String messageRef, String operation,
                                 String body)
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
           + "<imsx_POXEnvelopeResponse xmlns=\"http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0\">"
           + "<imsx_POXHeader><imsx_POXResponseHeaderInfo><imsx_version>V1.0</imsx_version>"
           + "<imsx_messageIdentifier>" + System.nanoTime() + "</imsx_messageIdentifier><imsx_statusInfo>"
           + "<imsx_codeMajor>" + codeMajor + "</imsx_codeMajor><imsx_severity>status</imsx_severity>"
           + "<imsx_description>" + description + "</imsx_description>" + "<imsx_messageRefIdentifier>"
           + (null == messageRef ? "" : messageRef) + "</imsx_messageRefIdentifier>"
           + "<imsx_operationRefIdentifier>" + operation + "</imsx_operationRefIdentifier>"
           + "</imsx_statusInfo></imsx_POXResponseHeaderInfo></imsx_POXHeader><imsx_POXBody>" + body
           + "</imsx_POXBody></imsx_POXEnvelopeResponse>";
  }
}
