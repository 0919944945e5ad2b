package blackboard.persist.impl.mapping.annotation;

import java.lang.reflect.Field;

/**
 * The MappingEntry of a {@link JoinColumn} field: it always maps a joined entity.
 */
public class JoinColumnMappingEntry extends MappingEntry
{
  private final JoinColumn _joinColumn;
  private final Field _declaringField;

  public JoinColumnMappingEntry( JoinColumn joinColumn, Field declaringField )
  {
    _joinColumn = joinColumn;
    _declaringField = declaringField;
  }

  public JoinColumn getJoinColumn()
  {
    return _joinColumn;
  }

  public Field getDeclaringField()
  {
    return _declaringField;
  }

  /**
   * @return the extra conditions of the field's {@link JoinCondition}; empty when none
   */
  public String[] getCondition()
  {
    // The annotation is read anew on each call; without it a fresh empty array is returned, never
    // null.
    JoinCondition condition = _declaringField.getAnnotation( JoinCondition.class );
    return condition == null ? new String[0] : condition.value();
  }

  @Override
  public FieldType getFieldType()
  {
    // JoinEntity whether the field is a List, a Supplier or the object itself.
    return FieldType.JoinEntity;
  }
}
