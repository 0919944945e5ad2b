package blackboard.platform.redis;

/**
 * Thrown when Redis cannot be used: not configured, not reachable, or a command failed.
 */
public class RedisRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public RedisRuntimeException( String message )
  {
    super( message );
  }

  public RedisRuntimeException( String message, Throwable cause )
  {
    super( message, cause );
  }

  /**
   * With only a cause, the message is the cause's toString(), or null when the cause is null.
   */
  public RedisRuntimeException( Throwable cause )
  {
    super( cause );
  }
}
