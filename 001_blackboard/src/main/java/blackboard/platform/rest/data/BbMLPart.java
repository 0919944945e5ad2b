package blackboard.platform.rest.data;

/**
 * One part of a BbML text: a run of rich text or a file reference.
 */
public abstract class BbMLPart
{
  /**
   * @return the part as it is stored in the BbML text
   */
  public abstract String toPersistenceString();
}
