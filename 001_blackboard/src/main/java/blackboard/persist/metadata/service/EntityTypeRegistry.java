package blackboard.persist.metadata.service;

import blackboard.persist.DataType;

/**
 * Maps the DataTypes of persistent entities to the short keys that stand for them in URLs and
 * tokens, and back.
 */
public interface EntityTypeRegistry
{
  /**
   * @throws EntityTypeNotFoundException if no entity type has the key
   */
  DataType getDataType( String key ) throws EntityTypeNotFoundException;

  /**
   * @throws EntityTypeNotFoundException if the DataType is not a registered entity type
   */
  String getKey( DataType dataType ) throws EntityTypeNotFoundException;

  /**
   * Registers an entity type under a key.
   */
  void register( String key, DataType dataType );
}
