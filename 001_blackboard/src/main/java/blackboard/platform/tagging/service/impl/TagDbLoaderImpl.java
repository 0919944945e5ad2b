/*
 * Reads single tags through the tag table mapping: each method builds a select over TagDbMap.MAP,
 * adds one equality condition, and lets the base loader turn the row into a Tag.
 */
package blackboard.platform.tagging.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbMap;

/**
 * Loads tags from the table tag.
 */
public class TagDbLoaderImpl extends NewBaseDbLoader<Tag> implements TagDbLoader
{
  @Override
  public Tag loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( TagDbMap.MAP );
    query.addWhere( "id", id );
    return loadObject( query, null );
  }

  @Override
  public Tag loadByTagValue( String value ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( TagDbMap.MAP );
    // Matches the whole value, so a lookup finds a tag only when its stored text is the same as
    // the given one.
    query.addWhere( "value", value );
    return loadObject( query, null );
  }
}
