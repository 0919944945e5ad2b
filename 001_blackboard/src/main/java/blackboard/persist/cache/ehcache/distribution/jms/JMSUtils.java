package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.platform.log.LogServiceFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Quiet closing of JMS resources: each method accepts null, and a failure to close is logged, not
 * thrown, so that the remaining resources are still released.
 */
public final class JMSUtils
{
  /**
   * Only static helpers; the class is never instantiated.
   */
  private JMSUtils()
  {
  }

  public static void closeMessageProducer( MessageProducer producer )
  {
    if ( producer != null )
    {
      try
      {
        producer.close();
      }
      catch ( JMSException e )
      {
        logCloseError( "message producer", e );
      }
    }
  }

  public static void closeMessageConsumer( MessageConsumer consumer )
  {
    if ( consumer != null )
    {
      try
      {
        consumer.close();
      }
      catch ( JMSException e )
      {
        logCloseError( "message consumer", e );
      }
    }
  }

  public static void closeSession( Session session )
  {
    if ( session != null )
    {
      try
      {
        session.close();
      }
      catch ( JMSException e )
      {
        logCloseError( "session", e );
      }
    }
  }

  /**
   * Closes the connection; one that delivers messages to listeners is stopped first, so that no
   * message arrives while it closes.
   *
   * @param listening whether the connection delivers messages
   */
  public static void closeConnection( Connection connection, boolean listening )
  {
    if ( connection != null )
    {
      try
      {
        // A connection that delivers no messages to listeners is closed without being stopped.
        if ( listening )
        {
          connection.stop();
        }
        connection.close();
      }
      catch ( JMSException e )
      {
        logCloseError( "connection", e );
      }
    }
  }

  private static void logCloseError( String what, JMSException e )
  {
    // For example: "Error closing JMS session".
    LogServiceFactory.getInstance().logError( "Error closing JMS " + what, e );
  }
}
