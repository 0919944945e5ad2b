/*
 * Forwards init and unmarshall unchanged to the unmarshaller given at construction. A subclass
 * overrides unmarshall to change the returned object, and getDelegate exposes the inner
 * unmarshaller.
 */
package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A DbUnmarshaller that hands its work to another one; subclasses change what it returns.
 */
public class DbUnmarshallerWrapper implements DbUnmarshaller
{
  private final DbUnmarshaller _delegate;

  public DbUnmarshallerWrapper( DbUnmarshaller delegate )
  {
    _delegate = delegate;
  }

  public DbUnmarshaller getDelegate()
  {
    return _delegate;
  }

  @Override
  public void init( Container container, ResultSet rst )
  {
    _delegate.init( container, rst );
  }

  @Override
  public Object unmarshall() throws SQLException, PersistenceException
  {
    return _delegate.unmarshall();
  }
}
