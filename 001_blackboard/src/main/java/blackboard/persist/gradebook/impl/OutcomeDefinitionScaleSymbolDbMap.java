/*
 * Defines, once at class load, the static map that ties OutcomeDefinitionScaleSymbol properties to
 * columns of the gradebook_symbol table. Each symbol row carries its own key, the key of the scale
 * it belongs to, the symbol text, and three decimal values: an absolute translation and lower and
 * upper bounds.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.gradebook.impl.OutcomeDefinitionScaleSymbol;
import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * The DbObjectMap to persist and load OutcomeDefinitionScaleSymbol
 * objects
 */
public class OutcomeDefinitionScaleSymbolDbMap
{
  /** The map */
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(OutcomeDefinitionScaleSymbol.class, "gradebook_symbol");

    // As in the outcome definition map, only the id mapping uses Use.OUTPUT and Use.NONE. Property
    // names here begin with capital letters and are used as written.
    MAP.addMapping(new IdMapping("id", OutcomeDefinitionScaleSymbol.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("ScaleId", OutcomeDefinitionScale.DATA_TYPE, "gradebook_translator_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Symbol", "symbol", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new BigDecimalMapping("AbsoluteTranslationBigDecimal", "absolute_translation", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BigDecimalMapping("LowerBoundBigDecimal", "lower_bound", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BigDecimalMapping("UpperBoundBigDecimal", "upper_bound", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
