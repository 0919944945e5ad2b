package blackboard.platform.rest.file.attachment;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An object that content system resource links hang from (a content file, an attempt, a content
 * item for its embedded files), and whether its links are for embedded files or for attachments.
 */
public class ParentOfResourcelink
{
  /**
   * Both fields are final, so an entry cannot change once built.
   */
  private final Id _parentIdOfResourceLink;
  private final boolean _embedded;

  /**
   * @param parentIdOfResourceLink id of the object the resource links hang from
   * @param embedded true if the links are for files embedded in the object's text
   */
  public ParentOfResourcelink(Id parentIdOfResourceLink, boolean embedded)
  {
    _parentIdOfResourceLink = parentIdOfResourceLink;
    _embedded = embedded;
  }

  /**
   * @param parentIds ids of the objects the resource links hang from
   * @param embedded true if the links are for embedded files
   * @return one entry per id, in the order of the collection
   */
  public static List<ParentOfResourcelink> fromIds(Collection<Id> parentIds, boolean embedded)
  {
    List<ParentOfResourcelink> result = new ArrayList<ParentOfResourcelink>();
    // A null collection gives an empty list instead of an error.
    if (null != parentIds)
    {
      for (Id id : parentIds)
      {
        result.add(new ParentOfResourcelink(id, embedded));
      }
    }
    return result;
  }

  public Id getParentIdOfResourceLink()
  {
    return _parentIdOfResourceLink;
  }

  public boolean isEmbedded()
  {
    return _embedded;
  }

  @Override
  public String toString()
  {
    // An embedded parent prints as "ParentOfResourcelink[<id>, embedded]", any other parent
    // without the ", embedded" suffix.
    return "ParentOfResourcelink[" + _parentIdOfResourceLink + (_embedded ? ", embedded]" : "]");
  }
}
