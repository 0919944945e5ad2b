package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * 
 * <b>This data type is deprecated.</b>
 * 
 * Represents a Generic Score (Outcome Definition) Category.
 * 
 * <p>
 * This tends to be the type of assignment (exam, quiz, etc.)
 * 
 * Supports localization via resource bundle.
 * 
 */
@Deprecated 

public class OutcomeDefinitionCategory extends BbObject
{
  /**
   * Version id for Java serialization.
   */
  private static final long serialVersionUID = -4376344590870515428L;

  /**
   * Datatype object.
   */
  public static final DataType DATA_TYPE = new DataType(
      OutcomeDefinitionCategory.class);

  /**
   * Singleton instance of the Uncategorized category.
   */
  public static final OutcomeDefinitionCategory UNCATEGORIZED = new OutcomeDefinitionCategory(
      "Uncategorized");

  /**
   * Title for test category.
   */
  public static final String TEST = "Test.name";
  /**
   * Title for discussion category.
   */
  public static final String DISCUSSION = "Discussion.name";
  /**
   * Title for blog category.
   */
  public static final String BLOG = "Blog.name";
  /**
   * Title for assignment category.
   */
  public static final String ASSIGNMENT = "Assignment.name";

  /**
   * Title for ultra assignment category
   */
  public static final String ULTRA_ASSIGNMENT = "Ultra.Assignment.name";

  /**
   * Title for attendance category.
   */
  public static final String ATTENDANCE = "Attendance.name";
  /**
   * Title for essay category.
   */
  public static final String ESSAY = "Essay.name";
  /**
   * Title for exam category.
   */
  public static final String EXAM = "Exam.name";
  /**
   * Title for extra credit category.
   */
  public static final String EXTRA_CREDIT = "ExtraCredit.name";
  /**
   * Title for final exam category.
   */
  public static final String FINAL_EXAM = "FinalExam.name";
  /**
   * Title for group project category.
   */
  public static final String GROUP_PROJECT = "GroupProject.name";
  /**
   * Title for homework category.
   */
  public static final String HOMEWORK = "Homework.name";
  /**
   * Title for journal category.
   */
  public static final String JOURNAL = "Journal.name";
  /**
   * Title for lab category.
   */
  public static final String LAB = "Lab.name";
  /**
   * Title for midterm exam category.
   */
  public static final String MIDTERM_EXAM = "MidtermExam.name";
  /**
   * Title for other category.
   */
  public static final String OTHER = "Other.name";
  /**
   * Title for paper category.
   */
  public static final String PAPER = "Paper.name";
  /**
   * Title for presentation category.
   */
  public static final String PRESENTATION = "Presentation.name";
  /**
   * Title for problem set category.
   */
  public static final String PROBLEM_SET = "ProblemSet.name";
  /**
   * Title for quiz category.
   */
  public static final String QUIZ = "Quiz.name";
  /**
   * Title for survey category.
   */
  public static final String SURVEY = "Survey.name";
  /**
   * Title for scorm category.
   */
  public static final String SCORM = "SCORM";

  /**
   * Title for wiki category.
   */
  public static final String WIKI = "Wiki.name";

  /**
   * Resource bundle name for localization.
   */
  public static final String RESOURCE_BUNDLE = "gradebook_type";

  /**
   * Default constructor.
   */
  public OutcomeDefinitionCategory()
  {
    // Delegates with a null title so an untitled category gets exactly the same attribute defaults
    // as a titled one.
    this(null);
  }

  /**
   * Initializes instance with specified title.
   * 
   * The weight of the category is initially zero and user-defined is false.
   * 
   * @param title
   *          Title of the category.
   */
  public OutcomeDefinitionCategory(String title)
  {
    // Read once so that dateCreated and dateModified both start at the same instant.
    Calendar now = Calendar.getInstance();
    // The category belongs to no course until setCourseId is called.
    _bbAttributes.setId("courseId", Id.UNSET_ID);
    _bbAttributes.setString("title", title);
    _bbAttributes.setString("description", null);
    // A new category starts with zero weight, and it is neither user-defined, calculated nor
    // scorable.
    _bbAttributes.setBigDecimal("weight", BigDecimal.ZERO);
    _bbAttributes.setBoolean("isUserDefined", false);
    _bbAttributes.setBoolean("isCalculated", false);
    _bbAttributes.setBoolean("isScorable", false);
    _bbAttributes.setCalendar("dateCreated", now);
    _bbAttributes.setCalendar("dateModified", now);
  }

  /**
   * {@inheritDoc}
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * A method to get external Id of this data type.
   * 
   * @return external Id of this DataType.
   */
  public String getExternalId()
  {
    return this.getId().toExternalString();
  }
 
  /**
   * Returns id of the course to which the category belongs.
   * 
   * @return id of the course to which the category belongs
   */
  public Id getCourseId()
  {
    return _bbAttributes.getId("courseId");
  }

