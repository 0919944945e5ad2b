/*
 * Loads report definitions by building single-condition select queries from annotation table
 * mappings and running them through the inherited NewBaseDbLoader helpers. One method reads a
 * definition by its persistent name; the other reads the type link rows for a definition's id.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads report definitions from report_def and their types from report_def_type.
 */
public class ReportDefinitionDbLoaderImpl extends NewBaseDbLoader<ReportDefinition> implements ReportDefinitionDbLoader
{
  @Override
  public ReportDefinition loadByName( String persistentName, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( AnnotationMappingFactory.getMap( ReportDefinition.class ) );
    // The condition names the mapped property, not the column.
    query.addWhere( "persistentName", persistentName );
    return loadObject( query, con );
  }

  @Override
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public List<ReportDefinitionType> loadReportTypeByReportDefinition( ReportDefinition def ) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( AnnotationMappingFactory.getMap( ReportDefinitionType.class ) );
    // def must not be null; its id is the filter value.
    query.addWhere( "reportDefinitionId", def.getId() );
    // the query unmarshalls ReportDefinitionType rows; loadList is typed by this loader's main type
    List rows = loadList( query, null );
    // Copies the raw list into a new typed list, so the caller gets a list of its own.
    return new ArrayList<ReportDefinitionType>( rows );
  }
}
