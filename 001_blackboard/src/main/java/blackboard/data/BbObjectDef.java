package blackboard.data;

/**
 * Attribute names shared by every {@link BbObject}.
 */
public interface BbObjectDef
{
  /**
   * Same value as IdentifiableDef.ID, so both name one attribute.
   */
  public static final String ID = "id";
  public static final String CREATED_DATE = "createdDate";
  public static final String MODIFIED_DATE = "modifiedDate";
}
