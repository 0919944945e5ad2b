package blackboard.platform.reporting.service.impl;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * The table mapping of the parameter values stored for bundle associations.
 */
public final class BundleAssociationParameterValueMappingFactory
{
  private BundleAssociationParameterValueMappingFactory()
  {
  }

  public static DbObjectMap getMap()
  {
    // The columns come from the annotations on BundleAssociationParameterValue, so a field's
    // @Column is what maps it.
    return AnnotationMappingFactory.getMap( BundleAssociationParameterValue.class );
  }
}
