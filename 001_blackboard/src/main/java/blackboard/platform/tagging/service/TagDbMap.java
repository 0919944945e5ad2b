package blackboard.platform.tagging.service;

import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.tagging.Tag;

/**
 * The mapping of {@link Tag} to the table tag.
 */
public class TagDbMap
{
  /**
   * Built once from Tag's annotations and shared by the loader and persister.
   */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap( Tag.class );
}
