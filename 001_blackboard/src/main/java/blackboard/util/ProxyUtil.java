package blackboard.util;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.ProxyHost;

/**
 * Helper methods for setting up the proxy configuration.
 */
public class ProxyUtil
{
  /**
   * The bean is built lazily from configuration on first use and then kept, so configuration
   * changes are not seen until forceSetProxyServerBean replaces it.
   */
  private static ProxyServerBean PROXY = null;

  public static final String HTTP_HOST_PROPERTY = "http.proxyHost";
  public static final String HTTP_PORT_PROPERTY = "http.proxyPort";
  public static final String HTTPS_HOST_PROPERTY = "https.proxyHost";
  public static final String HTTPS_PORT_PROPERTY = "https.proxyPort";

  static final String[] PROXY_PROPERTIES = new String[]{
      HTTP_HOST_PROPERTY,
      HTTP_PORT_PROPERTY,
      HTTPS_HOST_PROPERTY,
      HTTPS_PORT_PROPERTY
  };

  /**
   * Helper method to get a populated proxy server bean.
   *
   * @return populated proxy server bean.
   */
  static ProxyServerBean getProxyServerBean()
  {
    if (null == PROXY)
    {
      PROXY = new ProxyServerBean();
    }
    return PROXY;
  }

  /**
   * Force set the proxy server bean.
   */
  static void forceSetProxyServerBean(ProxyServerBean proxy)
  {
    PROXY = proxy;
  }

  /**
   * Set up the proxy server from the bbconfiguration, if one is set.
   */
  public static void setProxyServer()
  {
    setProxyServer(getProxyServerBean());
  }

  /**
   * Get the current proxy system properties, if a proxy server is set in the bbconfiguration.
   */
  public static Map<String, String> getProxyProperties()
  {
    if (getProxyServerBean().enabled)
    {
      // When enabled, the map has one entry per proxy property, with "" for any that are unset.
      return Maps.toMap(
              Lists.newArrayList(PROXY_PROPERTIES),
              property -> System.getProperty(property, ""));
    }

    return Collections.emptyMap();
  }

  /**
   * Set up the proxy server from a given proxy server bean.
   */
  static void setProxyServer(ProxyServerBean proxy)
  {
    // A disabled bean leaves any existing system properties untouched; it does not clear them.
    if (proxy.enabled)
    {
      System.setProperty(HTTP_HOST_PROPERTY, proxy.server);
      // If the port failed to parse, this writes "-1".
      System.setProperty(HTTP_PORT_PROPERTY, String.valueOf(proxy.port));
      System.setProperty(HTTPS_HOST_PROPERTY, proxy.server);
      System.setProperty(HTTPS_PORT_PROPERTY, String.valueOf(proxy.port));
    }
  }

  /**
   * Configure the given HttpClient object with a proxy from the bbconfiguration.
   *
   * @param client The HttpClient object.
   */
  public static void setProxyServer(HttpClient client)
  {
    ProxyServerBean proxy = getProxyServerBean();
    if (proxy.enabled)
    {
      ProxyHost host = new ProxyHost(proxy.server, proxy.port);
      client.getHostConfiguration().setProxyHost(host);
    }
  }

  /**
   * Bean to store the state of the proxy server.
   */
  static final class ProxyServerBean
  {
    boolean enabled = false;
    String server;
    int port = -1;

    /**
     * Non-parameterized constructor builds the contents from the bbconfiguration. Private because
     * it should only be instantiated via getProxyServerBean().
     */
    private ProxyServerBean()
    {
      this(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.outboundproxy.url"));
    }

    /**
     * Constructor from a proxy url.
     * @param proxyUrl proxy server configuration.
     */
    ProxyServerBean(String proxyUrl)
    {
      String strPort;

      // Is there a proxy server defined?
      server = proxyUrl;
      // A null or empty URL leaves the proxy disabled and the port at -1.
      enabled = StringUtil.notEmpty(server);

      // Parsing the proxy server value
      if (enabled)
      {
        server = server.trim();
        int index = server.indexOf(":");
        if (index != -1)
        {
          String protocol = server.substring(0, index);
          if (protocol.equalsIgnoreCase("http") ||
              protocol.equalsIgnoreCase("https"))
           {
            server = server.substring(index + 3);
          }
        }
        strPort = "";
        // lastIndexOf splits on the final colon, so "proxy:8080" gives host "proxy" and port 8080.
        index = server.lastIndexOf(":");
        if (index != -1)
        {
          strPort = server.substring(index + 1);
          server = server.substring(0, index);
        }
        try
        {
          // With no port, strPort stays "" and parsing fails, so port keeps -1 while the proxy
          // stays enabled.
          port = Integer.parseInt(strPort);
        }
        catch (NumberFormatException e)
        {
          LogServiceFactory.getInstance()
                           .logWarning("Invalid port number specified for proxy server: " +
                                       server);
        }
      }
    }
  }
}
