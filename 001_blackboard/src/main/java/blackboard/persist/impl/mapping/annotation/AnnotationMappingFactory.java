/*
 * Builds and caches the object-to-database column map for a class that carries a @Table annotation
 * naming its table, alias and primary key sequence. getMap looks the class up in a shared
 * concurrent cache; on a miss, createMap walks the class's fields. Each field that
 * MappingEntryFactory turns into a MappingEntry has defaults filled in by preProcess and is then
 * converted into a concrete Mapping by createMapping, which switches on the entry's FieldType.
 * Callers get the result of clone() on the cached map rather than the cached instance. flushCache
 * drops the entries whose class came from a given class loader.
 */
package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DataTypeMapping;
import blackboard.persist.impl.mapping.DateCreatedMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DoubleMapping;
import blackboard.persist.impl.mapping.ExtendedDataMapping;
import blackboard.persist.impl.mapping.ExtendedDataSimpleMapping;
import blackboard.persist.impl.mapping.FieldObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.JoinColumnMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MoneyMapping;
import blackboard.persist.impl.mapping.RowVersionMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.impl.mapping.TypedIdMapping;
import blackboard.persist.impl.mapping.annotation.MappingEntry.FieldType;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * AnnotationMappingFactory is the internal factory class for DbObjectMap
 * instances for DbObject classes. It uses an internal hash-map to handle all
 * caching of instances previously created.
 */
public class AnnotationMappingFactory
{
  /**
   * Leading marker stripped from a field name to form the mapping name when the entry has no def;
   * for example, field "_title" gives the mapping name "title".
   */
  private static final String       PREFIX        = "_";

  /**
   * Keyed by mapped class and shared by all callers. A load factor of 0.9 and a concurrency level
   * of 1 size the ConcurrentHashMap. Entries stay until flushCache removes them.
   */
  private static final Map<Class<?>, DbObjectMap> CACHE = new ConcurrentHashMap<>(16, 0.9f, 1);
  
  public static DbObjectMap getMap(Class<?> clazz)
  {
    DbObjectMap map = CACHE.get(clazz);
    // A miss builds the map from annotations. If the class lacks @Table, createMap throws before
    // put, so nothing is cached for it.
    if (map == null)
    {
      map = createMap(clazz);
      CACHE.put(clazz, map);
    }
    
    // Hands out a clone of the cached map instead of the instance held in CACHE.
    return (DbObjectMap)map.clone();
  }
  
  public static void flushCache(ClassLoader classLoader) 
  {
    // Loaders are compared by identity, so classes from a parent or child loader are kept.
    // Removing during keySet iteration is allowed by ConcurrentHashMap's weakly consistent
    // iterators.
    for(Class<?> key : CACHE.keySet()) 
    {
      if(classLoader == key.getClassLoader()) 
      {
        CACHE.remove(key);
      }
    }
  }
  
  /**
   * A DbObjectMap instance is created for a class by searching through that
   * class' properties to create a set of Mappings. These mappings form the
   * object to database relational mapping.
   */
  private static final DbObjectMap createMap(Class<?> clazz)
  {
    // Table name, alias and sequence all come from this annotation, so a class without it cannot
    // be mapped at all.
    Table tableAnn = clazz.getAnnotation(Table.class);
    if(tableAnn == null) {
      throw new RuntimeException("The specified class must contain a @Table annotation");
    }
    
    String        table = tableAnn.value();
    String        tableAlias = tableAnn.alias();
    String        primarySequence = tableAnn.primarySequence();
    
    DbObjectMap   map = new FieldObjectMap(clazz, table, tableAlias, primarySequence);
    
    // Fields are gathered with Object.class as the stop class. Mappings are added in the order
    // this list returns them.
    List<Field> fields = ReflectionUtil.getAllFields(clazz, Object.class);
    for(Field field : fields) 
    {
      // A null entry means the field is not mapped, and it is skipped.
      MappingEntry entry = MappingEntryFactory.create(field);
      if(entry != null) 
      {
        map.addMapping(createMapping(preProcess(entry, clazz)));
      }
    }
    
    return map;
  }

  /**
   * Fixes up the MappingEntry with sensible default assuming the MappingEntry
   * object is valid but might have incomplete information .
   */
  private static MappingEntry preProcess(MappingEntry entry, Class<?> clazz) 
  {
    // A primary key is forced to insert use Output and update use None, overriding whatever the
    // entry carried.
    if(entry.isPrimaryKey())  {
      entry.setInsertUse(Use.Output);
      entry.setUpdateUse(Use.None);
    }
    
    if(entry.getFieldType() == FieldType.Id) 
    {
      // An Id entry without a referenced class is only accepted in three cases: it is the primary
      // key, its null-refers-to flag is set, or it has exactly two columns. For example, columns
      // ["owner_pk1", "owner_type"] pass, and createMapping later makes a TypedIdMapping from
      // them.
      if(entry.getRefersTo() == null) 
      {
        if(entry.isPrimaryKey()) 
        {
          // A primary key Id refers to the class being mapped.
          entry.setRefersTo(clazz);
        }
        else 
        {
          if(!entry.hasNullRefersTo() && entry.getColumns().size() != 2) 
          {
            String msg = "Non-primary key fields of type Id must also include a RefersTo annotation or additional column for dynamic data type.";
            
            throw new RuntimeException(msg);
          }
        }
      }
    }
    
    return entry;
  }
  
