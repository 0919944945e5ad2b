package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.StaffInfoManagerImpl;

/**
 * Hands out the shared StaffInfoManager (the staff information folders and contacts of courses).
 */
public class StaffInfoManagerFactory
{
  /**
   * Built once when the class loads; every caller gets this same instance.
   */
  private static final StaffInfoManager INSTANCE = new StaffInfoManagerImpl();

  private StaffInfoManagerFactory()
  {
  }

  public static StaffInfoManager getInstance()
  {
    return INSTANCE;
  }
}
