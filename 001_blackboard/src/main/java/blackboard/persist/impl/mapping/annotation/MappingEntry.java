/*
 * Holds everything read from one field's annotations that is needed to build a Mapping: names,
 * columns, flags, insert and update use, and the field's kind. FieldType classifies the field's
 * Java class and decides which Mapping AnnotationMappingFactory builds. The mutable properties
 * start at defaults and are set one by one before preProcess may overwrite some of them, such as
 * the use settings and the referenced class of a primary key.
 */
package blackboard.persist.impl.mapping.annotation;

import blackboard.base.FormattedText;
import blackboard.base.Money;
import blackboard.data.ExtendedData;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class that holds all information needed to construct a particular mapping
 * instance. This information might or might not be correct or complete.
 */
public class MappingEntry 
{
  /**
   * Matches a field's Java class to a mapping kind. fromClass checks constants in declaration
   * order and returns the first one with a class that is assignable from the field's class, so
   * order decides overlaps. A primitive double matches Double before BigDecimal is reached, so
   * BigDecimal's double.class never wins. Any enum matches JavaEnum through Enum.class, and any
   * List implementation matches JoinEntity.
   */
  public enum FieldType
  {
    String                     (String.class),
    Id                         (Id.class),
    Boolean                    (Boolean.class, boolean.class),
    Calendar                   (Calendar.class),
    JavaEnum                   (Enum.class),
    Integer                    (Integer.class, java.lang.Integer.TYPE),
    Double                     (Double.class, java.lang.Double.TYPE),
    Float                      (Float.class, java.lang.Float.TYPE),
    BigDecimal                 (BigDecimal.class, double.class),
    Long                       (Long.class, java.lang.Long.TYPE),
    FormattedText              (FormattedText.class),
    RowVersion                 (RowVersion.class),
    ExtendedData               (ExtendedData.class),
    Money                      (Money.class),
    DataType                   (DataType.class),
    JoinEntity                 (List.class),
    /**
     * A null class array makes isSupported false and makes fromClass skip this constant. It is
     * returned only when no other constant matches.
     */
    Unsupported                ((Class<?>[]) null);

    FieldType(Class<?>... classes) 
    {
      _matchingClasses = classes;
    }

    public boolean isSupported() 
    {
      return (_matchingClasses != null);
    }
    
    public static final FieldType fromClass(Class<?> clazz) 
    {
      for(FieldType type : values()) 
      {
        if(type._matchingClasses != null) 
        {      
          for(Class<?> matchingClass : type._matchingClasses) 
          {
            if(matchingClass.isAssignableFrom(clazz)) 
            {
              return type;
            }
          }
        }
      }
      
      return Unsupported;
    }
    
    /**
     * Package-private and non-final. It is null only for Unsupported.
     */
    Class<?>[]      _matchingClasses = null;
  };
  
