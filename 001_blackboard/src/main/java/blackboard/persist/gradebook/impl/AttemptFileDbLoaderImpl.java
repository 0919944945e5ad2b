/*
 * Reads AttemptFile records either by their own id or by attempt. Each method builds a
 * SimpleSelectQuery from the annotation mapping of AttemptFile, which map() fetches at every
 * query, and hands it to the NewBaseDbLoader helpers. The where and order clauses name mapped
 * fields, not table columns. The overloads without a connection pass null.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads attempt files through the annotation mapping of AttemptFile.
 */
public class AttemptFileDbLoaderImpl extends NewBaseDbLoader<AttemptFile> implements AttemptFileDbLoader
{
  private static DbObjectMap map()
  {
    return AnnotationMappingFactory.getMap(AttemptFile.class);
  }

  @Override
  public AttemptFile loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passes a null connection, which leaves the choice of connection to loadObject.
    return loadById(id, null);
  }

  @Override
  public AttemptFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(map());
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public List<AttemptFile> loadByAttemptId(Id attemptId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(map());
    query.addWhere("attemptId", attemptId);
    // Ascending order of id returns the files of an attempt in the same order on every call.
    query.addOrderBy("id", true);
    return super.loadList(query, null);
  }

  @Override
  public List<AttemptFile> loadByAttemptIdAndFileType(Id attemptId, AttemptFile.FileType fileType)
      throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(map());
    query.addWhere("attemptId", attemptId);
    // Both filters apply together. For example, an attempt id with FileType.STUDENT returns only
    // that attempt's student files, sorted by id.
    query.addWhere("fileType", fileType);
    query.addOrderBy("id", true);
    return super.loadList(query, null);
  }
}
