package blackboard.data;

/**
 * An object that carries {@link ExtendedData}: free name/value pairs stored with it.
 */
public interface HasExtendedData
{
  /**
   * Returns the name/value pairs stored with this object.
   */
  public ExtendedData getExtendedData();

  public void setExtendedData( ExtendedData extendedData );
}
