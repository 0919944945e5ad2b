/*
 * Persisted row linking a report definition id to a report type name, mapped through column
 * annotations; plain getters and setters expose both fields, and the definition loader reads these
 * rows by definition id.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.reporting.ReportDefinition;

/**
 * Links a report definition to a report type (by the type's name, see ReportType).
 */
@Table( "report_def_type" )
public class ReportDefinitionType extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ReportDefinitionType.class );

  @Column( "report_def_pk1" )
  @RefersTo( ReportDefinition.class )
  private Id _reportDefinitionId;

  /**
   * Name of the linked report type; nothing here checks that such a type exists.
   */
  @Column( "name" )
  private String _name;

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }

  /**
   * No check is done, so null is stored as given.
   */
  public void setReportDefinitionId( Id reportDefinitionId )
  {
    _reportDefinitionId = reportDefinitionId;
  }

  /** @return the name of the report type */
  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }
}
