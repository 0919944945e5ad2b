/*
 * Gives out one AttributeDefinitionManagerImpl, created when the class initializes, so every
 * caller registers and reads definitions in the same in-memory manager.
 */
package blackboard.persist.metadata.service;

import blackboard.persist.metadata.service.impl.AttributeDefinitionManagerImpl;

/**
 * Gives the attribute definition manager of the installation.
 */
public final class AttributeDefinitionManagerFactory
{
  private static final AttributeDefinitionManager INSTANCE = new AttributeDefinitionManagerImpl();

  private AttributeDefinitionManagerFactory()
  {
  }

  public static AttributeDefinitionManager getInstance()
  {
    return INSTANCE;
  }
}
