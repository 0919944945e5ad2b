/*
 * A read view of one attempt, used for grade display: its status, its score as a BigDecimal (JSON
 * takes "score" from getScoreBigDecimal and ignores the deprecated double getter), its grade text,
 * its owning item, its grade id, and display formatting.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

public abstract interface GradeDisplayableAttempt
{
  public abstract AttemptStatus getStatus();
  
  @JsonIgnore
  @Deprecated
  public abstract double getScore();
  
  @JsonGetter("score")
  public abstract BigDecimal getScoreBigDecimal();
  
  public abstract String getGrade();
  
  public abstract boolean haveGradableItem();
  
  public abstract GradableItem getGradebookItem();
  
  public abstract Id getGradeId();
  
  public abstract DisplayGrade getDisplayGrade(GradeDetail gradeDetail, GradableItem gradableItem, boolean isForPostedGrade);
}
