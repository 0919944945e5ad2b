/*
 * Collects parsed tables, the sequences of their identity columns and the other schema elements
 * grouped by kind. The package-private add methods fill it while schema files are read, and the
 * public getters read it back. Sequences sit in an insertion-ordered set, so a sequence shared by
 * two identity columns is listed once, in first-seen order. Element lists keep the order in which
 * they were added.
 */
package blackboard.db.schema;

import blackboard.db.schema.SchemaElementDefinition.ElementType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The desired structure of a schema as the schema.xml files of one or more schema folders give it:
 * tables (with their defaults tables), the sequences of their identity columns, and the scripts,
 * database entities and install hooks listed per {@link ElementType}, in file order.
 */
public class SchemaDefinition
{
  private final List<TableDefinition> _tableDefinitions = new ArrayList<>();
  /**
   * Drops a sequence equal by name and cache size to one already present, while keeping the order
   * of first addition.
   */
  private final Set<SequenceDefinition> _sequenceDefinitions = new LinkedHashSet<>();
  private final Map<ElementType, List<SchemaElementDefinition>> _elements = new EnumMap<>( ElementType.class );

  /**
   * Adds a table and the sequence of each of its identity columns.
   */
  void addTableDefinition( TableDefinition tableDef )
  {
    _tableDefinitions.add( tableDef );
    for ( ColumnDefinition column : tableDef.getColumnDefinitions() )
    {
      // A column that is not an identity column, or an identity column without a sequence, adds
      // nothing here.
      if ( column.isIdentity() && null != column.getSequence() )
      {
        _sequenceDefinitions.add( column.getSequence() );
      }
    }
  }

  void addElement( SchemaElementDefinition element, ElementType type )
  {
    // Creates a type's list when its first element arrives, so the map holds only types that have
    // elements.
    _elements.computeIfAbsent( type, t -> new ArrayList<>() ).add( element );
  }

  private List<SchemaElementDefinition> getElements( ElementType type )
  {
    List<SchemaElementDefinition> elements = _elements.get( type );
    // A type without elements gets a fresh empty list that is not stored, so adding to it changes
    // nothing; a type with elements returns its live stored list.
    return null == elements ? new ArrayList<>() : elements;
  }

  public List<TableDefinition> getTableDefinitions()
  {
    return _tableDefinitions;
  }

  public List<SequenceDefinition> getSequenceDefinitions()
  {
    // Returns a copy, so changing the result leaves the set as it is, whereas getTableDefinitions
    // returns the live list.
    return new ArrayList<>( _sequenceDefinitions );
  }

  public List<SchemaElementDefinition> getPreUpdateSQL()
  {
    return getElements( ElementType.PreUpdateSQL );
  }

  public List<SchemaElementDefinition> getPreUpdateJVMApps()
  {
    return getElements( ElementType.PreUpdateJVMApp );
  }

  public List<SchemaElementDefinition> getStoredProcedures()
  {
    return getElements( ElementType.StoredProcedure );
  }

  public List<SchemaElementDefinition> getFunctions()
  {
    return getElements( ElementType.Function );
  }

  public List<SchemaElementDefinition> getTriggers()
  {
    return getElements( ElementType.Trigger );
  }

  public List<SchemaElementDefinition> getTypes()
  {
    return getElements( ElementType.Type );
  }

  public List<SchemaElementDefinition> getPackages()
  {
    return getElements( ElementType.Package );
  }

  public List<SchemaElementDefinition> getPackagesBodies()
  {
    return getElements( ElementType.PackageBodies );
  }

  public List<SchemaElementDefinition> getViews()
  {
    return getElements( ElementType.View );
  }

  public List<SchemaElementDefinition> getPostSchemaUpdateSQL()
  {
    return getElements( ElementType.PostSchemaUpdateSQL );
  }

  public List<SchemaElementDefinition> getPostUpdateSQL()
  {
    return getElements( ElementType.PostUpdateSQL );
  }

  public List<SchemaElementDefinition> getPostUpdateJVMApps()
  {
    return getElements( ElementType.PostUpdateJVMApp );
  }
}
