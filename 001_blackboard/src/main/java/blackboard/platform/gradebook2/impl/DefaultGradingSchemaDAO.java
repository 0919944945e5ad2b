/*
 * Reads and writes the system's default letter schema together with its symbol rows. loadDefault
 * takes the first stored schema and attaches its symbols through the nested symbol DAO, highest
 * upper bound first. persistWithSymbols saves the schema, deletes all of its stored symbols, then
 * saves every symbol in the schema's list as a new row, so the stored set ends up equal to that
 * list.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchemaSymbol;

import java.util.List;

/**
 * Data access for the system's default letter schema and its symbols.
 */
public class DefaultGradingSchemaDAO extends SimpleDAO<DefaultGradingSchema>
{
  private static final String DELETE_SYMBOLS =
      "DELETE FROM gradebook_default_symbol WHERE gradebook_default_translator_pk1 = ?";

  private DefaultGradingSchemaDAO()
  {
    super(DefaultGradingSchema.class, "GradingSchema");
  }

  public static DefaultGradingSchemaDAO get()
  {
    return new DefaultGradingSchemaDAO();
  }

  /**
   * @return the default schema with its symbols, highest range first
   * @throws KeyNotFoundException when the system has no default schema
   */
  public DefaultGradingSchema loadDefault() throws KeyNotFoundException
  {
    List<DefaultGradingSchema> schemas = loadAll();
    if (schemas.isEmpty())
    {
      throw new KeyNotFoundException("No default grading schema");
    }
    // When several schemas are stored, whichever one loadAll returns first is used.
    DefaultGradingSchema schema = schemas.get(0);
    schema.setSymbols(SymbolDAO.INSTANCE.loadBySchema(schema.getId()));
    return schema;
  }

  /**
   * Saves the default schema and replaces its symbols.
   */
  public void persistWithSymbols(DefaultGradingSchema schema)
  {
    // Persisting the schema first gives a new schema its id, which both the delete and the symbols
    // below need.
    persist(schema);
    new JdbcQueryHelper(DELETE_SYMBOLS).setId(1, schema.getId()).executeUpdate();
    for (DefaultGradingSchemaSymbol symbol : schema.getSymbols())
    {
      // Clearing the id makes each symbol save as a fresh row instead of pointing at one that was
      // just deleted.
      symbol.setId(Id.UNSET_ID);
      symbol.setDefaultGradingSchemaId(schema.getId());
      SymbolDAO.INSTANCE.persist(symbol);
    }
  }

  /**
   * The symbols of the default schema.
   */
  private static final class SymbolDAO extends SimpleDAO<DefaultGradingSchemaSymbol>
  {
    private static final SymbolDAO INSTANCE = new SymbolDAO();

    private SymbolDAO()
    {
      super(DefaultGradingSchemaSymbol.class, "GradingSchema");
    }

    List<DefaultGradingSchemaSymbol> loadBySchema(Id schemaId)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.addWhere("defaultGradingSchemaId", schemaId);
      // Passing false sorts descending, so the symbol with the highest upper bound comes first.
      q.addOrderBy("upperBound", false);
      return getDAOSupport().loadList(q);
    }
  }
}
