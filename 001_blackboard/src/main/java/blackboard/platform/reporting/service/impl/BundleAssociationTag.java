/*
 * Persisted link between a bundle association and a tag, mapped to its table through column
 * annotations on the two id fields. The class has no setters, so after construction the ids change
 * only through whatever fills the annotated fields.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.tagging.Tag;

/**
 * A tag given to a bundle association (row of report_bundle_assoc_tag).
 */
@Table( "report_bundle_assoc_tag" )
public class BundleAssociationTag extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BundleAssociationTag.class );

  @Column( "report_bundle_assoc_pk1" )
  @RefersTo( BundleAssociation.class )
  private Id _bundleAssocId;

  @Column( "tag_pk1" )
  @RefersTo( Tag.class )
  private Id _tagId;

  /**
   * Leaves both ids null.
   */
  public BundleAssociationTag()
  {
  }

  public BundleAssociationTag( Id bundleAssocId, Id tagId )
  {
    _bundleAssocId = bundleAssocId;
    _tagId = tagId;
  }

  /**
   * Returns the shared DATA_TYPE built from this class.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getBundleAssocId()
  {
    return _bundleAssocId;
  }

  public Id getTagId()
  {
    return _tagId;
  }
}
