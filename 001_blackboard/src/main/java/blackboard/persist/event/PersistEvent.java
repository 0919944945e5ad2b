package blackboard.persist.event;

import blackboard.data.Identifiable;
import blackboard.persist.DataType;

/**
 * The event that an object of a DataType was persisted. Listeners subscribe with an event of the
 * DataType they watch; the emitted event carries the persisted object as its payload.
 *
 * @param <T> the type of the persisted objects
 */
public class PersistEvent<T extends Identifiable>
{
  /**
   * EventBus keys listeners by this value, so subscribing and emitting must use equal DataTypes.
   */
  private final DataType _dataType;
  private T _payload;

  public PersistEvent( DataType dataType )
  {
    _dataType = dataType;
  }

  /**
   * Sets the persisted object.
   *
   * @return this event
   */
  public PersistEvent<T> withArg( T payload )
  {
    // Replaces any earlier payload; one instance emitted twice carries only the last payload.
    _payload = payload;
    return this;
  }

  public DataType getDataType()
  {
    return _dataType;
  }

  /**
   * @return the persisted object; null on the event a listener subscribed with
   */
  public T getPayload()
  {
    return _payload;
  }

  @Override
  public String toString()
  {
    // Uses the payload's own toString, which EventBus puts into its error log.
    return "PersistEvent[" + _dataType + ", " + _payload + "]";
  }
}
