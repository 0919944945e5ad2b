package blackboard.platform.term.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.platform.term.Term;

/**
 * Cache of the terms by id, shared by all {@link TermDAO} instances.
 */
public class TermCache extends AbstractObjectCache<Term>
{
  public static final String CACHE_NAME = "termCache";

  /**
   * A single instance, so every TermDAO reads and evicts the same entries.
   */
  private static final TermCache INSTANCE = new TermCache();

  public static TermCache getInstance()
  {
    return INSTANCE;
  }

  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }
}
