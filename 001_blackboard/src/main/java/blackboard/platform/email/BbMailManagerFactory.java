package blackboard.platform.email;

/**
 * Factory class for {@link BbMailManager}
 */
public class BbMailManagerFactory {
  /**
   * BbMailManager instance
   */
  private static volatile BbMailManager _instance;

  /**
   * <p>
   * Returns the singleton instance of this {@link BbMailManager}
   * implementation. This class will construct a {@link BbMailManager} instance
   * if none exists. You can override a singleton instance by first invoking
   * {@link #setManager(BbMailManager, boolean)} ({@link BbMailManager},
   * true).
   * </p>
   *
   * @return an instance of {@link BbMailManager}
   */
  public static final BbMailManager getInstance() {
    // Creates a default manager on first use. A manager already set is kept because overwrite is
    // false.
    if (null == _instance) {
      setManager(new BbMailManager(), false);
    }
    return _instance;
  }

  static final synchronized void setManager(BbMailManager mailManager,
      boolean overwrite) {
    // Without overwrite, only the first manager set is kept. Passing overwrite as true replaces
    // it.
    if (null == _instance || overwrite) {
      _instance = mailManager;
    }
  }
}
