/*
 * Gives subclasses the two alias-taking select lists, built by MappingUtils from their own
 * getMappingList, and a clone that copies fields shallowly through Object.clone.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;

/**
 * Shared parts of the DbObjectMap implementations.
 */
public abstract class AbstractDbObjectMap implements DbObjectMap
{
  @Override
  public String getSelectColumnListSql( String strTableAlias )
  {
    return MappingUtils.getSelectColumnListSql( getMappingList(), strTableAlias );
  }

  @Override
  public String getSelectColumnListSql( String strTableAlias, BbDatabase database )
  {
    return MappingUtils.getSelectColumnListSql( getMappingList(), strTableAlias, database );
  }

  @Override
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch ( CloneNotSupportedException e )
    {
      // DbObjectMap extends Cloneable, so Object.clone does not throw here; the checked exception
      // is only wrapped.
      throw new IllegalStateException( e );
    }
  }
}
