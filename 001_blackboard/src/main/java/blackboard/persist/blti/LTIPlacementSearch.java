package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.Id;

/**
 * Search criteria for LTI placements. Each field that is set (not null) narrows the search; with
 * no field set every placement matches.
 */
public class LTIPlacementSearch
{
  private Id _authorId;
  private String _name;
  private String _handle;
  private BasicLTIPlacement.Type _type;
  /**
   * A Boolean rather than a boolean, so that null can mean "either"; see getAutoCreated.
   */
  private Boolean _autoCreated;

  public Id getAuthorId()
  {
    return _authorId;
  }

  /**
   * Passing null to this or any other setter drops that criterion from the search.
   */
  public void setAuthorId(Id authorId)
  {
    _authorId = authorId;
  }

  /**
   * @return text that the placement's name contains
   */
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getHandle()
  {
    return _handle;
  }

  public void setHandle(String handle)
  {
    _handle = handle;
  }

  public BasicLTIPlacement.Type getType()
  {
    return _type;
  }

  public void setType(BasicLTIPlacement.Type type)
  {
    _type = type;
  }

  /**
   * @return true for placements created automatically, false for the others (including those
   *         with no value), null for both
   */
  public Boolean getAutoCreated()
  {
    return _autoCreated;
  }

  public void setAutoCreated(Boolean autoCreated)
  {
    _autoCreated = autoCreated;
  }
}
