package blackboard.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the attribute-based data objects. The object's state is kept in
 * {@link #_bbAttributes}; the id is the attribute {@link BbObjectDef#ID}, the dates are
 * {@link BbObjectDef#CREATED_DATE} and {@link BbObjectDef#MODIFIED_DATE}. Subclasses declare a public
 * static DATA_TYPE, which {@link #getDataType()} returns unless they override it.
 */
public abstract class BbObject implements IBbObject, StateTracker, Serializable, Cloneable
{
  private static final long serialVersionUID = -1840232567373349426L;

  /**
   * Caches each class's DATA_TYPE so the reflective lookup runs once per class. Classes without
   * one are never cached, so their lookup repeats on every call.
   */
  private static final Map<Class<?>, DataType> DATA_TYPES = new ConcurrentHashMap<Class<?>, DataType>();

  /**
   * The attributes that hold this object's state.
   */
  protected BbAttributes _bbAttributes = new BbAttributes();

  protected BbObject()
  {
    // Set first, so the id and date getters find these attributes on every new object.
    _bbAttributes.setId( BbObjectDef.ID, newUnsetId() );
    _bbAttributes.setCalendar( BbObjectDef.CREATED_DATE, null );
    _bbAttributes.setCalendar( BbObjectDef.MODIFIED_DATE, null );
  }

  private Id newUnsetId()
  {
    DataType dataType = lookupDataType( getClass() );
    // A class without a DATA_TYPE gets the shared Id.UNSET_ID instead of a typed one.
    return dataType == null ? Id.UNSET_ID : Id.newId( dataType );
  }

  /**
   * Reads the public static DATA_TYPE of the given class (or of a superclass), or null when there
   * is none.
   */
  private static DataType lookupDataType( Class<?> cls )
  {
    DataType dataType = DATA_TYPES.get( cls );
    if ( dataType == null )
    {
      try
      {
        // getField also finds public fields inherited from superclasses and interfaces, so a
        // subclass without its own DATA_TYPE uses its parent's.
        Field field = cls.getField( "DATA_TYPE" );
        dataType = (DataType) field.get( null );
      }
      catch ( NoSuchFieldException | IllegalAccessException | ClassCastException e )
      {
        // A missing field, a field that cannot be read, or a value that is not a DataType all
        // count as no type.
        return null;
      }
      if ( dataType != null )
      {
        // Only found types are stored, since ConcurrentHashMap takes no null values.
        DATA_TYPES.put( cls, dataType );
      }
    }
    return dataType;
  }

  /**
   * Returns a copy of this object with its own copy of the attributes, so that changing the copy
   * leaves this object as it is. Attribute values that are objects are shared.
   */
  @Override
  public Object clone()
  {
    try
    {
      BbObject copy = (BbObject) super.clone();
      // Without this the copy would share the attribute set, and a change to one object would show
      // in the other.
      copy._bbAttributes = (BbAttributes) _bbAttributes.clone();
      return copy;
    }
    catch ( CloneNotSupportedException e )
    {
      // BbObject implements Cloneable, so this is not expected. Wrapping keeps clone() free of
      // checked exceptions.
      throw new IllegalStateException( e );
    }
  }

  @Override
  public BbAttributes getBbAttributes()
  {
    return _bbAttributes;
  }

  @Override
  public Id getId()
  {
    return _bbAttributes.getSafeId( BbObjectDef.ID );
  }

  @Override
  public void setId( Id id )
  {
    _bbAttributes.setId( BbObjectDef.ID, id );
  }

  /**
   * Returns the public static DATA_TYPE that the concrete class declares.
   *
   * @throws IllegalStateException when the class declares none and does not override this method
   */
  @Override
  public DataType getDataType()
  {
    DataType dataType = lookupDataType( getClass() );
    if ( dataType == null )
    {
      throw new IllegalStateException( getClass().getName() + " declares no public static DATA_TYPE" );
    }
    return dataType;
  }

  @Override
  public Calendar getCreatedDate()
  {
    return _bbAttributes.getCalendar( BbObjectDef.CREATED_DATE );
  }

  @Override
  public void setCreatedDate( Calendar createdDate )
  {
    _bbAttributes.setCalendar( BbObjectDef.CREATED_DATE, createdDate );
  }

  @Override
  public Calendar getModifiedDate()
  {
    return _bbAttributes.getCalendar( BbObjectDef.MODIFIED_DATE );
  }

  @Override
  public void setModifiedDate( Calendar modifiedDate )
  {
    _bbAttributes.setCalendar( BbObjectDef.MODIFIED_DATE, modifiedDate );
  }

  /**
   * The base object carries no constraints of its own (id and dates are set by the persistence
   * layer); subclasses override this to check their fields and call it first.
   */
  @Override
  public void validate() throws ValidationException
  {
    // Nothing to check at this level.
  }

  /**
   * Saves the object through the database persister of its data type: the persister named
   * "&lt;type class&gt;DbPersister" (for example CourseMembershipDbPersister), whose
   * persist(&lt;type&gt;) method is called with this object.
   *
   * @throws PersistenceException when there is no such persister or saving fails
   * @throws ValidationException when the object is not valid
   */
  public void persist() throws PersistenceException, ValidationException
  {
    // Only the simple name is used, so type classes in different packages with the same simple
    // name map to the same persister.
    String persisterType = getDataType().getTypeClass().getSimpleName() + "DbPersister";
    Persister persister = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister( persisterType );
    Method persistMethod = null;
    // getMethods() lists public methods, inherited ones included, in no fixed order. The first
    // one-parameter persist that accepts this object is taken.
    for ( Method method : persister.getClass().getMethods() )
    {
      if ( method.getName().equals( "persist" ) && method.getParameterCount() == 1
           && method.getParameterTypes()[0].isInstance( this ) )
      {
        persistMethod = method;
        break;
      }
    }
    if ( persistMethod == null )
    {
      throw new PersistenceException( persisterType + " cannot persist " + getClass().getName() );
    }
    try
    {
      persistMethod.invoke( persister, this );
    }
    catch ( InvocationTargetException e )
    {
      // Unwraps the reflection wrapper so callers see the persister's own exception. Any other
      // checked exception or Error is wrapped in a PersistenceException.
      Throwable cause = e.getCause();
      if ( cause instanceof PersistenceException )
      {
        throw (PersistenceException) cause;
      }
      if ( cause instanceof ValidationException )
      {
        throw (ValidationException) cause;
      }
      if ( cause instanceof RuntimeException )
      {
        throw (RuntimeException) cause;
      }
      throw new PersistenceException( cause );
    }
    catch ( IllegalAccessException e )
    {
      throw new PersistenceException( e );
    }
  }

  /**
   * Returns whether any attribute changed since the object was loaded or saved.
   */
  @Override
  public boolean getIsDirty()
  {
    return _bbAttributes.getIsDirty();
  }

  /**
   * Marks the object and all its attributes as changed or as saved.
   */
  @Override
  public void setIsDirty( boolean isDirty )
  {
    _bbAttributes.setIsDirtyCascading( isDirty );
  }

  /**
   * Two objects are equal when they are of the same class and have the same set id. Objects
   * without a set id are equal only to themselves.
   */
  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    Id id = getId();
    // Unset ids never match, so two new objects are never equal. Equality follows the id alone,
    // not the other attributes.
    return Id.isValid( id ) && id.equals( ( (BbObject) obj ).getId() );
  }

  @Override
  public int hashCode()
  {
    Id id = getId();
    // Must agree with equals. Setting an id after the object is put in a hash set or map changes
    // its hash.
    return Id.isValid( id ) ? id.hashCode() : System.identityHashCode( this );
  }

  @Override
  public String toString()
  {
    String sep = System.lineSeparator();
    // Uses lookupDataType rather than getDataType so toString never throws for a class without
    // DATA_TYPE.
    DataType dataType = lookupDataType( getClass() );
    StringBuilder str = new StringBuilder();
    str.append( "Object Type: " ).append( dataType == null ? getClass().getName() : dataType.getName() ).append( sep );
    str.append( _bbAttributes.toString() );
    return str.toString();
  }
}
