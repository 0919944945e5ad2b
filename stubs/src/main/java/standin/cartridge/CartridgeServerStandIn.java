package standin.cartridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the outside cartridge licence server (the host named by the validation_server
 * registry setting) that checks ePack/cartridge PINs (/cgi-bin/bbenroll) and hands out cartridge
 * downloads (/cgi-bin/bbcart). No licence ships with this project, so this stand-in always refuses:
 * every request gets 403 Forbidden with the X-Publisher-name and X-Support-instruction headers
 * that the platform shows to the user. By default it runs on 127.0.0.1 on a free port (set
 * validation_server to {@link #getHostAndPort()}); with a port given it listens on every address of
 * this machine. Read the requests it refused from {@link #getRequests()}.
 */
public final class CartridgeServerStandIn implements AutoCloseable
{
  public static final String PUBLISHER_NAME = "Cartridge server stand-in";
  public static final String SUPPORT_INSTRUCTION = "No licence is available on this system.";

  private final HttpServer _server;
  private final List<String> _requests = new CopyOnWriteArrayList<>();

  public CartridgeServerStandIn() throws IOException
  {
    this(new InetSocketAddress("127.0.0.1", 0));
  }

  /**
   * Listens on every address of this machine at the given port. The cartridge download and the
   * session request build their URLs from the validation_server host alone, so they reach the
   * server on port 80: start the stand-in there (needs the right to bind it) and set
   * validation_server to this machine's host name.
   */
  public CartridgeServerStandIn(int port) throws IOException
  {
    this(new InetSocketAddress(port));
  }

  private CartridgeServerStandIn(InetSocketAddress address) throws IOException
  {
    _server = HttpServer.create(address, 0);
    _server.createContext("/cgi-bin/", this::refuse);
    _server.start();
  }

  /**
   * @return host:port to put in the validation_server registry setting
   */
  public String getHostAndPort()
  {
    return "127.0.0.1:" + _server.getAddress().getPort();
  }

  /**
   * @return the path and query of every request received, in order
   */
  public List<String> getRequests()
  {
    return _requests;
  }

  private void refuse(HttpExchange exchange) throws IOException
  {
    _requests.add(exchange.getRequestURI().toString());
    byte[] body = "Forbidden: no licence".getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("X-Publisher-name", PUBLISHER_NAME);
    exchange.getResponseHeaders().add("X-Support-instruction", SUPPORT_INSTRUCTION);
    exchange.sendResponseHeaders(403, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  @Override
  public void close()
  {
    _server.stop(0);
  }
}
