package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.util.Arrays;
import java.util.Properties;

import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CacheManagerPeerProviderFactory;
import net.sf.ehcache.distribution.jms.JMSUtil;

/**
 * Builds the {@link BbJMSCacheManagerPeerProvider} of a cache manager configured for JMS
 * replication (cacheManagerPeerProviderFactory of ehcache-jms.xml) and connects it to the message
 * broker. Properties: providerURL (the broker; default the embedded broker's transport on
 * bbconfig.messagequeue.transport.port), replicationTopicBindingName (the topic), userName,
 * password (default bbconfig.messagequeue.password), acknowledgementMode and listenToTopic.
 */
public class BbJMSCacheManagerPeerProviderFactory extends CacheManagerPeerProviderFactory
{
  static final String DEFAULT_TOPIC = "bb.ehcache.replication";

  @Override
  public CacheManagerPeerProvider createCachePeerProvider( CacheManager cacheManager, Properties properties )
  {
    String port = ConfigurationServiceFactory.getInstance().getBbProperty( "bbconfig.messagequeue.transport.port", "61616" );
    String url = get( properties, JMSUtil.PROVIDER_URL, "tcp://127.0.0.1:" + port );
    String topicName = get( properties, JMSUtil.REPLICATION_TOPIC_BINDING_NAME, DEFAULT_TOPIC );
    String ackMode = get( properties, JMSUtil.ACKNOWLEDGEMENT_MODE, "AUTO_ACKNOWLEDGE" );
    boolean listen = Boolean.parseBoolean( get( properties, JMSUtil.LISTEN_TO_TOPIC, "true" ) );

    ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory( url );
    String user = get( properties, JMSUtil.USERNAME, null );
    if ( user != null )
    {
      connectionFactory.setUserName( user );
      connectionFactory.setPassword( get( properties, JMSUtil.PASSWORD, ConfigurationServiceFactory.getInstance()
          .getBbProperty( "bbconfig.messagequeue.password" ) ) );
    }
    // replicated objects are ehcache's messages and elements holding keys and values of the
    // platform's and the JDK's classes (a calendar brings its zone); no other class is read
    connectionFactory.setTrustedPackages( Arrays.asList( "java", "blackboard", "net.sf.ehcache", "sun.util.calendar" ) );

    BbJMSCacheManagerPeerProvider provider = new BbJMSCacheManagerPeerProvider( cacheManager, null, listen );
    provider.handleBrokerAdd( (TopicConnectionFactory) connectionFactory, new ActiveMQTopic( topicName ), ackMode );
    return provider;
  }

  private static String get( Properties properties, String key, String defaultValue )
  {
    String value = properties == null ? null : properties.getProperty( key );
    return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
  }
}
