package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.tagging.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Associates the reports of a report bundle with an element of the system, with tags and report
 * parameter values. The kind of element is told by which id is set (see the subclasses); the
 * tags and parameters are loaded only on request (BundleAssociationDAO).
 */
@Table( "report_bundle_assoc" )
public abstract class BundleAssociation extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BundleAssociation.class );

  @Column( "deployment_pk1" )
  @RefersTo( Deployment.class )
  private Id _deploymentId;

  /**
   * Neither list is mapped to a column; null means not loaded, which is not the same as loaded and
   * empty.
   */
  private List<Tag> _tags;
  private List<ReportDefinitionParameterValue> _parameters;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId( Id deploymentId )
  {
    _deploymentId = deploymentId;
  }

  /** @return the tags loaded with the association, or null when they were not loaded */
  public List<Tag> getTags()
  {
    return _tags;
  }

  public void addTag( Tag tag )
  {
    // Created on the first add, so getTags stays null until a tag is added.
    if ( _tags == null )
    {
      _tags = new ArrayList<Tag>();
    }
    _tags.add( tag );
  }

  /** @return the parameter values loaded with the association, or null when they were not loaded */
  public List<ReportDefinitionParameterValue> getParameters()
  {
    return _parameters;
  }

  public void addParameter( ReportDefinitionParameterValue parameter )
  {
    // Created on the first add, so getParameters stays null until a parameter is added.
    if ( _parameters == null )
    {
      _parameters = new ArrayList<ReportDefinitionParameterValue>();
    }
    _parameters.add( parameter );
  }
}
