/*
 * Course-level grading schema stored in gradebook_translator that converts between numeric scores
 * and displayed schema values. Conversions delegate to the scale type from the base class and pass
 * along the symbol list held here. For tabular schemas that list is loaded lazily by initSymbols
 * or supplied through setSymbols. The in-use state is looked up on demand from the course's schema
 * list and cached. Together with the user-defined flag and the scale type, it decides
 * getCanRemove. The deprecated double-based overloads wrap their values in BigDecimal and forward
 * to the BigDecimal versions.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GradingSchemeSymbolDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

@Table(value = "gradebook_translator")
public class GradingSchema
  extends BaseGradingSchema {
  public static final DataType DATA_TYPE = new DataType(GradingSchema.class);

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "batch_uid")
  private String _batchUid;

  @Column(value = "description", multiByte = true)
  private String _description;

  /**
   * The row version starts at 1. getVersion and setVersion reject null with IllegalStateException.
   */
  @Column(value = "version")
  private RowVersion _version = new RowVersion(1L);

  /**
   * flag to determine if this grading schema was user created
   */
  @Column(value = "user_defined")
  private boolean _userDefined = true;

  /**
   * Null means not yet looked up; isInuse fills it, and setInuse can preset it.
   */
  private Boolean _inuse = null;

  /**
   * Defaults to an immutable empty list, so conversions run before initSymbols or setSymbols see
   * no symbols.
   */
  private List<GradingSchemaSymbol> _symbols = Collections.emptyList();

  public List<GradingSchemaSymbol> getSymbols() {
    return _symbols;
  }

  public void initSymbols() {
    // Loads only when the list is null or empty and the schema is tabular; other scale types keep
    // their list unchanged. The query uses getId, so the id must already be set.
    if ((_symbols == null || _symbols.isEmpty()) && isTabular()) {
      _symbols = GradingSchemeSymbolDAO.get().getSymbolsForSchema(getId());
    }
  }

  public void setSymbols(List<GradingSchemaSymbol> symbols) {
    _symbols = symbols;
  }

  @NotNull(message = "grading.schema.validation.course.id.required",
      bundle = "gradebook2")
  public Id getCourseId() {
    return _courseId;
  }

  public void setCourseId(Id id) {
    _courseId = id;
  }

  @Length(max = 256,
      message = "gradebook.validation.column.batchuid.length")
  public String getBatchUid() {
    return _batchUid;
  }

  public void setBatchUid(String batchUid) {
    _batchUid = batchUid;
  }

  @Override
  public String getLocalizedTitle() {
    // The stored title serves as a key into the gradebook2 bundle.
    return BundleManagerFactory.getInstance()
        .getBundle("gradebook2")
        .getStringWithDefault(getTitle());
  }

  @Length(max = 1000,
      message = "grading.schema.validation.description.length")
  public String getDescription() {
    return _description;
  }

  public void setDescription(String description) {
    _description = description;
  }

  public boolean isUserDefined() {
    return _userDefined;
  }

  public void setUserDefined(boolean userDefined) {
    this._userDefined = userDefined;
  }

  public boolean getCanRemove() throws PersistenceRuntimeException, BbSecurityException {

    // Removable when the schema is user-defined or tabular and not in use, so a non-user-defined,
    // non-tabular schema is never removable. The && short-circuits, so isInuse and its lookup run
    // only when the first part is true.
    return (_userDefined || getScaleType() == Type.TABULAR) && !isInuse();

  }

  public boolean isInuse() throws PersistenceRuntimeException, BbSecurityException {
    // The first call fetches every schema of the course through a manager obtained without a
    // security check and copies the in-use flag from the entry with the same id. Later calls
    // return the cached value.
    if (null == _inuse) {
      List<GradingSchema> gsArray = // no security check here
          GradebookManagerFactory.getInstanceWithoutSecurityCheck()
              .getGradingSchemaForCourse(_courseId);
      for (GradingSchema gs : gsArray) {
        if (getId()
            .equals(gs.getId())) {
          setInuse(gs.isInuse());
          break;
        }
      }
    }
    return _inuse;
  }

  public void setInuse(boolean _inuse) {
    this._inuse = _inuse;
  }

  public long getVersion() {
    if (_version == null) {
      throw new IllegalStateException();
    }
    return _version.getValue();
  }

  public void setVersion(RowVersion version) {
    if (version == null) {
      throw new IllegalStateException();
    }
    _version = version;
  }

  public String getSchemaValue(BigDecimal scoreBD, BigDecimal pointsPossibleBD) {
    // Uses the stored _symbols. The overload taking a list lets a caller supply other symbols
    // instead.
    return getScaleType().getSchemaValue(scoreBD, pointsPossibleBD, _symbols);
  }

  public String getSchemaValue(BigDecimal scoreBD, BigDecimal pointsPossibleBD, BbLocale bbLocale) {
    return getScaleType().getSchemaValue(scoreBD, pointsPossibleBD, _symbols, bbLocale);
  }

  public BigDecimal getScore(String value, BigDecimal pointsPossibleBD) {
    return getScaleType().getScore(value, pointsPossibleBD, _symbols);
  }

  public BigDecimal getScore(BigDecimal scoreBD, BigDecimal pointsPossibleBD) {
    return getScaleType().getScore(scoreBD, pointsPossibleBD, _symbols);
  }

  public String getSchemaValue(BigDecimal scoreBD, BigDecimal pointsPossibleBD, List<GradingSchemaSymbol> symbols) {
    return getScaleType().getSchemaValue(scoreBD, pointsPossibleBD, symbols);
  }

  @Deprecated
  public String getSchemaValue(Double score, double pointsPossible) {
    // A null score stays null. BigDecimal.valueOf uses the double's shortest decimal string, so
    // 0.1 becomes 0.1 rather than its binary expansion.
    return getSchemaValue(score == null ? null : BigDecimal.valueOf(score),
        BigDecimal.valueOf(pointsPossible));
  }

  @Deprecated
  public String getSchemaValue(Double score, double pointsPossible, BbLocale bbLocale) {
    return getSchemaValue(score == null ? null : BigDecimal.valueOf(score),
        BigDecimal.valueOf(pointsPossible),
        bbLocale);
  }

  @Deprecated
  public Double getScore(String value, double pointsPossible) {
    // The BigDecimal result is turned back into a double.
    return getScore(value, BigDecimal.valueOf(pointsPossible)).doubleValue();
  }

  @Deprecated
  public Double getScore(Double score, double pointsPossible) {
    return getScore(score == null ? null : BigDecimal.valueOf(score),
        BigDecimal.valueOf(pointsPossible)).doubleValue();
  }

  @Deprecated
  public String getSchemaValue(Double score, double pointsPossible, List<GradingSchemaSymbol> symbols) {
    return getSchemaValue(score == null ? null : BigDecimal.valueOf(score),
        BigDecimal.valueOf(pointsPossible),
        symbols);
  }

}