  /**
   * After a MappingEntry object is validated and updated with default values,
   * the MappingEntry object is passed to createMapping which works to create
   * the right Mapping to handle the underlying field.
   */
  private static Mapping createMapping(MappingEntry entry) 
  {
    FieldType     fieldType = entry.getFieldType();
    
    // Unsupported entries are rejected here, before any name or column is read.
    if(entry.getFieldType().isSupported() == false) 
    {
      throw new RuntimeException("Entry has an unsupported field type");
    }
    
    AbstractMapping   mapping = null;
    String        mappingName = entry.getDef();
    String        physicalName = entry.getName();
    
    // With no def, the mapping name is the field name minus a leading "_". For example,
    // "_courseId" gives "courseId", and "count" stays "count".
    if(StringUtil.isEmpty(mappingName)) 
    {
      if(physicalName.startsWith(PREFIX))
      {
        mappingName = physicalName.substring(PREFIX.length()); 
      }
      else 
      {
        mappingName = physicalName;  
      }
    }
    
    switch(fieldType) 
    {
      // Scale and the store-as-double flag come from the entry, with defaults of 15 and false.
      case BigDecimal:

        mapping = new BigDecimalMapping(mappingName, entry.getColumns().get(0),
        entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse()
            .toDbMappingUse(), entry.isPrimaryKey(), entry.getBigDecimalScale(),
            entry.isBigDecimalPersistedAsDouble());
        break;

      case Boolean:
        mapping =   new BooleanMapping(mappingName, entry.getColumns().get(0),
        entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        break;
        
      case Calendar:
        String columnName = entry.getColumns().get(0); 
        
        // The names "createdDate" and "modifiedDate" get dedicated mappings built from the column
        // alone, so the entry's insert use, update use and primary key flag are not passed to
        // them.
        if (mappingName.equals("createdDate")) {
          mapping =  new DateCreatedMapping(columnName);
        } else if (mappingName.equals("modifiedDate")) {
          mapping = new DateModifiedMapping(columnName);
        } else {
          mapping = new CalendarMapping(mappingName, columnName,
              entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }
        
        break;
        
      case DataType:
        mapping = new DataTypeMapping(mappingName, entry.getColumns().get(0), 
        entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        break;
        
      case Double:
        mapping =   new DoubleMapping(mappingName, entry.getColumns().get(0),
                  entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        break;
        
      case ExtendedData:
          // The simple flag alone chooses between the two extended-data mappings. Neither receives
          // the primary key flag.
          if(entry.isSimple())
              mapping = new ExtendedDataSimpleMapping(mappingName, entry.getColumns().get(0), entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse());
          else
              mapping = new ExtendedDataMapping(mappingName, entry.getColumns().get(0), entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse());
          break;
          
      case Float:
        mapping =   new FloatMapping(mappingName, entry.getColumns().get(0),
                  entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        break;

      case FormattedText:
        // Formatted text reads two columns, so an entry with fewer makes get(1) throw
        // IndexOutOfBoundsException.
        if(entry.isLob()) 
        {
          mapping =   new FormattedTextClobMapping(mappingName, entry.getColumns().get(0), entry.getColumns().get(1), 
          entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }
        else
        {
          mapping =   new FormattedTextMapping(mappingName, entry.getColumns().get(0), entry.getColumns().get(1), 
            entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }
        break;

      case Id:
        // There are three routes for an Id. If a class name is given, it is loaded by name; a
        // failure to load is swallowed and clazz stays null, which is passed to DataType without
        // the NULL_DATA_TYPE substitution that getDataType applies. Otherwise, two columns give a
        // TypedIdMapping, and anything else uses the referenced class.
        if(entry.getRefersToByName() != null && entry.getRefersToByName().length() > 0) 
        {
          Class<?>      clazz = null;
          try 
          {
            clazz = Class.forName(entry.getRefersToByName());
          }
          catch(Exception e) {}
          mapping = new IdMapping(mappingName, new DataType(clazz), entry.getColumns().get(0),
                              entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }
        else if (entry.getColumns().size() == 2)
        {
          mapping = new TypedIdMapping(mappingName, entry.getColumns().get(0), entry.getColumns().get(1), 
              entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }  
        else 
        {
          mapping = new IdMapping(mappingName, getDataType(entry.getRefersTo()), entry.getColumns().get(0),
                              entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }
        break;

      case Integer:
        mapping =   new IntegerMapping(mappingName, entry.getColumns().get(0),
                  entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        break;
        
      case JavaEnum:
        // The enum constants of the field's declared class are passed to the mapping. No primary
        // key flag is passed.
        mapping = new JavaEnumMapping(mappingName, entry.getColumns().get(0), 
                  entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), (Enum[])entry.getFieldClass().getEnumConstants());
                  break;

      case Long:
        mapping =   new LongMapping(mappingName, entry.getColumns().get(0),
                  entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        break;

      case Money:
        int numColumns = entry.getColumns().size();
        // Exactly one or two columns are accepted; zero or three columns both throw.
        if(numColumns == 1) 
        {
          mapping = new MoneyMapping(mappingName, entry.getColumns().get(0), entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }
        else if(numColumns == 2) 
        {
          mapping = new MoneyMapping(mappingName, entry.getColumns().get(0), entry.getColumns().get(1),
                                    entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey());
        }
        else         
        {
          throw new RuntimeException("Too few/many columns declared for Money mapping");
        }
        break;
        
      case RowVersion:
        // Row versions take only the column and the versioned flag; use settings and the primary
        // key flag are ignored.
        mapping =   new RowVersionMapping(mappingName, entry.getColumns().get(0), entry.isVersioned());
        break;

      case JoinEntity:
        // The assert runs only when assertions are enabled. Without it, a plain MappingEntry fails
        // the cast with ClassCastException.
        assert entry instanceof JoinColumnMappingEntry : "@JoinColumn is required for joined entity";
        mapping = createJoinColumnMapping((JoinColumnMappingEntry)entry);
        break;
        
      case String:
        // The lob flag chooses a CLOB column; otherwise a plain string column is used. Both
        // receive the multi-byte flag.
        if(entry.isLob()) 
        {
          mapping =   new ClobMapping(mappingName, entry.getColumns().get(0), 
          entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey(), entry.isMultiByte());
        }
        else 
        {
          mapping =   new StringMapping(mappingName, entry.getColumns().get(0), 
            entry.getInsertUse().toDbMappingUse(), entry.getUpdateUse().toDbMappingUse(), entry.isPrimaryKey(), entry.isMultiByte());            
        }
        break;
        
      default:
        // Every FieldType constant except Unsupported has a case above, and Unsupported is
        // rejected earlier, so with the constants shown this branch is not reached.
        throw new RuntimeException("Unrecognized field type encountered \"" + fieldType +"\"");
    }
    
    // The physical name keeps the raw field name, including any "_" prefix that was dropped from
    // the mapping name.
    mapping.setPhysicalName(physicalName);
    
    // Only Use.None is acted on. Any other database use leaves the mapping's own default in place.
    if(entry.getDatabaseUse() == Use.None) 
    {
      mapping.setDatabaseUse(blackboard.persist.impl.mapping.Mapping.Use.NONE);
    }
    
    return mapping;
  }

  /**
   * returns an appropriate DataType for the specified class 
   * @param clazz
   */
  private static DataType getDataType(Class<?> clazz) 
  {
    // A missing referenced class becomes NULL_DATA_TYPE instead of a DataType wrapping null.
    if(clazz == null) 
    {
      return DataType.NULL_DATA_TYPE;
    }
    
    return new DataType(clazz);
  }

  /**
   * Creates a JoinColumnMapping instance from the set properties in the
   * provided JoinColumnMappingEntry.
   * @param joinEntry
   */
  private static JoinColumnMapping createJoinColumnMapping(JoinColumnMappingEntry joinEntry) 
  {
    JoinColumn info = joinEntry.getJoinColumn();
    
    DbObjectMap map = null;
    // Void.class marks "no map class". Otherwise the class's static MAP field is read
    // reflectively, since get(null) works only for static fields.
    if(!info.mapClass().equals(Void.class))
    {
      try
      {
        map = (DbObjectMap)info.mapClass().getDeclaredField("MAP").get(null);
      }
      catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e)
      {
        // With assertions enabled, the assert fails first with the reflection message. Otherwise
        // the error is wrapped in a RuntimeException.
        assert false : e.getMessage();
        throw new RuntimeException(e);
      }
    }
    
    Field declaringField = joinEntry.getDeclaringField(); 
    Class<?> elemClass;
    Class<?> collectionClass;
    
    // For List or Supplier fields, the element class is the first type argument. For example,
    // List<Foo> gives elemClass Foo and collectionClass List. A wildcard or type variable argument
    // would fail the cast to Class. Any other field type is a single joined object with no
    // collection class.
    if(declaringField.getType().equals(List.class) || 
       declaringField.getType().equals(Supplier.class)) 
    {
      elemClass = (Class<?>)((ParameterizedType)declaringField.getGenericType()).getActualTypeArguments()[0];
      collectionClass = declaringField.getType();
    }
    else 
    {
      elemClass = declaringField.getType();
      collectionClass = null;
    }
    
    // The column list is copied into an array in its declared order, together with the
    // annotation's value and the entry's join condition.
    return new JoinColumnMapping(joinEntry.getName(), 
                                 joinEntry.getColumns().toArray(new String[0]), 
                                 info.value(),
                                 joinEntry.getCondition(), 
                                 map, 
                                 elemClass, 
                                 collectionClass);
  }
}
