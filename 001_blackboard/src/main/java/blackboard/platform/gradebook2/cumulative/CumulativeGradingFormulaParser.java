package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.log.LogServiceFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Turns the JSON text of a calculated column's formula into a tree of {@link CumulativeGrading}
 * elements. Columns, categories and grading periods are named by aliases, resolved through the
 * formula's alias map.
 * <p>
 * A formula object has a "running" flag (children without a score are left out) and one of:
 * <ul>
 * <li>"all": {"average": bool, "period": alias} - total or average of every column (of a period)</li>
 * <li>"weights": [{"element": element, "weight": number}] - weighted total</li>
 * <li>"sum" or "average": [element...] - total or average of the elements</li>
 * <li>"max" or "min": [element...] - the highest or lowest of the elements</li>
 * <li>"maxAll" or "minAll": {"period": alias} - the highest or lowest of every column</li>
 * <li>"custom": {"formula": text, "variables": {name: element}} - a custom formula</li>
 * </ul>
 * An element is {"type": "item", "alias", "exclude"}, {"type": "cat", "alias", "mode":
 * "equal"|"proportional"|"sum", "period", "settings": "DEFAULT"|"LOWEST"|"HIGHEST", "dropLow",
 * "dropHigh", "exclude", "excludeItems": [alias...]}, {"type": "all", "average", "period"} or
 * {"type": "formula", "formula": formula object}.
 */
public final class CumulativeGradingFormulaParser
{
  private CumulativeGradingFormulaParser()
  {
  }

  /**
   * Parses stored formula text. A malformed formula is logged and yields a grading whose result is
   * always corrupt, so the column shows as broken instead of failing the whole book.
   */
  public static CumulativeGrading parse(String jsonFormula, Map<String, Id> aliases)
  {
    // Never throws. Bad JSON text from fromObject is caught here too.
    try
    {
      // Passes true so the inner call rethrows and the error is logged once, here, together with
      // the raw text.
      return parse(JSONObject.fromObject(jsonFormula), aliases, true);
    }
    catch (RuntimeException e)
    {
      LogServiceFactory.getInstance().logError("Malformed calculated column formula: " + jsonFormula, e);
      return new CorruptGrading();
    }
  }

  /**
   * @param failOnError true to throw IllegalArgumentException on a malformed formula; false to log it
   *          and return a grading whose result is always corrupt
   */
  public static CumulativeGrading parse(JSONObject formula, Map<String, Id> aliases, boolean failOnError)
  {
    try
    {
      // A null alias map acts as empty, so any alias in the formula then fails as unknown.
      return parseFormula(formula, aliases == null ? Collections.emptyMap() : aliases);
    }
    catch (RuntimeException e)
    {
      if (failOnError)
      {
        // IllegalArgumentException, including NumberFormatException from a bad weight, passes
        // through unchanged. Other runtime errors, such as JSON access errors, are wrapped, so
        // callers catch one type.
        throw (e instanceof IllegalArgumentException) ? e : new IllegalArgumentException(e.getMessage(), e);
      }
      LogServiceFactory.getInstance().logError("Malformed calculated column formula: " + formula, e);
      return new CorruptGrading();
    }
  }

  private static CumulativeGrading parseFormula(JSONObject f, Map<String, Id> aliases)
  {
    // Read once and handed to every element here. A nested "formula" element reads its own flag
    // instead.
    boolean running = bool(f, "running");
    // The first matching key wins. For example, an object with both "all" and "sum" is parsed as
    // "all".
    if (f.has("all"))
    {
      JSONObject all = f.getJSONObject("all");
      return new SumAverageAllGrading(bool(all, "average"), running, alias(all, "period", aliases));
    }
    if (f.has("weights"))
    {
      List<WeightedCumulativeElement> elements = new ArrayList<>();
      JSONArray weights = f.getJSONArray("weights");
      for (int i = 0; i < weights.size(); i++)
      {
        JSONObject weighted = weights.getJSONObject(i);
        // A missing, null or empty weight gives a null weight, not an error.
        elements.add(new WeightedCumulativeElement(parseElement(weighted.getJSONObject("element"), aliases, running),
                                                   decimal(weighted, "weight")));
      }
      return new WeightedGrading(elements, running);
    }
    if (f.has("sum") || f.has("average"))
    {
      // With both "sum" and "average" present, average wins. Likewise "max" beats "min", and
      // "maxAll" beats "minAll".
      boolean average = f.has("average");
      return new SumAverageGrading(elements(f.getJSONArray(average ? "average" : "sum"), aliases, running), average,
                                   running);
    }
    if (f.has("max") || f.has("min"))
    {
      boolean max = f.has("max");
      return new MaxMinGrading(elements(f.getJSONArray(max ? "max" : "min"), aliases, running), max, running);
    }
    if (f.has("maxAll") || f.has("minAll"))
    {
      boolean max = f.has("maxAll");
      JSONObject all = f.getJSONObject(max ? "maxAll" : "minAll");
      return new MaxMinAllGrading(max, alias(all, "period", aliases), running);
    }
    if (f.has("custom"))
    {
      JSONObject custom = f.getJSONObject("custom");
      // LinkedHashMap keeps the variables in the JSON key order.
      Map<String, CumulativeGrading> variables = new LinkedHashMap<>();
      JSONObject vars = custom.getJSONObject("variables");
      for (Iterator<?> it = vars.keys(); it.hasNext();)
      {
        String name = String.valueOf(it.next());
        variables.put(name, parseElement(vars.getJSONObject(name), aliases, running));
      }
      return new CustomCumulativeGrading(custom.getString("formula"), variables);
    }
    throw new IllegalArgumentException("Formula has no known operation: " + f);
  }

