package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.AttemptManagerImpl;
import blackboard.platform.gradebook2.impl.GradeCenterUpdater;
import blackboard.platform.gradebook2.impl.GradebookManagerFacade;
import blackboard.platform.gradebook2.impl.GradingSchemaManagerImpl;
import blackboard.platform.gradebook2.impl.GridColorSchemeManagerImpl;

/**
 * Factory for getting managers associated with a gradebook. The methods in this factory will ensure that
 * the returned manager contains a transaction facade.
 */
public class GradebookManagerFactory
{
  // Holds the gradebook manager instance
  private static final GradebookManager MANAGER =
      TransactionInterfaceFactory.getInstance(GradebookManager.class, new GradebookManagerFacade(true));

  // Holds the gradebook manager instance without sec
  private static final GradebookManager MANAGER_NO_SEC =
      TransactionInterfaceFactory.getInstance(GradebookManager.class, new GradebookManagerFacade(false));

  /**
   * Attempt managers come in pairs like the gradebook manager: the constructor flag sets whether
   * security checks run, and each instance is wrapped in a transaction proxy.
   */
  private static final AttemptManager ATTEMPT_MANAGER =
      TransactionInterfaceFactory.getInstance(AttemptManager.class, new AttemptManagerImpl(true));

  /**
   * The same manager with security checks turned off, for callers with no logged-in user.
   */
  private static final AttemptManager ATTEMPT_MANAGER_NO_SEC =
      TransactionInterfaceFactory.getInstance(AttemptManager.class, new AttemptManagerImpl(false));

  /**
   * There is a single instance only, since its constructor takes no security flag.
   */
  private static final GridColorSchemeManager GRID_COLOR_SCHEME_MANAGER =
      TransactionInterfaceFactory.getInstance(GridColorSchemeManager.class, new GridColorSchemeManagerImpl());

  /**
   * Built with security checks on, and wrapped in a transaction proxy like the other managers.
   */
  private static final GradingSchemaManager GRADING_SCHEMA_MANAGER =
      TransactionInterfaceFactory.getInstance(GradingSchemaManager.class, new GradingSchemaManagerImpl(true));

  /**
   * The same schema manager with the security flag off.
   */
  private static final GradingSchemaManager GRADING_SCHEMA_MANAGER_NO_SEC =
      TransactionInterfaceFactory.getInstance(GradingSchemaManager.class, new GradingSchemaManagerImpl(false));

  /**
   * Holds the symbol manager; it has no flag and no unsecured variant.
   */
  private static final GradingSchemaSymbolManager GRADING_SCHEMA_SYMBOL_MANAGER
    = TransactionInterfaceFactory.getInstance(GradingSchemaSymbolManager.class,
                                              new GradingSchemaSymbolManagerImpl());

  /**
   * Returns an instance of the gradebook manager.
   *
   * @return the gradebook manager instance
   */
  public static GradebookManager getInstance()
  {
    // Every getter except the symbol manager one calls the updater before returning. This lets a
    // pending grade center update start no matter which manager a caller asks for first.
    GradeCenterUpdater.get().checkAndStartUpdate();

    return MANAGER;
  }

  /**
   * Returns an instance of the gradebook manager without security check. Only used in very limited situation such as
   * having a system that's not logged in
   *
   * @return the gradebook manager instance
   */
  public static GradebookManager getInstanceWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    return MANAGER_NO_SEC;
  }

  /**
   * Returns the grade manager.
   *
   * @return the grade manager
   */
  public static GradeManager getGradeManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    // The same secured facade instance is returned here. That works because it implements
    // GradebookManager, GradeManager and GradableItemManager.
    return MANAGER;
  }

  /**
   * Returns the grade manager without security check.
   *
   * @return the grade manager
   */
  public static GradeManager getGradeManagerWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    // This returns the unsecured facade, the same object as getInstanceWithoutSecurityCheck.
    return MANAGER_NO_SEC;
  }

  /**
   * Returns the gradable item manager
   *
   * @return the gradable item manager
   */
  public static GradableItemManager getGradableItemManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    // Another view of the one secured facade instance.
    return MANAGER;
  }

  /**
   * Returns the gradable item manager without security check. Only used in very limited situation such as having
   * a system task that's not logged in
   *
   * @return the gradable item manager
   */
  public static GradableItemManager getGradableItemManagerWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    // Another view of the one unsecured facade instance.
    return MANAGER_NO_SEC;
  }

  /**
   * Returns the grid color scheme manager.
   *
   * @return the manager
   */
  public static GridColorSchemeManager getGridColorSchemeManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    return GRID_COLOR_SCHEME_MANAGER;
  }

  /**
   * Returns the attempt manager.
   *
   * @return the manager
   */
  public static AttemptManager getAttemptManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    return ATTEMPT_MANAGER;
  }

  /**
   * Returns the attempt manager without security check.
   * Only used in very limited situation such as having a system task that's not logged in
   *
   * @return the manager
   */
  public static AttemptManager getAttemptManagerWithoutSecurityCheck()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    return ATTEMPT_MANAGER_NO_SEC;
  }

  /**
   * Returns the grading schema manager
   *
   * @return the grading schema manager
   */
  public static GradingSchemaManager getGradingSchemaManager()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    return GRADING_SCHEMA_MANAGER;
  }

  /**
   * Returns the grading schema manager without security check. Only used in very limited situation such as
   * having a system task that's not logged in
   *
   * @return the grading schema manager
   */
  public static GradingSchemaManager getGradingSchemaManagerNoSec()
  {
    GradeCenterUpdater.get().checkAndStartUpdate();

    return GRADING_SCHEMA_MANAGER_NO_SEC;
  }

  /**
   * Returns the grading schema symbol manager
   *
   * @return the grading schema symbol manager
   */
  public static GradingSchemaSymbolManager getGradingSchemaSymbolManager()
  {
    // Unlike every other getter, this one does not call the grade center updater.
    return GRADING_SCHEMA_SYMBOL_MANAGER;
  }
}
