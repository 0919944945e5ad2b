/*
 * Builds a MappingEntry that describes how one reflected field maps to database columns, by
 * reading the field's persistence annotations in a fixed sequence. A field without Column yields
 * null, and JoinColumn selects the join subclass. The remaining annotations then set column names,
 * usage, key, reference, type and version flags on whichever entry was chosen.
 */
package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.RowVersion;

import java.lang.reflect.Field;
import java.util.Arrays;

public class MappingEntryFactory
{
  /**
   * Returns a MappingEntry or a subclass with the appropriate fields set as
   * documented by various annotations. Returns null if no Column annotation.
   * 
   * @param field
   * @return mapping entry (or null if no Column annotation)
   */
  public static final MappingEntry create(Field field)
  {
    if (!field.isAnnotationPresent(Column.class))
      return null;

    // start w/ parent class before determining subclass
    MappingEntry entry;
    // The subclass is picked before any setter runs, so every shared setter below applies to
    // either kind of entry.
    if (field.isAnnotationPresent(JoinColumn.class))
    {
      JoinColumn joinColumn = field.getAnnotation(JoinColumn.class);
      entry = new JoinColumnMappingEntry(joinColumn, field);
    }
    else
      entry = new MappingEntry();
    
    entry.setName(field.getName());
    
    Column column = field.getAnnotation(Column.class);
    // Column.value lists the column names, and the other Column attributes are copied onto the
    // entry unchanged.
    entry.setColumns(Arrays.asList(column.value()));
    entry.setDef(column.def());
    entry.setLob(column.lob());
    entry.setMultiByte(column.multiByte());
    entry.setSimple(column.simple());
    entry.setBigDecimalScale(column.bigDecimalScale());
    entry.setIsBigDecimalPersistedAsDouble(column.bigDecimalPersistedAsDouble());
   
    DatabaseUse databaseUse = field.getAnnotation(DatabaseUse.class);
    // An explicit DatabaseUse(false) forces all three uses to None and ignores InsertUse and
    // UpdateUse. Otherwise insert and update use are set only when their own annotation is
    // present.
    if (null != databaseUse && !databaseUse.value())
    {
      entry.setDatabaseUse(Use.None);
      entry.setInsertUse(Use.None);
      entry.setUpdateUse(Use.None);
    }
    else
    {
      InsertUse insertUse = field.getAnnotation(InsertUse.class);
      if (null != insertUse)
        entry.setInsertUse(insertUse.value());
      UpdateUse updateUse = field.getAnnotation(UpdateUse.class);
      if (null != updateUse)
        entry.setUpdateUse(updateUse.value());
    }
    entry.setPrimaryKey(field.isAnnotationPresent(PrimaryKey.class));
    
    RefersTo refersTo = field.getAnnotation(RefersTo.class);
    if (null != refersTo)
    {
      entry.setRefersTo(refersTo.value());
      entry.setRefersToByName(refersTo.name());
    }

    if (field.isAnnotationPresent(NullRefersTo.class))
      entry.setNullRefersTo(true);
    
    Class<?> fieldClass = field.getType();
    entry.setFieldClass(fieldClass);
    // The field type category is derived from the declared Java class that was just stored.
    entry.setFieldType(MappingEntry.FieldType.fromClass(entry.getFieldClass()));
    
    if (field.isAnnotationPresent(Version.class))
    {
      Class<?> clazz = field.getType();
      // This check runs only when assertions are enabled; without them, a Version annotation on
      // any field type still marks the entry as versioned.
      assert (clazz.equals(RowVersion.class))
          : "@Version should be annotated on RowVersion";
      
      entry.setIsVersioned(true);
    }
    
    return entry;
  }
}
