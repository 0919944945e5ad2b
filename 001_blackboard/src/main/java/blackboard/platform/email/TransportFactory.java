/*
 * Supplies SMTP Transport objects to an Apache Commons Pool. create opens a connected transport
 * from the Session it was given, and wrap puts it in a DefaultPooledObject. validateObject reports
 * whether the transport is still connected, and destroyObject closes it.
 */
package blackboard.platform.email;

import blackboard.platform.log.LogServiceFactory;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

class TransportFactory extends BasePooledObjectFactory<Transport>
{
  private Session _session;
  
  public TransportFactory(Session session)
  {
    _session = session;
  }
  
  @Override
  public Transport create() throws Exception
  {
    Transport t;
    try {
      // A missing SMTP provider or a failed connect is logged as a recurring error and rethrown as
      // a RuntimeException, so no unconnected transport is returned.
      t = _session.getTransport("smtp");
    } catch (NoSuchProviderException e) {
      LogServiceFactory.getInstance().logRecurringError("Error initializing e-mail server connection ", e);
      throw new RuntimeException("Error initializing e-mail server connection ", e);
    }
    
    try {
      t.connect();
    } catch (MessagingException e) {
      LogServiceFactory.getInstance().logRecurringError("Error initializing e-mail server connection ", e);
      throw new RuntimeException("Error initializing e-mail server connection ", e);
    }
    
    return t;
  }
  
  @Override
  public PooledObject<Transport> wrap(Transport t)
  {
    return new DefaultPooledObject<Transport>(t);
  }
  
  public void destroyObject(PooledObject<Transport> p) throws Exception
  {
    Transport t  = p.getObject();
    
    t.close();
  }
  
  public boolean validateObject(PooledObject<Transport> p)
  {
    Transport  t = p.getObject();
    
    // A transport whose connection has dropped fails validation, so the pool may destroy it
    // instead of handing it out again.
    return t.isConnected();
  }
}
