/*
 * Property-name constants for gradable item persistence, adding max attempts and aggregation model
 * to the base definition.
 */
package blackboard.platform.gradebook2;

import blackboard.data.BbObjectDef;

/**
 * Persistence definition for GradableItem
 */
public interface GradableItemDef extends BbObjectDef
{  
  public static final String MAX_ATTEMPTS = "maxAttempts";
  public static final String AGGREGATION_MODEL  = "aggregationModel";
  
}
