package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A symbol (score range and letter) of the system's default letter schema. New courses get copies
 * of these symbols, see GradingSchemaSymbol(DefaultGradingSchemaSymbol).
 */
@Table(value = "gradebook_default_symbol")
public class DefaultGradingSchemaSymbol extends BaseGradingSchemaSymbol
{
  /**
   * The type given to the ids of default symbols.
   */
  public static final DataType DATA_TYPE = new DataType(DefaultGradingSchemaSymbol.class);

  /**
   * Each symbol belongs to one default schema through this column. The schema loads its symbols by
   * it.
   */
  @Column(value = "gradebook_default_translator_pk1")
  @RefersTo(DefaultGradingSchema.class)
  private Id _defaultGradingSchemaId;

  public Id getDefaultGradingSchemaId()
  {
    return _defaultGradingSchemaId;
  }

  public void setDefaultGradingSchemaId(Id defaultGradingSchemaId)
  {
    _defaultGradingSchemaId = defaultGradingSchemaId;
  }
}
