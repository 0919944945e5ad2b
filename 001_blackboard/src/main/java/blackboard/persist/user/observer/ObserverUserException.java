package blackboard.persist.user.observer;

import blackboard.persist.PersistenceRuntimeException;

/**
 * A lookup of observer associations was used in a way it does not support.
 */
public class ObserverUserException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = -5148027469318377420L;

  /**
   * Unchecked, so runQuery can throw it without declaring it.
   */
  public ObserverUserException( String message )
  {
    super( message );
  }
}
