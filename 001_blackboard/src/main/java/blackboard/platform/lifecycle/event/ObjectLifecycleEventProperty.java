package blackboard.platform.lifecycle.event;

/**
 * One changed property of an object in a lifecycle event: its name, and its values before and
 * after the change (either may be null, e.g. the new value of a deleted object).
 */
public interface ObjectLifecycleEventProperty
{
  /** @return the name of the property */
  String getProperty();

  /** @return the value before the change */
  String getOldValue();

  /** @return the value after the change */
  String getNewValue();
}
