/*
 * Reads grading scales from gradebook_translator by key or by course. Each row becomes a scale
 * subclass chosen from its scale_type code, and its flags are then set from the indicator columns.
 * Once all rows are read, each scale of type TABULAR gets its symbols through a second query on
 * the symbol map.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.gradebook.impl.OutcomeDefinitionScaleSymbol;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads outcome definition scales from gradebook_translator. The scale_type code picks the scale
 * subclass (T tabular, X text, P percent, C complete/incomplete, anything else score); tabular
 * scales get their symbols through OutcomeDefinitionScaleSymbolDbMap.
 */
public class OutcomeDefinitionScaleDbLoaderImpl extends NewBaseDbLoader<OutcomeDefinitionScaleSymbol>
    implements OutcomeDefinitionScaleDbLoader
{
  /**
   * The column order here fixes the indexes that load reads: pk1 is 1, crsmain_pk1 2, title 3 and
   * scale_type 4, then table_ind, percentage_ind, numeric_ind and user_defined are 5 to 8.
   */
  private static final String COLUMNS =
      "SELECT pk1, crsmain_pk1, title, scale_type, table_ind, percentage_ind, numeric_ind, user_defined"
      + " FROM gradebook_translator";

  @Override
  public OutcomeDefinitionScale loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    List<OutcomeDefinitionScale> scales = load(new JdbcQueryHelper(COLUMNS + " WHERE pk1 = ?").setId(1, id));
    // No matching row gives KeyNotFoundException; otherwise the scale from the first row is
    // returned.
    if (scales.isEmpty())
    {
      throw new KeyNotFoundException("No grading scale " + id);
    }
    return scales.get(0);
  }

  @Override
  public List<OutcomeDefinitionScale> loadByCourseId(Id courseId) throws PersistenceException
  {
    return load(new JdbcQueryHelper(COLUMNS + " WHERE crsmain_pk1 = ? ORDER BY pk1").setId(1, courseId));
  }

  private List<OutcomeDefinitionScale> load(JdbcQueryHelper query) throws PersistenceException
  {
    List<OutcomeDefinitionScale> scales = new ArrayList<>();
    query.forEach(row -> {
      OutcomeDefinitionScale scale = typeOf(row.getString(4)).newInstance();
      scale.setId(row.getId(1, OutcomeDefinitionScale.DATA_TYPE));
      scale.setCourseId(row.getId(2, Course.DATA_TYPE));
      scale.setTitle(row.getString(3));
      // getYesNo takes a fallback as its second argument: false for the tabular and percentage
      // flags, true for the numeric and user defined ones.
      scale.setTabularScale(row.getYesNo(5, false));
      scale.setPercentageScale(row.getYesNo(6, false));
      scale.setNumericScale(row.getYesNo(7, true));
      scale.setUserDefined(row.getYesNo(8, true));
      scales.add(scale);
    });
    for (OutcomeDefinitionScale scale : scales)
    {
      // Symbol loading keys on the type from scale_type, not on the table_ind flag set above. It
      // runs one query per tabular scale, after the row loop has finished.
      if (scale.getType() == OutcomeDefinitionScale.Type.TABULAR)
      {
        SimpleSelectQuery symbols = new SimpleSelectQuery(OutcomeDefinitionScaleSymbolDbMap.MAP);
        symbols.addWhere("ScaleId", scale.getId());
        symbols.addOrderBy("UpperBoundBigDecimal", false);
        scale.setSymbols(super.loadList(symbols, null).toArray(new OutcomeDefinitionScaleSymbol[0]));
      }
    }
    return scales;
  }

  private static OutcomeDefinitionScale.Type typeOf(String scaleType)
  {
    // Matches are exact and case-sensitive: "P" gives PERCENT, while "t", null or any other code
    // falls through to SCORE.
    if ("T".equals(scaleType))
    {
      return OutcomeDefinitionScale.Type.TABULAR;
    }
    if ("X".equals(scaleType))
    {
      return OutcomeDefinitionScale.Type.TEXT;
    }
    if ("P".equals(scaleType))
    {
      return OutcomeDefinitionScale.Type.PERCENT;
    }
    if ("C".equals(scaleType))
    {
      return OutcomeDefinitionScale.Type.COMPLETE;
    }
    return OutcomeDefinitionScale.Type.SCORE;
  }
}
