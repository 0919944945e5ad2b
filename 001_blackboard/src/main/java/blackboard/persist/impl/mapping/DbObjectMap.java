package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The object-relational map of one class: its table and the mappings of its properties.
 */
public interface DbObjectMap extends Cloneable
{
  String getTableName();

  /**
   * @return the table name followed by the alias, for a FROM clause
   */
  default String getTableName( String strTableAlias )
  {
    // A null or empty alias gives the bare table name; otherwise table users with alias u gives
    // "users u".
    return ( strTableAlias == null || strTableAlias.isEmpty() ) ? getTableName() : getTableName() + " " + strTableAlias;
  }

  /**
   * @return the default alias of the table ("" for none)
   */
  String getAliasTableName();

  /**
   * @return a new, empty object of the mapped class for the current row
   */
  Object newObjectInstance( ResultSet rst, String strTableAlias ) throws PersistenceException, SQLException;

  void addMapping( Mapping mapping );

  void removeMapping( String name );

  /**
   * @return the mapping of the named property, or null
   */
  Mapping getMapping( String name );

  /**
   * @return the mappings in the order they were added
   */
  List<Mapping> getMappingList();

  Mapping getPrimaryKeyMapping();

  void addUnmarshallingPostProcessing( UnmarshallingPostProcessing process );

  List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing();

  boolean hasLobs();

  DbMarshaller getMarshaller();

  DbUnmarshaller getUnmarshaller();

  DbUnmarshaller getUnmarshaller( String strTableAlias );

  Object getTargetValue( Object target, String mappingName ) throws PersistenceException;

  void setTargetValue( Object target, String mappingName, Object value ) throws PersistenceException;

  /**
   * @return the select list of the mapped columns under the alias, each labelled "alias__column"
   */
  String getSelectColumnListSql( String strTableAlias );

  /**
   * @return the select list of the mapped columns under the alias, for the given database
   */
  String getSelectColumnListSql( String strTableAlias, BbDatabase database );

  /**
   * @return the select list of the mapped columns without table alias or labels, for a query on
   *         the table alone (default database)
   */
  default String getSelectColumnListSql()
  {
    // Always builds the list for the default database instance, so it may differ from a list built
    // for another database.
    return MappingUtils.getSelectColumnListSql( getMappingList(), "", BbDatabase.getDefaultInstance(), false, true );
  }

  /**
   * Redeclared here so callers can clone through the interface without casting to a class.
   */
  Object clone();
}
