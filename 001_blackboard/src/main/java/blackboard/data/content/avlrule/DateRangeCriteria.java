/*
 * Stores the start and end of a window as Calendar attributes and tags itself DATE_RANGE, the type
 * copyCriteria routes to the date copy. AvailabilityRule.hasDateRangeCriteria finds these objects
 * by class, not by type.
 */
package blackboard.data.content.avlrule;

import java.util.Calendar;

/**
 * Met between a start date and an end date; either may be open.
 */
public class DateRangeCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 839744109055547748L;

  public DateRangeCriteria()
  {
    // Both bounds begin null, which is the open state the class allows on either side until a
    // setter fills it.
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
    setRuleType( RuleType.DATE_RANGE );
  }

  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar( "StartDate" );
  }

  public void setStartDate( Calendar startDate )
  {
    _bbAttributes.setCalendar( "StartDate", startDate );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar endDate )
  {
    _bbAttributes.setCalendar( "EndDate", endDate );
  }
}
