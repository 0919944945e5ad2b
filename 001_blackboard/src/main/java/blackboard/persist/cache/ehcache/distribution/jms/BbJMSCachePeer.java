package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.platform.log.LogServiceFactory;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.jms.JMSCachePeer;

/**
 * The cache peer of one broker connection: publishes the replication messages of this node on the
 * replication topic and applies the messages of the other nodes to the local cache manager. Only
 * the topic is used; remote gets (a queue session) are not.
 */
public class BbJMSCachePeer extends JMSCachePeer
{
  public BbJMSCachePeer( CacheManager cacheManager, MessageProducer producer, Session producerSession )
  {
    // The null is the queue session, so this peer answers no remote gets.
    super( cacheManager, producer, producerSession, null );
  }

  /**
   * Closes the producer and its session (there is no queue session to close); a failure is logged
   * and reported as a CacheException.
   */
  @Override
  public void dispose() throws CacheException
  {
    try
    {
      // The producer is closed before the session that created it.
      messageProducer.close();
      producerSession.close();
    }
    catch ( JMSException e )
    {
      // The failure is logged here as well as rethrown.
      LogServiceFactory.getInstance().logError( "Error disposing JMS cache peer", e );
      throw new CacheException( "Error disposing JMS cache peer", e );
    }
  }
}
