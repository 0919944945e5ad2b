package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data structure used to contain grades parsed from a CSV file combined with the associated grading schema. This is not a DTO, but a
 * data structure used in the server processing of grades for import.
 */
public class CsvGradebookData implements Serializable {

  /**
   * The class is Serializable, so _bd and the item lists hold data that also has to serialize.
   */
  private static final long serialVersionUID = 1L;

  /** The associated gradebook data for processing with the CSV data. */
  private final BookData _bd;

  /** The CSV list representation of the gradable items. */
  private List<CsvGradableItem> _csvGradableItem;

  /** The CSV gradable items excluding anonymously-graded items and items that neither exist nor are to be created. */
  private List<CsvGradableItem> _usableCsvGradableItems;

  /**
   * The list of user names which are not going to be processed.
   */
  private String _userNames;

  /**
   * The list of user names which are invalid for import.
   */
  private String _invalidUserNames;

  /**
   * Constructor for the wrapper object for parsing a CSV for processing into grades.
   *
   * @param bd The {@link BookData} object holding the gradebook data.
   */
  public CsvGradebookData(BookData bd) {
    // The constructor needs a non-null BookData, because it calls it right away.
    _bd = bd;

    // Some logic assumes that objects in the xxItem have a pointer
    // to their parent objects, populate these
    _bd.addParentReferences();
  }

  /**
   * Returns the list of CourseUserInformation from the associated BookData instance.
   *
   * @return the course user information list
   */
  public List<CourseUserInformation> getCourseUserInformation() {
    return _bd.getCourseUserInformation();
  }

  /**
   * Returns the list of GradableItem objects from the associated BookData instance (gets from the {@link BookData#getGradableItems()}
   * method).
   *
   * @return the GradableItem list
   */
  public List<GradableItem> getGradableItems() {
    return _bd.getGradableItems();
  }

  /**
   * Returns the list of GradebookTypes from the associated BookData instance (gets from the {@link BookData#getGradebookTypes()} method).
   *
   * @return the list of GradebookTypes
   */
  public List<GradebookType> getGradebookTypeLst() {
    return _bd.getGradebookTypes();
  }

  /**
   * Returns the list of GradingSchema instances from the associated BookData instance (gets from the
   * {@link BookData#getGradingSchemas()} method).
   *
   * @return the list of GradingSchema instances
   */
  public List<GradingSchema> getGradingSchemas() {
    return _bd.getGradingSchemas();
  }

  /**
   * Returns the list of GradebookStudentInfoLayout instances from the associated BookData instance (gets from the
   * {@link BookData#getStudentInfoLayout()} method).
   *
   * @return the GradebookStudentInfoLayout list
   */
  public List<GradebookStudentInfoLayout> getStudentInfoLayout() {
    return _bd.getStudentInfoLayout();
  }

  /**
   * Returns the grade for the given student and item from the underlying BookData.
   *
   * @param studentId The student Id.
   * @param itemId the GradableItem id.
   * @return the GradeWithAttemptScore for the given student and item.
   */
  public GradeWithAttemptScore get(Id studentId, Id itemId) {
    return _bd.get(studentId, itemId);
  }

  /**
   * Returns the map representation of the AttemptStatus representing the current settings. Calls the {@link BookData#getAttemptStatus}
   * method in it's wrapped BookData object.
   *
   * @return the AttemptStatus map
   */
  public Map<Id, AttemptStatus> getAttemptStatus() {
    return _bd.getAttemptStatus();
  }

  /**
   * Returns the representation of the gradable item parsed and validated from the CSV file representation of the item. May contain
   * "create" state information.
   *
   * @return the csvGradableItem the CsvGradableItem to get
   */
  public List<CsvGradableItem> getCsvGradableItem() {
    return _csvGradableItem;
  }

  /**
   * @param csvGradableItem the csvGradableItem to set
   */
  public void setCsvGradableItem(List<CsvGradableItem> csvGradableItem) {
    _csvGradableItem = csvGradableItem;
    // A null or empty input is kept as given, so the usable list is null exactly when the full
    // list is null.
    if (_csvGradableItem == null || _csvGradableItem.isEmpty()) {
      _usableCsvGradableItems = _csvGradableItem;
    } else {
      // The filter runs only here, so changing an item's anonymous or create state later does not
      // update this list; set the list again.
      _usableCsvGradableItems = new ArrayList<CsvGradableItem>();
      for (CsvGradableItem item : _csvGradableItem) {
        GradableItem gradableItem = item.getItem();
        // An item with no matching GradableItem is kept only when it is marked for creation;
        // otherwise it can't be imported.
        if (gradableItem == null) {
          if (item.isCreate()) {
            _usableCsvGradableItems.add(item);
          }
        } else {
          // Existing anonymously graded items are left out of import.
          if (!gradableItem.isAnonymousGrading()) {
            _usableCsvGradableItems.add(item);
          }
        }
      }
    }
  }

  /**
   * Returns the items not including the anonymously-graded items.
   *
   * @return The items can be or have been changed and be imported.
   */
  public List<CsvGradableItem> getUsableCsvGradableItems() {
    return _usableCsvGradableItems;
  }

  /**
   * @return The user names.
   */
  public String getUserNames() {
    return _userNames;
  }

  /**
   * @param userNames The user names to set.
   */
  public void setUserNames(String userNames) {
    _userNames = userNames;
  }

  /**
   * @return Exceptions user names form the imported file.
   */
  public String getInvalidUserNames() {
    return _invalidUserNames;
  }

  /**
   * @param invalidUserNames The exceptions user names to set.
   */
  public void setInvalidUserNames(String invalidUserNames) {
    _invalidUserNames = invalidUserNames;
  }

  /**
   * Convenience method to get a GradableItem based on it's Id. Returns null if nothing found.
   *
   * @param gradableItemId the id of the GradableItem to find.
   * @return the GradableItem instance found, or else null.
   */
  public GradableItem getGradableItem(Id gradableItemId) {
    // This is a linear scan; the first item with an equal id wins, and null means no match.
    for (GradableItem item : _bd.getGradableItems()) {
      if (item.getId().equals(gradableItemId)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Convenience method to get a CourseUserInformation object based on the userName (compared case-insensitively).
   *
   * @param userName the userName of the owner of the instance to find.
   * @return the CourseUserInformation instance found, or else null.
   */
  public CourseUserInformation getCourseUserInformation(String userName) {
    for (CourseUserInformation userInfo : getCourseUserInformation()) {
      // The match ignores case, so "JSmith" finds "jsmith"; the first match wins if two names
      // differ only by case.
      if (userInfo.getUserName().equalsIgnoreCase(userName)) {
        return userInfo;
      }
    }
    return null;
  }

  /**
   * Returns the text-style grading schema available in the list of grading schemas (may be null).
   *
   * @return The text-style GradingSchema instance.
   */
  public GradingSchema getTextGradingSchema() {
    for (GradingSchema schema : getGradingSchemas()) {
      // Only the first TEXT schema is returned; null means there is none.
      if (schema.getScaleType().equals(BaseGradingSchema.Type.TEXT)) {
        return schema;
      }
    }
    return null;
  }

}
