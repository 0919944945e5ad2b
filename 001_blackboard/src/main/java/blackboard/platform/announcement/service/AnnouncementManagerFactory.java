/*
 * Returns the same manager instance that AnnouncementManagerExFactory hands out, read through its
 * package-visible field.
 */
package blackboard.platform.announcement.service;

/**
 * Hands out the {@link AnnouncementManager}.
 */
public final class AnnouncementManagerFactory
{
  private AnnouncementManagerFactory()
  {
  }

  public static AnnouncementManager getInstance()
  {
    return AnnouncementManagerExFactory.INSTANCE;
  }
}
