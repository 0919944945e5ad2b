package blackboard.persist.metadata;

import java.util.List;

/**
 * A property that takes one of a fixed set of values.
 */
public interface EnumeratedAttributeDefinition extends PropertyAttributeDefinition
{
  /** @return the values the property may take, as they are stored */
  List<String> getEnumeratedValues();
}
