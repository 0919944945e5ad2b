package blackboard.platform.announcement.service;

import blackboard.platform.announcement.service.impl.AnnouncementManagerExImpl;

/**
 * Hands out the {@link AnnouncementManagerEx}; the same instance serves as the
 * {@link AnnouncementManager} of {@link AnnouncementManagerFactory}.
 */
public final class AnnouncementManagerExFactory
{
  /**
   * Created when the class loads. AnnouncementManagerFactory returns this same field, so both
   * factories hand out one object.
   */
  static final AnnouncementManagerEx INSTANCE = new AnnouncementManagerExImpl();

  private AnnouncementManagerExFactory()
  {
  }

  public static AnnouncementManagerEx getInstance()
  {
    return INSTANCE;
  }
}
