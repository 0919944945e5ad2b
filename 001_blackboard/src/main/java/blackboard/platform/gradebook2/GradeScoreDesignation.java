package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The Grade Score fields require reference to the designation whether form data
 * has been designated as an Override Score, Attempt Score, or None
 */
@EnumValueMapping(values = { GradeScoreDesignation.NONE, GradeScoreDesignation.ATTEMPT, GradeScoreDesignation.OVERRIDE })
public enum GradeScoreDesignation
{
  // Each constant holds the one-character code that is stored and serialized for it.
  None("-"), AttemptScore("a"), OverrideScore("m");

  private final String _value;
  // These constants repeat the codes above because the annotation and the switch cases need
  // compile-time constant strings, which enum fields cannot supply. A changed code must be updated
  // in both places.
  static final String NONE = "-";
  static final String ATTEMPT = "a";
  static final String OVERRIDE = "m";

  GradeScoreDesignation(String value)
  {
    _value = value;
  };

  @Override
  @JsonValue
  public String toString()
  {
    // Serializes as the stored code, for example OverrideScore becomes "m", rather than as the
    // constant name.
    return _value;
  }

  @JsonCreator
  public static GradeScoreDesignation fromValue(String value)
  {
    // A null value throws NullPointerException from the string switch.
    switch(value)
    {
      case NONE:
        return None;
      case ATTEMPT:
        return AttemptScore;
      case OVERRIDE:
        return OverrideScore;
      default:
        // Unknown codes give null rather than an exception, so callers must check for null.
        return null;
    }
  }

}
