/*
 * Implements the symbol manager by passing both calls unchanged to the DAO from
 * GradingSchemeSymbolDAO.get(); it keeps no state of its own.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.impl.GradingSchemeSymbolDAO;

import java.util.List;

/**
 * Symbol manager over GradingSchemeSymbolDAO.
 */
public class GradingSchemaSymbolManagerImpl implements GradingSchemaSymbolManager
{
  @Override
  public List<GradingSchemaSymbol> getSymbols(Id gradingSchemaId)
  {
    // The DAO is looked up anew on each call rather than held in a field.
    return GradingSchemeSymbolDAO.get().getSymbolsForSchema(gradingSchemaId);
  }

  @Override
  public void replaceSymbols(Id gradingSchemaId, List<GradingSchemaSymbol> symbols)
  {
    GradingSchemeSymbolDAO.get().replaceSymbols(gradingSchemaId, symbols);
  }
}
