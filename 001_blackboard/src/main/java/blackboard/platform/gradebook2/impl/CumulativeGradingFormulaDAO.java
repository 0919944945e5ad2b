package blackboard.platform.gradebook2.impl;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data access for the formulas of calculated columns and their aliases. An alias names the column,
 * category or grading period that the formula refers to (gradebook_formula_alias rows).
 */
public class CumulativeGradingFormulaDAO extends SimpleDAO<CumulativeGradingFormula>
{
  /**
   * Joins through gradebook_main because formulas are linked to a column, not to a course.
   */
  private static final String COURSE_FORMULA_IDS =
      "SELECT f.pk1 FROM gradebook_formula f JOIN gradebook_main m ON m.pk1 = f.gradebook_main_pk1"
      + " WHERE m.crsmain_pk1 = ?";

  private static final String COUNT_ITEM_USES = "SELECT COUNT(*) FROM gradebook_formula_alias WHERE gradebook_main_pk1 = ?";

  private static final String DELETE_ITEM_ALIASES = "DELETE FROM gradebook_formula_alias WHERE gradebook_main_pk1 = ?";

  private static final String DELETE_FORMULA_ALIASES = "DELETE FROM gradebook_formula_alias WHERE gradebook_formula_pk1 = ?";

  private static final String INSERT_ALIAS =
      "INSERT INTO gradebook_formula_alias (gradebook_formula_pk1, alias, gradebook_main_pk1, gradebook_type_pk1,"
      + " gradebook_grading_period_pk1) VALUES (?, ?, ?, ?, ?)";

  private CumulativeGradingFormulaDAO()
  {
    super(CumulativeGradingFormula.class, "Grade");
  }

  public static CumulativeGradingFormulaDAO get()
  {
    // Returns a new instance on every call; the DAO holds no state of its own.
    return new CumulativeGradingFormulaDAO();
  }

  /**
   * @return the column's formula without its aliases, or null when the column has none
   */
  public CumulativeGradingFormula loadByItemIdWithoutAlias(Id itemId)
  {
    // The match is on itemId, so this returns the single formula row of the column.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("itemId", itemId);
    try
    {
      // Having no formula for the column is a normal case, so KeyNotFoundException becomes null.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * @return the column's formula with its aliases, or null when the column has none
   */
  public CumulativeGradingFormula loadByItemId(Id itemId)
  {
    CumulativeGradingFormula formula = loadByItemIdWithoutAlias(itemId);
    if (formula != null)
    {
      fillAliases(formula);
    }
    return formula;
  }

  /**
   * @return the formulas (with aliases) of those of the columns that have one
   */
  public List<CumulativeGradingFormula> loadByItemIds(List<Id> itemIds)
  {
    List<CumulativeGradingFormula> formulas = new ArrayList<>();
    for (Id itemId : itemIds)
    {
      CumulativeGradingFormula formula = loadByItemId(itemId);
      if (formula != null)
      {
        formulas.add(formula);
      }
    }
    return formulas;
  }

  /**
   * @return the formulas (with aliases) of every calculated column of the course
   */
  public List<CumulativeGradingFormula> loadByCourseId(Id courseId)
  {
    // This collects the formula ids of every column of the course in one query.
    List<Id> ids = new JdbcQueryHelper(COURSE_FORMULA_IDS).setId(1, courseId).getAllIds(CumulativeGradingFormula.DATA_TYPE);
    // An empty id list never reaches loadByIds; a course with no calculated columns gets an empty,
    // modifiable list.
    List<CumulativeGradingFormula> formulas = ids.isEmpty() ? new ArrayList<>() : loadByIds(ids);
    for (CumulativeGradingFormula formula : formulas)
    {
      fillAliases(formula);
    }
    return formulas;
  }

  /**
   * @return the stored alias rows of the formula
   */
  public List<CumulativeGradingFormula.FormulaAlias> loadAliases(CumulativeGradingFormula formula)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(AnnotationMappingFactory.getMap(CumulativeGradingFormula.FormulaAlias.class));
    q.addWhere("formulaId", formula.getId());
    try
    {
      q.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return new QueryLoader<CumulativeGradingFormula.FormulaAlias>().getResults(q);
  }

  /**
   * @return true when some formula refers to the column
   */
  public boolean isItemUsedInCalculation(Id itemId)
  {
    // When no row comes back the default 0 applies, so the result is false rather than an
    // exception.
    Long count = new JdbcQueryHelper(COUNT_ITEM_USES).setId(1, itemId).getFirstLong(0L);
    return count != null && count > 0;
  }

  /**
   * Removes the column from every formula that refers to it.
   */
  public void deleteAliasesForItem(Id itemId)
  {
    new JdbcQueryHelper(DELETE_ITEM_ALIASES).setId(1, itemId).executeUpdate();
  }

  /**
   * Saves the formula and replaces its aliases with those of its alias map.
   */
  @Override
  public void persist(CumulativeGradingFormula formula)
  {
    // The formula is saved first so that a new formula has its id before the alias rows are
    // written with it.
    super.persist(formula);
    // This replaces the aliases rather than merging them: every stored alias row is dropped and
    // the map is written again. An empty map leaves the formula with no aliases.
    new JdbcQueryHelper(DELETE_FORMULA_ALIASES).setId(1, formula.getId()).executeUpdate();
    for (Map.Entry<String, Id> alias : formula.getAliases().entrySet())
    {
      Id target = alias.getValue();
      // The target's data type decides which one of the three link columns is filled. A target of
      // any other type, or null, is stored with all three link columns null.
      new JdbcQueryHelper(INSERT_ALIAS).setId(1, formula.getId()).setString(2, alias.getKey())
          .setId(3, isOf(target, GradableItem.DATA_TYPE) ? target : null)
          .setId(4, isOf(target, GradebookType.DATA_TYPE) ? target : null)
          .setId(5, isOf(target, GradingPeriod.DATA_TYPE) ? target : null).executeUpdate();
    }
  }

  @Override
  public void deleteById(Id id)
  {
    // The alias rows go before the formula row, so no alias is left pointing at a deleted formula.
    new JdbcQueryHelper(DELETE_FORMULA_ALIASES).setId(1, id).executeUpdate();
    super.deleteById(id);
  }

  private void fillAliases(CumulativeGradingFormula formula)
  {
    for (CumulativeGradingFormula.FormulaAlias alias : loadAliases(formula))
    {
      Id target = alias.getLinkedEntityId();
      // Aliases without a valid linked id are left out of the map. A repeated alias name keeps the
      // last target loaded.
      if (Id.isValid(target))
      {
        formula.getAliases().put(alias.getAlias(), target);
      }
    }
  }

  private static boolean isOf(Id id, DataType dataType)
  {
    // A null id matches no type.
    return id != null && dataType.equals(id.getDataType());
  }
}
