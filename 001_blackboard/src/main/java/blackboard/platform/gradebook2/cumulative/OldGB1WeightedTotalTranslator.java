/*
 * Builds CumulativeGradingFormula objects for a plain total, an item-weighted total or a
 * category-weighted total, each tied to the given item id. Every method creates a new formula,
 * sets the item id and stores a JSON formula. The weighted builders also put each alias they emit
 * ("i_n" or "c_n") into the formula's alias map against the source item or category id, so the
 * JSON refers to its elements only by alias. Instances hold no state, and get() returns a new one
 * on each call.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookType;

import java.math.BigDecimal;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class OldGB1WeightedTotalTranslator
{
  private OldGB1WeightedTotalTranslator() {}

  public static OldGB1WeightedTotalTranslator get()
  {
    return new OldGB1WeightedTotalTranslator();
  }

  public CumulativeGradingFormula getTotal(Id itemId)
  {
    CumulativeGradingFormula formula = new CumulativeGradingFormula();
    formula.setItemId(itemId);

    // A non-running total over all items, with averaging turned off.
    formula.setJsonFormula("{ \"running\":\"false\", \"all\": {\"average\":\"false\"} }");

    return formula;
  }

  @SuppressWarnings("unchecked")
  public CumulativeGradingFormula getItemWeighted(Id itemId, List<GradableItem> items)
  {
    CumulativeGradingFormula formula = new CumulativeGradingFormula();
    formula.setItemId(itemId);

    JSONObject root = new JSONObject();
    root.put("running", false);

    JSONArray weights = new JSONArray();

    // The counter advances only for accepted items, so aliases stay consecutive: items A (weight
    // 0), B (weight 20) and C (weight 30) give i_1 for B and i_2 for C.
    int i = 1;
    for (GradableItem item : items)
    {
      BigDecimal itemWeightBigDecimal = item.getWeight();
      // Only non-calculated, scorable items with a weight above zero are included; a null, zero or
      // negative weight drops the item.
      if (item.getCalculatedInd() == GradableItem.CalculationType.NON_CALCULATED &&
         item.isScorable() &&
         itemWeightBigDecimal != null &&
         itemWeightBigDecimal.compareTo(BigDecimal.ZERO) > 0 )
      {

        JSONObject element = new JSONObject();
        element.put("type", "item");
        String alias = "i_" + i;
        element.put("alias", alias);

        JSONObject weightedElement = new JSONObject();
        weightedElement.put("element", element);
        weightedElement.put("weight", item.getWeight());

        weights.add(weightedElement);

        // The alias maps back to the item id, so the alias in the JSON and the map entry must use
        // the same string.
        formula.getAliases().put(alias, item.getId());

        i++;
      }

    }

    root.put("weights", weights);
    formula.setJsonFormula(root);

    return formula;
  }

  @SuppressWarnings("unchecked")
  public CumulativeGradingFormula getCategoryWeighted(Id itemId, List<GradebookType> categories)
  {
    CumulativeGradingFormula formula = new CumulativeGradingFormula();
    formula.setItemId(itemId);

    JSONObject root = new JSONObject();
    root.put("running", false);

    JSONArray weights = new JSONArray();

    int i = 1;
    for (GradebookType category : categories)
    {
      BigDecimal categoryWeights = category.getWeightBigDecimal();
      // Calculated categories are skipped; of the remaining ones, only a weight that compares
      // equal to zero is excluded, so a null or negative weight passes and is stored as the
      // element's weight.
      if(!category.isCalculated() && (categoryWeights == null || categoryWeights.compareTo(BigDecimal.ZERO) != 0))
      {

        JSONObject element = new JSONObject();
        element.put("type", "cat");
        String alias = "c_" + i;
        element.put("alias", alias);
        element.put("mode", "equal");

        JSONObject weightedElement = new JSONObject();
        weightedElement.put("element", element);
        weightedElement.put("weight", category.getWeightBigDecimal());

        weights.add(weightedElement);

        // Each category alias maps back to the category id.
        formula.getAliases().put(alias, category.getId());

        i++;
      }
    }

    root.put("weights", weights);
    formula.setJsonFormula(root);

    return formula;
  }

}
