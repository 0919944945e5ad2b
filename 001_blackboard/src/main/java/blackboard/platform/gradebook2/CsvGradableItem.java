/*
 * Carries one gradebook column read from a CSV upload: its target item and course, each student's
 * CsvGrade, validation flags and an optional message. The item id decides creation versus update,
 * with Id.UNSET_ID meaning create, and identity rests on that id alone. getGradesString renders
 * the row for display and prefers a stored error string over the grades. The null-handling rule is
 * stored as given for callers to read.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.platform.rest.receipt.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CsvGradableItem {
	private Id _courseId;
	private String _title;
	private Id _itemId;
	
	private GradableItem _item;
	/**
	 * Starts empty, so each addInvalidGrades call adds a leading comma: adding "A" then "B" yields
	 * ",A,B".
	 */
	private String _invalidGrades = "";
	private boolean _someGradeIsValid = false;
	/**
	 * Starts true; only setNoGradesToUpload changes it.
	 */
	private boolean _noGradesToUpload = true;
	private boolean _titleModified = false;
	private boolean _showOverrideAndAttemptsChoices = false;
	private boolean _showAttemptsChoices = false;

	private boolean _isError = false;

    private NullHandlingRule _nullHandlingRule;
    
	private ArrayList<CsvGrade> _userGrades = new ArrayList<CsvGrade>(); //grades for each student
	private LocalizableMessage _localizableMessage;
	private String _gradeErrorString = null;

    public enum NullHandlingRule {DO_NOTHING, OVERRIDE, NEEDS_GRADING, DELETE;
                                   public static NullHandlingRule get(String value){
                                    // Null maps to null; any other string must match a constant
                                    // name exactly, or valueOf throws IllegalArgumentException.
                                    if(value == null) return null;
                                    return NullHandlingRule.valueOf(value);
                         }
    };
    
	

	public Id getCourseId() {
		return _courseId;
	}
	public void setCourseId(Id id) {
		_courseId = id;
	}
	public Id getId() {
		return _itemId;
	}
	public void setId(Id id) {
		_itemId = id;
	}
	public String getTitle() {
		return _title;
	}
	public void setTitle(String _title) {
		this._title = _title;
	}
	
	/**
	 * Returns a localized message, may be null
	 */
	public String getMessage() 
	{
	  return (_localizableMessage == null)? null : _localizableMessage.getLocalizedMessage();
	}
	
	public LocalizableMessage getLocalizableMessage()
	{
	  return _localizableMessage;
	}
	
	public void setLocalizableMessage(LocalizableMessage localizableMessage)
  {
	  _localizableMessage = localizableMessage;
  }
	
	/**
	 * Sets the message and the error flag in one call.
	 */
	public void setLocalizableMessage(LocalizableMessage localizableMessage, boolean isError)
    {
      _localizableMessage = localizableMessage;
      setError(isError);
    }

	public String getInvalidGrades() {
		return _invalidGrades;
	}

	public void addInvalidGrades(String iGrades) {
		this._invalidGrades = _invalidGrades + "," + iGrades;
	}

	public boolean isSomeGradeIsValid() {
		return _someGradeIsValid;
	}

	public void setSomeGradeIsValid(boolean someGradeIsValid) {
		this._someGradeIsValid = someGradeIsValid;
	}

	public boolean isNoGradesToUpload() {
		return _noGradesToUpload;
	}

	public void setNoGradesToUpload(boolean noGradesToUpload) {
		this._noGradesToUpload = noGradesToUpload;
	}

	public String getOriginalTitle() {
		// Empty string, not null, when no item is attached.
		if (_item != null) {
			return _item.getTitle();
		}
		return "";
	}
	
	/**
	 * An item whose id is the unset id is to be created, otherwise updated.
	 */
	public boolean isCreate()
	{
	  // A null id counts as an update, not a create.
	  return _itemId != null && _itemId.equals(Id.UNSET_ID);
	}
	
	public GradableItem getItem() {
		return _item;
	}
	public void setItem(GradableItem item) {
		_item = item;
	}
	public void addGrade(CsvGrade grade) {
		// Recreates the list if it is null before adding.
		if (_userGrades == null) {
			_userGrades = new ArrayList<CsvGrade>();
		}
		_userGrades.add(grade);
	}
	public List<CsvGrade> getGrades() {
		return _userGrades;
	}
	
	public String getGradeErrorString() {
		return _gradeErrorString;
	}
	public void setGradeErrorString(String gradeString) {
		_gradeErrorString = gradeString;
	}
	
	public boolean isTitleModified() {
		return _titleModified;
	}
	public void setTitleModified(boolean titleModified) {
		_titleModified = titleModified;
	}
	
	public String getGradesString() {
		// A stored error string replaces the grade list entirely.
		if (_gradeErrorString != null) {
			return _gradeErrorString;
		}
		StringBuilder sb = new StringBuilder();
		// The first entry gets a leading space and later ones a comma, and a grade with no text
		// shows as "-": texts "90", null, "B" give " 90,-,B".
		char del = ' ';
		for (CsvGrade grade : _userGrades) {
			if (grade.getTextInput() != null) {
				sb.append(del + grade.getTextInput());
				del = ',';
			} else {
				sb.append(del + "-");
				del = ',';
			}
		}
		
		return sb.toString();
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder("CsvGradableItem [ title["+_title+"]\n");
		if (_itemId != null) {
			sb.append("\t id [" +_itemId.getExternalString()+"]\n");
		}
		sb.append("\t courseId ["+ _courseId.getExternalString()+"]");
		for (CsvGrade grade: _userGrades) {
			sb.append("\n \t"+grade);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) 
	{
		if (o instanceof CsvGradableItem) {
			CsvGradableItem obj = (CsvGradableItem) o;
			// Equality uses the item id only, so two items with null ids are equal; hashCode
			// hashes the same field to stay consistent.
			return Objects.equals(obj._itemId, _itemId);
		}
		return false;
	}
	
	@Override
	public int hashCode() 
	{
	  final int prime = 31;
	  int result = 1;
	  result = prime * result + ((_itemId == null) ? 0 : _itemId.hashCode());
	  return result;
	}

  public void setShowOverrideAndAttemptsChoices(boolean showOverrideAndAttemptsChoices) {
    _showOverrideAndAttemptsChoices = showOverrideAndAttemptsChoices;
  }
  
  public boolean isShowOverrideAndAttemptsChoices() {
    return _showOverrideAndAttemptsChoices;
  }
  
  public void setShowAttemptsChoices(boolean showAttemptsChoices) {
    _showAttemptsChoices = showAttemptsChoices;
  }
  
  public boolean isShowAttemptsChoices() {
    return _showAttemptsChoices;
  }

  public boolean isError() {
    return _isError;
  }
  public void setError(boolean error) {
    _isError = error;
  }

    public void setNullHandlingRule(NullHandlingRule nullHandlingRule)
    {
        _nullHandlingRule = nullHandlingRule;
    }

    public NullHandlingRule getNullHandlingRule()
    {
        return _nullHandlingRule;
    }

}
