/*
 * Writes and deletes brand_association rows through BrandAssociationDbMap. After each attempt it
 * clears the registered loader's cached list, so later lookups reread the table and see the
 * change.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.persist.BrandAssociationDbLoader;
import blackboard.portal.persist.BrandAssociationDbPersister;

import java.util.Calendar;

/**
 * Saves brand associations and drops the associations the loader keeps in memory after each
 * change.
 */
public class BrandAssociationDbPersisterImpl extends NewBaseDbPersister<BrandAssociation> implements
    BrandAssociationDbPersister
{
  @Override
  public void persist( BrandAssociation association ) throws ValidationException, PersistenceException
  {
    // Stamps the current time before the write so the saved row carries its modified date.
    association.setModifiedDate( Calendar.getInstance() );
    try
    {
      doPersist( BrandAssociationDbMap.MAP, association, null );
    }
    finally
    {
      // Runs in finally so the cache is cleared even when the write fails. If fetching the loader
      // throws here, that exception replaces any thrown by the write.
      BrandAssociationDbLoader.Default.getInstance().refreshCache();
    }
  }

  @Override
  public void deleteById( Id id ) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery( BrandAssociationDbMap.MAP );
    // "id" is the mapping name that BrandAssociationDbMap binds to pk1.
    query.addWhere( "id", id );
    try
    {
      runQuery( query, null );
    }
    finally
    {
      BrandAssociationDbLoader.Default.getInstance().refreshCache();
    }
  }
}
