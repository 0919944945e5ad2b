package blackboard.platform.nautilus.service.internal;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;

import java.util.Set;

/**
 * Operations of the discovery manager used inside the notification service (blitzes, filtering
 * of recipients, bulk removal), beside the public DiscoveryManager.
 */
public interface InternalDiscoveryManager
{
  /**
   * What a notification blitz (the bulk creation of notifications for existing data) covers.
   */
  enum BlitzDataType
  {
    /** Notifications for the course content. */
    CONTENT("content"),
    /** Recipients for the course enrollments. */
    ENROLLMENT("enrollment"),
    /** Both. */
    CONTENT_AND_ENROLLMENT("contentAndEnrollment");

    /**
     * The name used in blitz configurations; fromName accepts it as well as the constant name.
     */
    private final String _name;

    BlitzDataType(String name)
    {
      _name = name;
    }

    /**
     * @return the name used in blitz configurations
     */
    public String getName()
    {
      return _name;
    }

    /**
     * @return the type with the given name (or constant name), or null for an unknown name
     */
    public static BlitzDataType fromName(String name)
    {
      for (BlitzDataType type : values())
      {
        // Matching is case-sensitive: "contentAndEnrollment" and "CONTENT_AND_ENROLLMENT" both
        // give CONTENT_AND_ENROLLMENT, while "content_and_enrollment" gives null. A null name also
        // gives null, since equals(null) is false.
        if (type._name.equals(name) || type.name().equals(name))
        {
          return type;
        }
      }
      return null;
    }
  }

  void removeByParentAndSourceType(Set<Id> parentIdSet, String sourceType);

  void removeByParentAndSourceTypeAndEventType(String parentId, String sourceType, String eventType);

  void initiateNotificationBlitz(NautilusBlitzConfig blitzConfig) throws Exception;

  void processNotificationBlitz(NautilusBlitzConfig config) throws Exception;

  boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item);

  boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item);

  String getSourceTypeForScoreProvider(GradableItemInfo item);

  void removeRecipientsByParentIdSourceTypeAndUserId(Id parentId, String sourceType, Id userId, boolean isNotificationImportant);
}
