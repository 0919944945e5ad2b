/*
 * Immutable result of checking a user's enrollment, built by one of three factories: createExists
 * (membership true, user id set), createUserMissing (false, no id), createEnrollmentMissing
 * (false, id set). isUserExists follows only from whether the id is non-null. Equality and hashing
 * cover all three fields.
 */
package blackboard.platform.course;

import blackboard.persist.Id;

import java.util.Objects;

/**
 * Result of validating a user's enrollment in a course.
 */
public class ValidateEnrollmentInCourse
{
    private final String _username;
    private final boolean _membershipExists;
    private final Id _userId;

    private ValidateEnrollmentInCourse(String username, boolean membershipExists, Id userId)
    {
        _username = username;
        _membershipExists = membershipExists;
        _userId = userId;
    }

    /**
     * Factory creation method that enrollment exists
     */
    public static ValidateEnrollmentInCourse createExists(String username, Id userId)
    {
        return new ValidateEnrollmentInCourse(username, true, userId);
    }

    /**
     * Factory creation method that user can't be found in DB
     */
    public static ValidateEnrollmentInCourse createUserMissing(String username)
    {
        return new ValidateEnrollmentInCourse(username, false, null);
    }

    /**
     * Factory creation method that enrollment can't be found in course
     */
    public static ValidateEnrollmentInCourse createEnrollmentMissing(String username, Id userId)
    {
        return new ValidateEnrollmentInCourse(username, false, userId);
    }

    public String getUsername()
    {
        return _username;
    }
    
    public boolean isMembershipExists()
    {
        return _membershipExists;
    }
    
    public boolean isUserExists()
    {
        // For example, createUserMissing leaves the id null, so this returns false, while
        // createEnrollmentMissing returns true here with isMembershipExists false.
        return _userId != null;
    }
    
    public Id getUserId()
    {
        return _userId;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ValidateEnrollmentInCourse that = (ValidateEnrollmentInCourse) o;
        // Requires the same class exactly, so a subclass instance never equals this type. hashCode
        // uses the same three fields to stay consistent.
        return _membershipExists == that._membershipExists &&
               Objects.equals(_username, that._username) &&
               Objects.equals(_userId, that._userId);
    }

    @Override
    public int hashCode()
    {

        return Objects.hash(_username, _membershipExists, _userId);
    }
}
