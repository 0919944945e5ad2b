package blackboard.platform.tagging;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A free-text tag that users attach to items (discussion posts, report bundles). One row per
 * distinct value; items refer to it through their own link tables.
 */
@Table( "tag" )
public class Tag extends AbstractIdentifiable
{
  /**
   * Shared data type returned by every tag instance.
   */
  public static final DataType DATA_TYPE = new DataType( Tag.class );

  @Column( "tag_value" )
  private String _value;

  /**
   * No-argument constructor for the annotation mapping, which fills _value from tag_value.
   */
  public Tag()
  {
  }

  public Tag( String value )
  {
    _value = value;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue( String value )
  {
    _value = value;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  @Override
  public String toString()
  {
    // Returns the raw value, which is null for a tag built without one.
    return _value;
  }
}