  private static List<CumulativeGrading> elements(JSONArray array, Map<String, Id> aliases, boolean running)
  {
    List<CumulativeGrading> elements = new ArrayList<>();
    for (int i = 0; i < array.size(); i++)
    {
      elements.add(parseElement(array.getJSONObject(i), aliases, running));
    }
    return elements;
  }

  private static CumulativeGrading parseElement(JSONObject e, Map<String, Id> aliases, boolean running)
  {
    // A missing type becomes "" and reaches the default branch, which throws.
    String type = e.optString("type", "");
    switch (type)
    {
      case "item":
        return new ItemGrading(requiredAlias(e, aliases), bool(e, "exclude"));
      case "cat":
      {
        Id categoryId = requiredAlias(e, aliases);
        Id periodId = alias(e, "period", aliases);
        // valueOf is case-sensitive: "lowest" throws IllegalArgumentException. A missing value
        // gives DEFAULT.
        CategoryGrading.Settings settings = CategoryGrading.Settings.valueOf(e.optString("settings", "DEFAULT"));
        // An absent dropLow or dropHigh means nothing is dropped.
        int low = e.optInt("dropLow", 0);
        int high = e.optInt("dropHigh", 0);
        boolean exclude = bool(e, "exclude");
        // A set, so an alias listed twice is excluded once.
        Set<Id> excluded = new HashSet<>();
        JSONArray excludeItems = e.optJSONArray("excludeItems");
        if (excludeItems != null)
        {
          for (int i = 0; i < excludeItems.size(); i++)
          {
            excluded.add(resolve(excludeItems.getString(i), aliases));
          }
        }
        // Only exactly "sum" picks the summing constructor, and only exactly "proportional" sets
        // the flag. Any other value, such as "Proportional", is treated as "equal".
        String mode = e.optString("mode", "equal");
        if ("sum".equals(mode))
        {
          return new CategoryGrading(categoryId, periodId, running, settings, low, high, exclude, excluded);
        }
        return new CategoryGrading(categoryId, periodId, running, "proportional".equals(mode), settings, low, high,
                                   exclude, excluded);
      }
      case "all":
        return new SumAverageAllGrading(bool(e, "average"), running, alias(e, "period", aliases));
      case "formula":
        return parseFormula(e.getJSONObject("formula"), aliases);
      default:
        throw new IllegalArgumentException("Unknown formula element type '" + type + "'");
    }
  }

  private static boolean bool(JSONObject o, String key)
  {
    Object value = o.opt(key);
    // True only when the text is "true", ignoring case. Absent, JSON null, "yes" and 1 are all
    // false.
    return value != null && !(value instanceof JSONNull) && Boolean.parseBoolean(String.valueOf(value));
  }

  private static BigDecimal decimal(JSONObject o, String key)
  {
    Object value = o.opt(key);
    // An empty string counts as absent.
    if (value == null || value instanceof JSONNull || String.valueOf(value).isEmpty())
    {
      return null;
    }
    // Built from the text, so a weight like 0.1 stays exact. Non-numeric text throws
    // NumberFormatException.
    return new BigDecimal(String.valueOf(value));
  }

  private static Id requiredAlias(JSONObject o, Map<String, Id> aliases)
  {
    Id id = alias(o, "alias", aliases);
    if (id == null)
    {
      throw new IllegalArgumentException("Formula element without alias: " + o);
    }
    return id;
  }

  /**
   * Returns null for an absent, null or empty value, which makes the key optional (as for
   * "period"). Callers needing a value use requiredAlias.
   */
  private static Id alias(JSONObject o, String key, Map<String, Id> aliases)
  {
    Object value = o.opt(key);
    if (value == null || value instanceof JSONNull || String.valueOf(value).isEmpty())
    {
      return null;
    }
    return resolve(String.valueOf(value), aliases);
  }

  private static Id resolve(String alias, Map<String, Id> aliases)
  {
    Id id = aliases.get(alias);
    if (id == null)
    {
      // An alias missing from the map fails the whole formula, rather than silently dropping that
      // element.
      throw new IllegalArgumentException("Unknown formula alias '" + alias + "'");
    }
    return id;
  }

  /**
   * Stands for a formula that could not be parsed: it reads no columns and its result is corrupt.
   */
  private static final class CorruptGrading implements CumulativeGrading
  {
    @Override
    public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
    {
      // Returns an empty set, not null, so callers can merge it without a check.
      return Collections.emptySet();
    }

    @Override
    public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
    {
      return Result.CORRUPT;
    }

    @Override
    public String toLocaleString(BookData bookData)
    {
      // An empty description, since there is no formula to describe.
      return "";
    }
  }
}
