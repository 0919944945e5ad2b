package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;

import java.sql.Connection;
import java.util.List;

/**
 * Loads report definitions and the report types linked to them.
 */
public interface ReportDefinitionDbLoader extends Loader
{
  /**
   * The key under which DbLoaderFactory finds the implementation of this loader.
   */
  public static final String TYPE = "ReportDefinitionDbLoader";

  /**
   * @param persistentName the unique name of the definition
   * @param con the connection to use, or null for one of the loader's own
   */
  ReportDefinition loadByName( String persistentName, Connection con ) throws KeyNotFoundException, PersistenceException;

  /** @return the report types linked to the definition (empty when none) */
  List<ReportDefinitionType> loadReportTypeByReportDefinition( ReportDefinition def ) throws PersistenceException;

  public static final class Default
  {
    public static ReportDefinitionDbLoader getInstance() throws PersistenceException
    {
      // Asks DbLoaderFactory on every call; nothing is kept here.
      return DbLoaderFactory.newInstance( ReportDefinitionDbLoader.class, TYPE ).getInstance();
    }
  }
}