  /**
   * Sets id of the course to which the category belongs.
   * 
   * @param courseId
   *          id of the course to which the category belongs
   */
  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId("courseId", courseId);
  }

  /**
   * Returns the title for the category as persisted.
   * 
   * @return the title for the category.
   */
  public String getPersistentTitle()
  {
    // The stored title is the raw value; constants such as TEST ("Test.name") are stored as bundle
    // keys, not as display text.
    return _bbAttributes.getSafeString("title");
  }

  /**
   * Returns the title for the category.
   * <p>
   * Note: This will be localized if the title matches an existing default
   * category.
   * 
   * @return the title for the category.
   */
  public String getTitle()
  {
    // The persisted title is used as the key into the gradebook_type bundle, so a category titled
    // "Quiz.name" shows the localized quiz name.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE,
        getPersistentTitle());
  }

  /**
   * Sets the Category title.
   * 
   * @param title
   *          The Category title.
   */
  public void setTitle(String title)
  {
    _bbAttributes.setString("title", title);
  }

  /**
   * Returns the description for the category.
   * 
   * @return the description for the category.
   */
  public String getDescription()
  {
    // The persisted description is used as a key into the same bundle as the title.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE,
        getPersistentDescription());
  }

  /**
   * Returns the description for the category as persisted.
   * 
   * @return the description for the category as persisted.
   */
  public String getPersistentDescription()
  {
    return _bbAttributes.getString("description");
  }

  /**
   * Sets the Category description.
   * 
   * @param description
   *          The Category description.
   */
  public void setDescription(String description)
  {
    _bbAttributes.setString("description", description);
  }

  /**
   * Returns the weight for the category.
   * 
   * @deprecated Use {@link OutcomeDefinitionCategory#getWeightBigDecimal()} 
   * @return weight for the category.
   */
  @Deprecated
  public float getWeight()
  {
    // Narrowing to float can round the weight; for example, a stored weight of 33.333333 comes
    // back as the nearest float.
    BigDecimal w = getWeightBigDecimal();
    
    return w == null ? 0 : w.floatValue();
  }
  
  /**
   * Returns the weight for the category.
   * 
   * @return weight for the category.
   */
  public BigDecimal getWeightBigDecimal()
  {
    // setWeight accepts null, so a stored null is reported as zero and this getter never returns
    // null.
    if (null == _bbAttributes.getBigDecimal("weight"))
    {
      return BigDecimal.ZERO;
    }
  
    return _bbAttributes.getBigDecimal("weight");
  }

  /**
   * Sets the Category weight.
   *
   * @deprecated Use {@link #setWeight(BigDecimal)}
   * @param weight
   *          The Category weight.
   */
  @Deprecated
  public void setWeight(float weight)
  {
   // BigDecimal.valueOf widens the float to double first, so its binary error is kept; for
   // example, 0.1f is stored as 0.10000000149011612.
   setWeight(BigDecimal.valueOf(weight));
  }
  
  /**
   * Sets the Category weight.
   * 
   * @param weightBD
   *          The Category weight.
   */
  public void setWeight(BigDecimal weightBD)
  {
    // Stored as given; a null weight reads back as zero through getWeightBigDecimal.
    _bbAttributes.setBigDecimal("weight", weightBD);
  }

  /**
   * Returns the date created.
   * 
   * @return the date created.
   */
  public Calendar getDateCreated()
  {
    return _bbAttributes.getCalendar("dateCreated");
  }

  /**
   * Sets the date created.
   * 
   * @param dateCreated
   *          the date created.
   */
  public void setDateCreated(Calendar dateCreated)
  {
    _bbAttributes.setCalendar("dateCreated", dateCreated);
  }

  /**
   * Returns the date modified.
   * 
   * @return the date modified.
   */
  public Calendar getDateModified()
  {
    return _bbAttributes.getCalendar("dateModified");
  }

  /**
   * Sets the date modified.
   * 
   * @param dateModified
   *          the date modified.
   */
  public void setDateModified(Calendar dateModified)
  {
    _bbAttributes.setCalendar("dateModified", dateModified);
  }

  /**
   * Returns true if the category was user defined, otherwise false. This
   * category is a flag used to determine if the category should be localized.
   * If the category was user defined then no localization should occur.
   * 
   * @return true if the category was user defined
   */
  public boolean isUserDefined()
  {
    return _bbAttributes.getSafeBoolean("isUserDefined");
  }

  /**
   * Set the value to determine if the category was user defined.
   * 
   * @param userDefined
   *          true or false if the category was user defined
   */
  public void setUserDefined(boolean userDefined)
  {
    _bbAttributes.setBoolean("isUserDefined", userDefined);
  }

  /**
   * Returns true if outcome definitions of this category are scorable,
   * otherwise false.
   * 
   * @return true if outcome definitions of this category are scorable,
   *         otherwise false.
   */
  public boolean isScorable()
  {
    return _bbAttributes.getSafeBoolean("isScorable");
  }

  /**
   * Sets if outcome definitions of this category should be scorable.
   * 
   * @param isScorable
   *          true if user outcome definitions of this category should be
   *          scorable, otherwise false.
   */
  public void setScorable(boolean isScorable)
  {
    _bbAttributes.setBoolean("isScorable", isScorable);
  }

  /**
   * Returns true if outcome definitions of this category are calculated,
   * otherwise, false.
   * 
   * @return true if outcome definitions of this category are calculated,
   *         otherwise, false.
   */
  public boolean isCalculated()
  {
    return _bbAttributes.getSafeBoolean("isCalculated");
  }

  /**
   * Sets if outcome definitions of this category should be calculated.
   * 
   * @param isCalculated
   *          true if outcome definitions of this category should be calculated.
   */
  public void setCalculated(boolean isCalculated)
  {
    _bbAttributes.setBoolean("isCalculated", isCalculated);
  }
}
