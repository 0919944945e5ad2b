package blackboard.platform.messagequeue.impl.activemq;

import blackboard.util.StringUtil;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.commons.beanutils.BeanUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Builds the embedded broker from the broker element of the message queue configuration. The
 * element's attributes are bean properties of the BrokerService (brokerName, persistent, useJmx...),
 * except transportConnector, the URI the broker listens on. The broker keeps its data under
 * "activemq" in the given data folder, and requires the configured user when a password is set.
 */
public class ActiveMQMessageBrokerConfig
{
  /**
   * Package-visible so callers can exclude the same name. Its value is a URI, not a BrokerService
   * property.
   */
  static final String TRANSPORT_ATTRIBUTE = "transportConnector";

  /**
   * Used when the element is missing, or when its transportConnector attribute is absent or empty.
   * It accepts local TCP connections only.
   */
  private static final String DEFAULT_TRANSPORT = "tcp://127.0.0.1:61616";

  private final Element _brokerElem;
  private final Map<String, String> _config;
  private final File _dataDir;

  /**
   * @param brokerElem the broker element
   * @param config username and password of the broker's user
   * @param dataDir the folder under which the broker keeps its data
   */
  public ActiveMQMessageBrokerConfig(Element brokerElem, Map<String, String> config, File dataDir)
  {
    _brokerElem = brokerElem;
    _config = config;
    _dataDir = dataDir;
  }

  /**
   * @return a broker configured but not started
   */
  public BrokerService generateBroker() throws Exception
  {
    BrokerService broker = new BrokerService();
    broker.setDataDirectoryFile(new File(_dataDir, "activemq"));
    // No JVM shutdown hook. The broker is stopped by ActiveMQBrokerPlatformService.serviceShutdown
    // instead.
    broker.setUseShutdownHook(false);
    String transport = DEFAULT_TRANSPORT;
    if (_brokerElem != null)
    {
      populateFromElementAttributes(broker, _brokerElem, Collections.singletonList(TRANSPORT_ATTRIBUTE));
      // DOM getAttribute returns an empty string, not null, for an absent attribute, hence
      // notEmpty rather than a null test.
      if (StringUtil.notEmpty(_brokerElem.getAttribute(TRANSPORT_ATTRIBUTE)))
      {
        transport = _brokerElem.getAttribute(TRANSPORT_ATTRIBUTE);
      }
    }
    // The connector binds its port when the broker starts, not here: while another node (or
    // process) holds the port, this node is not the broker and the broker thread retries.
    TransportConnector connector = new TransportConnector();
    // A malformed transport value throws URISyntaxException here, so generateBroker fails before
    // any broker starts.
    connector.setUri(new URI(transport));
    broker.addConnector(connector);

    String username = _config.get("username");
    String password = _config.get("password");
    // The authentication plugin is added only when both values are non-empty. With either one
    // missing, no plugin is set.
    if (StringUtil.notEmpty(username) && StringUtil.notEmpty(password))
    {
      // A single user in the group "users". Clients connect with this username and password.
      SimpleAuthenticationPlugin auth = new SimpleAuthenticationPlugin(
          Collections.singletonList(new AuthenticationUser(username, password, "users")));
      broker.setPlugins(new BrokerPlugin[] { auth });
    }
    return broker;
  }

  /**
   * Sets each attribute of the element, other than the excluded ones, as the bean property of the
   * same name on the target, converting the text to the property's type.
   */
  public static void populateFromElementAttributes(Object target, Element elem, List<String> excluded)
      throws Exception
  {
    NamedNodeMap attributes = elem.getAttributes();
    // NamedNodeMap order is not the document's order, so no property may depend on being set
    // before another.
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Attr attr = (Attr) attributes.item(i);
      if (!excluded.contains(attr.getName()))
      {
        // BeanUtils converts the text to the setter's type. For example, persistent="false"
        // becomes boolean false.
        BeanUtils.setProperty(target, attr.getName(), attr.getValue());
      }
    }
  }
}
