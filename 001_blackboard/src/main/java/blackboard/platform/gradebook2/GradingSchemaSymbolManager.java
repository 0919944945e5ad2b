package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.List;

/**
 * Reads and replaces the symbols (score ranges) of tabular grading schemas.
 */
public interface GradingSchemaSymbolManager
{
  /**
   * @return the symbols of the schema, highest range first
   */
  List<GradingSchemaSymbol> getSymbols(Id gradingSchemaId);

  /**
   * Replaces the symbols of the schema with the given ones.
   */
  void replaceSymbols(Id gradingSchemaId, List<GradingSchemaSymbol> symbols);
}
