package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.List;

/**
 * A grade category of a course. Title and description may be bundle keys that resolve to localized
 * text for display.
 */
@Table("gradebook_type")
public class GradebookType extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GradebookType.class);

  /**
   * The owning course is fixed once inserted; updates never rewrite it.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  @UpdateUse(Use.None)
  private Id _courseId;

  @Column(value = "name", multiByte = true)
  private String _title;

  @Column(value = "description", multiByte = true, lob = true)
  private String _description;

  /*
   * Returns the localized title used for items that have no category.
   */
  public static String getNoCategoryTitle() {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");

    return bundle.getString("categories.no_category");
  }

  /**
   * Whether a category is user defined, scorable or calculated is set only on insert; updates
   * leave these columns unchanged.
   */
  @Column("user_defined_ind")
  @UpdateUse(Use.None)
  private Boolean _user_defined = true;

  @Column("scorable_ind")
  @UpdateUse(Use.None)
  private Boolean _scorable = true;

  @Column("calculated_ind")
  @UpdateUse(Use.None)
  private Boolean _calculated = false;

  /**
   * Stored as BigDecimal; the float accessors below exist only for older callers.
   */
  @Column("weight")
  private BigDecimal weight = BigDecimal.ZERO;

  /**
   * Resolved display text, cached on first use and never persisted.
   */
  private String _displayedTitle;
  private String _displayedDescription;

  private List<GradableItem> _categoryItems;

  /**
   * These getters unbox, so a null loaded into the field would throw here.
   */
  public boolean isCalculated() {
    return _calculated;
  }

  public void setCalculated(boolean _calculated) {
    this._calculated = _calculated;
  }

  @NotNull(message = "gradebook.type.validation.course.id.required", bundle = "gradebook2")
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    _courseId = id;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String _description)
  {
    this._description = _description;
  }

  public boolean isScorable() {
    return _scorable;
  }

  public void setScorable(boolean _scorable) {
    this._scorable = _scorable;
  }

  @Length(max = 64, message = "gradebook.type.validation.name.length")
  @NotNull(message = "gradebook.type.validation.title.not.null", bundle = "gradebook2")
  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String _title)
  {
    this._title = _title;
  }

  public boolean getUserDefined()
  {
    return _user_defined;
  }

  public void setUserDefined(boolean _user_defined)
  {
    this._user_defined = _user_defined;
  }

  /**
   * Lazily loads the items of this category on first call and keeps the list; a list passed to
   * setItems replaces that cache, including null, which reloads next time.
   */
  public List<GradableItem> getItems()
  {
    if (_categoryItems == null)
    {
      _categoryItems = GradableItemDAO.get().loadCategoryItems(getId());
    }
    return _categoryItems;
  }

  public void setItems(List<GradableItem> items)
  {
    _categoryItems = items;
  }

  /**
   * Requires an id; a type not yet saved has none.
   */
  public String getExternalId() {
    return getId().toExternalString();
  }

  /**
   * Only user-defined categories with no items may be removed; this may trigger the item load.
   */
  public boolean getCanRemove() {
    boolean canRemove = false;
    // All we need to check is if the gradebook type is user defined and doesn't have items
    if (_user_defined != null && _user_defined) {
      if (getItems() == null || getItems().isEmpty()) {
        canRemove = true;
      }
    }
    return canRemove;
  }

  /*
   * The description returned from getDescription() is a key and/or
   * (non-localized String). The description returned from
   * getDisplayedDescription() is the displayed description resolved via the
   * Bundle Manager.
   */
  public String getDisplayedDescription() {
    // Cached once resolved; a later setDescription does not clear the cache, so the old text
    // stays.
    if (_displayedDescription == null && _description != null) {
      _displayedDescription =
          BundleManagerFactory.getInstance()
              .getBundle("gradebook_type")
              .getStringWithDefault(_description);
    }

    return _displayedDescription;
  }

  /*
   * The title returned from getTitle() is a key and/or (non-localized String).
   * The title returned from getDisplayedTitle() is the displayed title resolved
   * via the Bundle Manager.
   */
  public String getDisplayedTitle() {
    // Same caching as the description: setTitle after the first call leaves the displayed title
    // stale.
    if (_displayedTitle == null && _title != null) {
      _displayedTitle =
          BundleManagerFactory.getInstance()
              .getBundle("gradebook_type")
              .getStringWithDefault(_title);
    }

    return _displayedTitle;
  }

  /**
   * @deprecated use {@link GradebookType#getWeightBigDecimal} which returns a {@link BigDecimal}
   */
  @Deprecated
  public float getWeight()
  {
    BigDecimal wt = getWeightBigDecimal();

    // The zero check is a guard; getWeightBigDecimal already maps null to zero.
    return wt == null ? 0.0f : wt.floatValue();
  }

  public BigDecimal getWeightBigDecimal()
  {
    if (weight == null)
    {
      return BigDecimal.ZERO;
    }

    return weight;
  }

  /**
   * @deprecated use {@link GradebookType#setWeight(BigDecimal)} which takes a {@link BigDecimal}
   */
  @Deprecated
  public void setWeight(float weight)
  {
    // BigDecimal.valueOf goes through the float's string form, so 0.1f becomes
    // 0.10000000149011612.
    setWeight(BigDecimal.valueOf(weight));
  }

  public void setWeight(BigDecimal weight)
  {
    this.weight = weight;
  }

  /**
   * Returns a message for the title key in the gradebook type bundle, or null if the title is
   * missing or does not resolve to a different text.
   */
  public LocalizableMessage getLocalizableTitle() {
    if (null == _title) {
      return null;
    }

    // If resolution returned the title unchanged, it is treated as literal text rather than a key,
    // so no message is built.
    if (_title.equals(getDisplayedTitle())) {
      return null;
    }

    return new LocalizableMessage("gradebook_type", _title, null);
  }

  /**
   * Returns a message for the description key in the gradebook type bundle, or null if the
   * description is missing or does not resolve to a different text.
   */
  public LocalizableMessage getLocalizableDescription() {
    if (null == _description) {
      return null;
    }

    // Same rule as the title: an unresolved description yields no localizable message.
    if (_description.equals(getDisplayedDescription())) {
      return null;
    }

    return new LocalizableMessage("gradebook_type", _description, null);
  }
}
