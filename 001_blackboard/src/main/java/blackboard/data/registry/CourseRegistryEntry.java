/*
 * Holds one course setting as key and value, adding to the inherited registry entry a course id
 * stored in the attribute map under "CourseId" and starting unset.
 */
package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One setting of a course, stored as key and value in the course registry.
 */
public class CourseRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -3120587046718224463L;

  public static final DataType DATA_TYPE = new DataType( CourseRegistryEntry.class );

  public CourseRegistryEntry()
  {
    super();
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
  }

  public CourseRegistryEntry( Id courseId, String key, String value )
  {
    // Chaining here first registers the course id as unset, then the setters below overwrite it.
    this();
    setCourseId( courseId );
    setKey( key );
    setValue( value );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id courseId )
  {
    _bbAttributes.setId( "CourseId", courseId );
  }
}
