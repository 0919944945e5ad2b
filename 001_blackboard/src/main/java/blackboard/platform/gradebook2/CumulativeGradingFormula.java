package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.cumulative.CumulativeGrading;
import blackboard.platform.gradebook2.cumulative.CumulativeGradingFormulaParser;
import blackboard.platform.log.LogServiceFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sf.json.JSONObject;

/**
 * Represents the formula defined for a particular Gradebook Column.
 */

@Table(value = "gradebook_formula")
public class CumulativeGradingFormula extends AbstractIdentifiable {

  /** The DataType of this CumulativeGradingFormula. */
  public static final DataType DATA_TYPE = new DataType(CumulativeGradingFormula.class);

  /**
   * The JSON text column value as stored in the database.
   */
  @Column(value = "jsonFormula", multiByte = true, lob = true)
  private String _gradingFormula;

  /**
   * This is not persisted; when set, getFormula parses it in preference to the stored text.
   */
  private JSONObject _jsonFormulaObject;

  /** The id of the GradableItem (gradebook_main) to which this formula applies. */
  @Column(value = "gradebook_main_pk1")
  @RefersTo(value = GradableItem.class)
  private Id _itemId;

  /** The row version; not written on update. */
  @Column(value = "version")
  @UpdateUse(Use.None)
  private RowVersion _version;

  /** Represents the parsed version of the JSON formula and is not persisted. */
  private CumulativeGrading _cumulativeGrading;

  /**
   * Map of aliases used in this formula: alias name --> alias object id.
   */
  private Map<String, Id> _aliases = new HashMap<String, Id>();

  /**
   * Represents a raw alias instance (as stored in the database).
   *
   */
  @Table(value = "gradebook_formula_alias")
  public static class FormulaAlias {

    public static final DataType DATA_TYPE = new DataType(FormulaAlias.class);

    /** The id of the CumulativeGradingFormula instance. */
    @Column(value = "gradebook_formula_pk1")
    @RefersTo(value = CumulativeGradingFormula.class)
    private Id _formulaId;

    /** String representation of the alias. */
    @Column(value = "alias")
    private String _alias;

    /** The GradableItem id to which this alias applies, else null. */
    @Column(value = "gradebook_main_pk1")
    @RefersTo(value = GradableItem.class)
    private Id _gradableItemId;

    /** The GradebookType id to which this alias applies, else null. */
    @Column(value = "gradebook_type_pk1")
    @RefersTo(value = GradebookType.class)
    private Id _gradebookTypeId;

    /** The GradingPeriod id to which this alias applies, else null. */
    @Column(value = "gradebook_grading_period_pk1")
    @RefersTo(value = GradingPeriod.class)
    private Id _gradingPeriodId;

    /**
     * Returns the first non-null linked entity id (item, type, then grading period), or null after logging an error if none is set.
     */
    public Id getLinkedEntityId() {
      // The order is item, type, then grading period, so if more than one key is set the item id
      // wins.
      return Arrays.asList(_gradableItemId,_gradebookTypeId,_gradingPeriodId).stream()
          .filter(Objects::nonNull).findFirst().orElseGet( () -> {
            // A row with none of the three keys is logged and resolves to null, so callers must
            // skip null.
            LogServiceFactory.getInstance().
            logError("incorrect alias data found (no FK) and ignored, formula id is "+_formulaId);
            return null;
          } );
    }

    public String getAlias() {
      return _alias;
    }
  }

  /**
   * @return itemId
   */
  public Id getItemId() {
    return _itemId;
  }

  /**
   * @param itemId the itemId to set
   */
  public void setItemId(Id itemId) {
    _itemId = itemId;
  }

  /**
   * @return the formula text value
   */
  public String getJsonFormula() {
    // A null stored formula comes back as "", never as null.
    return null == _gradingFormula ? "" : _gradingFormula;
  }

  /**
   * @param gradingFormula the formula String to set
   */
  public void setJsonFormula(String gradingFormula) {
    _gradingFormula = gradingFormula;
  }

  /**
   * Sets the JSON text content using a JSONObject instance.
   *
   * @param jsonFormula the JSON object instance containing the formula text.
   */
  public void setJsonFormula(JSONObject jsonFormula) {
    // Both forms are set together so the text that is persisted matches the object that is parsed.
    _jsonFormulaObject = jsonFormula;
    _gradingFormula = jsonFormula.toString();
  }

  /**
   * Converts the JSON formula text to Java object version.
   *
   * @return a {@link CumulativeGrading} representing the interpretable formula.
   */
  public CumulativeGrading getFormula() {
    // The parse result is cached, so later changes to the formula text or to the aliases are not
    // reflected once this has run.
    if (_cumulativeGrading != null) {
      return _cumulativeGrading;
    }
    if (_jsonFormulaObject != null) {
      // The alias map is passed in as it is, so it must be filled before the first call.
      _cumulativeGrading = CumulativeGradingFormulaParser.parse(_jsonFormulaObject, _aliases, true);
    } else {
      _cumulativeGrading = CumulativeGradingFormulaParser.parse(_gradingFormula, _aliases);
    }
    return _cumulativeGrading;
  }

  /**
   * @return aliases
   */
  public Map<String, Id> getAliases() {
    return _aliases;
  }

  /**
   * @param aliases the aliases to set
   */
  public void setAliases(Map<String, Id> aliases) {
    _aliases = aliases;
  }

  /**
   * @return the version
   */
  public RowVersion getVersion() {
    return _version;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(RowVersion version) {
    _version = version;
  }

}