  private String _name = null;
  private String _def = null;
  /**
   * getColumns returns this live list, so changes a caller makes to it change the entry. Order
   * matters: index 0 is the main column, and index 1 is the second column used by formatted text,
   * typed Id and two-column Money mappings.
   */
  private List<String> _columns = new ArrayList<String>();
  private boolean _isLob = false;
  private boolean _isMultiByte = false;
  /**
   * All three use settings default to Input. preProcess changes insert and update use only for
   * primary keys.
   */
  private Use   _insertUse = Use.Input;
  private Use   _updateUse = Use.Input;
  private Use   _databaseUse = Use.Input;
  private boolean _isPrimaryKey = false;
  /**
   * Stays Unsupported unless set, and createMapping rejects that value.
   */
  private FieldType _fieldType = FieldType.Unsupported;
  private Class<?> _fieldClass = null;
  private Class<?> _refersTo = null;
  /**
   * When true, a non-primary-key Id with no referenced class passes preProcess with a single
   * column.
   */
  private boolean _hasNullRefersTo = false;
  /**
   * When non-empty, createMapping loads this class by name and ignores _refersTo.
   */
  private String _refersToByName;
  private boolean _isSimple = false;
  private boolean _isVersioned = false;
  /**
   * The default of 15 matches Column.bigDecimalScale, and the value is used only for BigDecimal
   * mappings.
   */
  private int    _bigDecimalScale = 15;
  private boolean _isBigDecimalPersistedAsDouble = false;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    this._name = name;
  }

  public String getDef()
  {
    return _def;
  }

  public void setDef(String def)
  {
    this._def = def;
  }

  public List<String> getColumns()
  {
    return _columns;
  }

  public void setColumns(List<String> columns)
  {
    this._columns = columns;
  }

  public boolean isLob()
  {
    return _isLob;
  }

  public void setLob(boolean isLob)
  {
    this._isLob = isLob;
  }
  
  public boolean isMultiByte()
  {
      return _isMultiByte;
  }
  
  public void setMultiByte(boolean isMultiByte)
  {
      this._isMultiByte = isMultiByte;
  }

  public Use getInsertUse()
  {
    return _insertUse;
  }

  public void setInsertUse(Use use)
  {
    this._insertUse = use;
  }

  public boolean isPrimaryKey()
  {
    return _isPrimaryKey;
  }

  public void setPrimaryKey(boolean isPrimaryKey)
  {
    this._isPrimaryKey = isPrimaryKey;
  }

  public Use getUpdateUse()
  {
    return _updateUse;
  }

  public void setUpdateUse(Use updateUse)
  {
    this._updateUse = updateUse;
  }

  /**
   * WARNING: this is not a property that is allowed in the Column annotation
   */
  public Use getDatabaseUse()
  {
    // AnnotationMappingFactory acts only on Use.None here, turning off the mapping's database use.
    return _databaseUse;
  }

  /**
   * WARNING: this is not a property that is allowed in the Column annotation
   */
  public void setDatabaseUse(Use databaseUse)
  {
    this._databaseUse = databaseUse;
  }

  public FieldType getFieldType()
  {
    return _fieldType;
  }

  public void setFieldType(FieldType dataType)
  {
    this._fieldType = dataType;
  }

  public Class<?> getFieldClass()
  {
    return _fieldClass;
  }

  public void setFieldClass(Class<?> fieldClass)
  {
    this._fieldClass = fieldClass;
  }

  public Class<?> getRefersTo()
  {
    return _refersTo;
  }

  public void setRefersTo(Class<?> clazz)
  {
    this._refersTo = clazz;
  }

  public boolean hasNullRefersTo() 
  {
    return _hasNullRefersTo;
  }
  
  public void setNullRefersTo(boolean hasNullRefersTo) 
  {
    _hasNullRefersTo = hasNullRefersTo;
  }
  
  public void setRefersToByName(String fullyQualifiedName)
  {
    _refersToByName = fullyQualifiedName;
  }
  
  public String getRefersToByName()
  {
    return _refersToByName;
  }
  
  public boolean isSimple() 
  {
    return _isSimple;
  }

  public void setSimple(boolean isSimple) 
  {
    _isSimple = isSimple;
  }
  
  public boolean isVersioned() 
  {
    return _isVersioned;
  }

  public void setIsVersioned(boolean isVersioned) 
  {
    _isVersioned = isVersioned;
  }

  public int getBigDecimalScale()
  {
    return _bigDecimalScale;
  }

  public void setBigDecimalScale(int bigDecimalScale)
  {
    _bigDecimalScale = bigDecimalScale;
  }

  public boolean isBigDecimalPersistedAsDouble()
  {
    return _isBigDecimalPersistedAsDouble;
  }

  public void setIsBigDecimalPersistedAsDouble(boolean isBigDecimalPersistedAsDouble)
  {
    _isBigDecimalPersistedAsDouble = isBigDecimalPersistedAsDouble;
  }
}
