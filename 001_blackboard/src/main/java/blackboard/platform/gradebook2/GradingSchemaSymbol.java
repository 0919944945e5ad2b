/*
 * One symbol row of a grading schema, stored in gradebook_symbol and linked to its schema through
 * _gradingSchemaId, with bounds, symbol and translation held by the base class.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table(value = "gradebook_symbol")
public class GradingSchemaSymbol
  extends BaseGradingSchemaSymbol {
  public static final DataType DATA_TYPE = new DataType(GradingSchemaSymbol.class);

  @Column(value = "gradebook_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _gradingSchemaId;

  public Id getGradingSchemaId() {
    return _gradingSchemaId;
  }

  public void setGradingSchemaId(Id schemaId) {
    _gradingSchemaId = schemaId;
  }

  public GradingSchemaSymbol() {
    /**
     * NoArg constructor
     */
  }

  /**
   * Copies the translation, both bounds and the symbol from a default symbol. The schema id is
   * left unset, so the caller assigns it with setGradingSchemaId before persisting.
   */
  public GradingSchemaSymbol(DefaultGradingSchemaSymbol dgss) {
    setAbsoluteTranslation(dgss.getAbsoluteTranslation());
    setLowerBound(dgss.getLowerBoundBigDecimal());
    setUpperBound(dgss.getUpperBoundBigDecimal());
    setSymbol(dgss.getSymbol());
  }

}
