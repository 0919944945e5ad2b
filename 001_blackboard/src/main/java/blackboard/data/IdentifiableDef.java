package blackboard.data;

/**
 * Attribute names shared by identifiable data objects.
 */
public interface IdentifiableDef
{
  /**
   * Same value as BbObjectDef.ID, so both name one attribute.
   */
  public static final String ID = "id";
}
