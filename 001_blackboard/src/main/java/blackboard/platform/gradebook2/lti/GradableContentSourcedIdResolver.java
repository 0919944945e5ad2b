package blackboard.platform.gradebook2.lti;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;

/**
 * Builds and reads the LTI 1.1 lis_result_sourcedid of gradable content: the gradable item and the
 * course membership of the launching student, as "&lt;item id&gt;:&lt;membership id&gt;" in external form.
 */
public final class GradableContentSourcedIdResolver
{
  private static final char SEPARATOR = ':';

  private GradableContentSourcedIdResolver()
  {
  }

  /**
   * @return the sourcedId that the tool sends back with its outcome requests
   */
  public static String toSourcedId(Id courseMembershipId, Id gradableItemId)
  {
    // Item id first, then membership id; for example, item A and membership B give "A:B". The
    // getters below depend on this order.
    return gradableItemId.toExternalString() + SEPARATOR + courseMembershipId.toExternalString();
  }

  /**
   * @return the gradable item named by the sourcedId
   * @throws IllegalArgumentException when the text is not a sourcedId built by toSourcedId
   */
  public static Id getGradableItemId(String sourcedId)
  {
    return Id.toId(GradableItem.DATA_TYPE, split(sourcedId)[0]);
  }

  /**
   * @return the course membership named by the sourcedId
   * @throws IllegalArgumentException when the text is not a sourcedId built by toSourcedId
   */
  public static Id getCourseMembershipId(String sourcedId)
  {
    return Id.toId(CourseMembership.DATA_TYPE, split(sourcedId)[1]);
  }

  private static String[] split(String sourcedId)
  {
    // A null text gets pos -1, so it takes the same exception path as text without a separator.
    int pos = (sourcedId == null) ? -1 : sourcedId.indexOf(SEPARATOR);
    // Refuses a separator in first or last place, which would leave the item part or the
    // membership part empty. Only the first separator splits the text, so any later one stays in
    // the membership part.
    if (pos <= 0 || pos == sourcedId.length() - 1)
    {
      throw new IllegalArgumentException("Not a gradable content sourcedId: " + sourcedId);
    }
    return new String[] { sourcedId.substring(0, pos), sourcedId.substring(pos + 1) };
  }
}
