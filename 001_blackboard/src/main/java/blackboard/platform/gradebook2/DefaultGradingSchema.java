package blackboard.platform.gradebook2;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * The system-wide default letter grading schema that every new course starts with. Its symbols are
 * loaded and saved with it by the grading schema manager.
 */
@Table(value = "gradebook_default_translator")
public class DefaultGradingSchema extends BaseGradingSchema
{
  public static final DataType DATA_TYPE = new DataType(DefaultGradingSchema.class);

  /**
   * Starts empty, so a new schema has no symbols until they are set.
   */
  private List<DefaultGradingSchemaSymbol> _symbols = new ArrayList<>();

  public List<DefaultGradingSchemaSymbol> getSymbols()
  {
    return _symbols;
  }

  public void setSymbols(List<DefaultGradingSchemaSymbol> symbols)
  {
    // Null becomes an empty list, so getSymbols never returns null. A given list is kept, not
    // copied.
    _symbols = (symbols != null) ? symbols : new ArrayList<>();
  }
}
