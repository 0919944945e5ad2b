/*
 * Persisted record of one named parameter value for a bundle association and report definition,
 * mapped to its table through field annotations. Equality and hashing ignore the association and
 * the inherited id and compare only the report definition id, name and value. An instance can also
 * be equal to a ReportDefinitionParameterValue that holds the same three.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportDefinitionParameterValue;

import java.util.Objects;

/**
 * A report parameter value stored for a bundle association (row of report_bundle_assoc_param).
 */
@Table( "report_bundle_assoc_param" )
public class BundleAssociationParameterValue extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BundleAssociationParameterValue.class );

  @Column( "report_bundle_assoc_pk1" )
  @RefersTo( BundleAssociation.class )
  private Id _bundleAssociationId;

  @Column( "report_def_pk1" )
  @RefersTo( ReportDefinition.class )
  private Id _reportDefinitionId;

  @Column( "name" )
  private String _name;

  @Column( value = "value", multiByte = true )
  private String _value;

  /**
   * Leaves every field null; the class has no setters, so the values set here or in the other
   * constructor are the ones the getters return.
   */
  public BundleAssociationParameterValue()
  {
  }

  public BundleAssociationParameterValue( Id bundleAssociationId, Id reportDefinitionId, String name, String value )
  {
    _bundleAssociationId = bundleAssociationId;
    _reportDefinitionId = reportDefinitionId;
    _name = name;
    _value = value;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getBundleAssociationId()
  {
    return _bundleAssociationId;
  }

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }

  public String getName()
  {
    return _name;
  }

  public String getValue()
  {
    return _value;
  }

  /**
   * Equal to another stored value, or to a ReportDefinitionParameterValue, holding the same value
   * for the same parameter of the same report (BundleAssociationDAO checks its loaded parameters
   * this way); the association does not count.
   */
  @Override
  public boolean equals( Object o )
  {
    // Compared through the other object's getters; Objects.equals lets two null fields match.
    // Example: definition D, name "term" and value "2" here equals a
    // ReportDefinitionParameterValue with D, "term" and "2", whatever association this one belongs
    // to.
    if ( o instanceof ReportDefinitionParameterValue )
    {
      ReportDefinitionParameterValue other = (ReportDefinitionParameterValue) o;
      return Objects.equals( _reportDefinitionId, other.getReportDefinitionId() ) && Objects.equals( _name, other.getName() )
             && Objects.equals( _value, other.getValue() );
    }
    // Any other type, and null, is unequal, since instanceof is false for null.
    if ( !( o instanceof BundleAssociationParameterValue ) )
    {
      return false;
    }
    BundleAssociationParameterValue other = (BundleAssociationParameterValue) o;
    return Objects.equals( _reportDefinitionId, other._reportDefinitionId ) && Objects.equals( _name, other._name )
           && Objects.equals( _value, other._value );
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, so equal stored values share a hash code.
    return Objects.hash( _reportDefinitionId, _name, _value );
  }
}
