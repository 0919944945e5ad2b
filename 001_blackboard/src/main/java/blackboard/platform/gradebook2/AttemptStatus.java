/*
 * Lists the states an attempt can be in, each carrying a display name, a stored database code, a
 * message bundle key and graded and completed flags. The mapping annotation stores the codes as
 * integers. Static lookups resolve a state from its display name, from its stored code, or from an
 * IAttempt.Status.
 */
package blackboard.platform.gradebook2;

import blackboard.data.gradebook.impl.IAttempt;
import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * The listed values match the constants' codes in declaration order, 1 through 9.
 */
@EnumValueMapping(values = {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, integer = true)
public enum AttemptStatus {
    // Only the last three constants are graded, and NEEDS_GRADING is completed but not graded. The
    // two delegated-grading states reuse the in-progress and needs-grading bundle keys, so they
    // show the same labels.
    NOT_ATTEMPTED("Not Attempted", "1", "gradebook.not_attempted", false, false),
    @Deprecated
    ABANDONED("Abandoned", "2", "gradebook.abandoned", false, false),
    IN_PROGRESS("In Progress", "3", "gradebook.in_progress", false, false),
    @Deprecated
    SUSPENDED("Suspended", "4", "gradebook.suspended", false, false),
    @Deprecated
    CANCELED("Canceled", "5", "gradebook.canceled", false, false),
    NEEDS_GRADING("Needs Grading", "6", "gradebook.needs_grading", false, true),
    COMPLETED("Completed", "7", "gradebook.completed", true, true),
    /** "In Progress" for Delegated Grading */
    IN_MORE_PROGRESS("In More Progress", "8", "gradebook.in_progress", true, true),
    /** "Needs grading" for Delegated Grading */
    NEEDS_MORE_GRADING("Needs more grading", "9", "gradebook.needs_grading", true, true);
    
    private String _xmlName;
    private String _dbValue;
    private int _dbIntValue;
    private String _bundleKey;
    private boolean _graded;
    private boolean _completed;
    
    AttemptStatus(String xmlName, String dbValue, String bundleKey, boolean isGraded, boolean isCompleted)
    {
        _xmlName = xmlName;
        _dbValue = dbValue;
        // The code is parsed once when the constant is built, for example "6" becomes 6 for
        // NEEDS_GRADING.
        _dbIntValue = Integer.parseInt(dbValue);
        _bundleKey = bundleKey;
        _graded = isGraded;
        _completed = isCompleted;
    }
    
    public String getXmlName()
    {
        return _xmlName;
    }
    
    public String getDbValue()
    {
        return _dbValue;
    }
    
    public int getDbIntValue()
    {
        return _dbIntValue;
    }
    
    public String getBundleKey()
    {
        return _bundleKey;
    }
    
    public boolean isGraded() {
    	return _graded;
    }
    
    public boolean isCompleted() {
    	return _completed;
    }
    
    /**
     * Case-insensitive lookup
     */
    public static AttemptStatus valueByXmlName(String xmlName) {
    	for (AttemptStatus val : AttemptStatus.values()) {
    		// Both sides are upper-cased, so "needs grading" matches NEEDS_GRADING; a null
    		// argument throws NullPointerException, and no match returns null.
    		if (val._xmlName.toUpperCase().equals(xmlName.toUpperCase())) {
    			return val;
    		}
    	}
    	return null;
    }
    
    public static AttemptStatus fromDbValue(String dbValue){
	    for(AttemptStatus dt : AttemptStatus.values()) {
	        // The match is exact string equality, so "06" finds nothing; a null argument returns
	        // null.
	        if(dt._dbValue.equals(dbValue)) {
	            return dt;
	        }
	    }
	    return null;
	}

    public static AttemptStatus fromIAttemptStatus(IAttempt.Status status) {
    	// SAVED and IN_PROGRESS both map to IN_PROGRESS, so this mapping cannot be reversed
    	// uniquely; a null status passes every check and ends in the exception below.
    	if(status == IAttempt.Status.ABANDONED)
    		return ABANDONED;
    	else if(status == IAttempt.Status.CANCELED)
    		return CANCELED;
    	else if(status == IAttempt.Status.COMPLETED)
    		return COMPLETED;
    	else if(status == IAttempt.Status.IN_PROGRESS)
    		return IN_PROGRESS;
    	else if(status == IAttempt.Status.NEEDS_GRADING)
    		return NEEDS_GRADING;
    	else if(status == IAttempt.Status.NOT_ATTEMPTED)
    		return NOT_ATTEMPTED;
    	else if(status == IAttempt.Status.SAVED)
    		return IN_PROGRESS;
    	else if(status == IAttempt.Status.SUSPENDED)
    		return SUSPENDED;
    	else if(status == IAttempt.Status.IN_MORE_PROGRESS)
    		return IN_MORE_PROGRESS;
    	else if(status == IAttempt.Status.NEEDS_MORE_GRADING) {
    		return NEEDS_MORE_GRADING;
    	}
    	else 
    		// Reached only for a status that has no mapping here
			throw new RuntimeException("invalid status");
    }

}
