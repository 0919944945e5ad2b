package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.GradingSchemaSymbol;

import java.util.List;

/**
 * Data access for the symbols (score ranges) of tabular grading schemas.
 */
public class GradingSchemeSymbolDAO extends SimpleDAO<GradingSchemaSymbol>
{
  private static final String DELETE_FOR_SCHEMA = "DELETE FROM gradebook_symbol WHERE gradebook_translator_pk1 = ?";

  private GradingSchemeSymbolDAO()
  {
    super(GradingSchemaSymbol.class, "GradingSchema");
  }

  public static GradingSchemeSymbolDAO get()
  {
    return new GradingSchemeSymbolDAO();
  }

  /**
   * @return the symbols of the schema, highest range first
   */
  public List<GradingSchemaSymbol> getSymbolsForSchema(Id gradingSchemaId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradingSchemaId", gradingSchemaId);
    // false sorts descending, so the symbol with the highest upper bound comes first.
    q.addOrderBy("upperBound", false);
    return getDAOSupport().loadList(q);
  }

  /**
   * Replaces the symbols of the schema with the given ones.
   */
  public void replaceSymbols(Id gradingSchemaId, List<GradingSchemaSymbol> symbols)
  {
    // The delete runs first, so the given list becomes the schema's whole set of symbols. A null
    // or empty list leaves the schema with no symbols.
    new JdbcQueryHelper(DELETE_FOR_SCHEMA).setId(1, gradingSchemaId).executeUpdate();
    if (symbols != null)
    {
      for (GradingSchemaSymbol symbol : symbols)
      {
        // Clearing the id makes each symbol a new row. This lets symbols loaded from this or
        // another schema be passed in again.
        symbol.setId(Id.UNSET_ID);
        symbol.setGradingSchemaId(gradingSchemaId);
        persist(symbol);
      }
    }
  }
}
