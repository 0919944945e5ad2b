/*
 * Adapts a Term to the attribute-map API of BbObject, for legacy callers. The constructor fills
 * defaults, then copies the Term's non-null values into _bbAttributes and remembers that Term.
 * getTerm writes back only the attributes that differ from the remembered Term. Fields that match
 * it are left untouched in the target.
 */
package blackboard.platform.term;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Objects;

/**
 * @deprecated Use {@link Term}
 */
@Deprecated
public class BbTerm extends BbObject
{
  private static final long serialVersionUID = 6222555489782264941L;
  /**
   * Baseline for change detection in getTerm. It starts as an empty Term and is replaced by the
   * constructor or by getTerm(term).
   */
  private Term _origTerm = new Term();

  public BbTerm()
  {
    // Defaults for a blank term: continuous duration ("C"), zero days and status, not available.
    // No dtmodified is set here.
    _bbAttributes.setString("name",null);
    _bbAttributes.setFormattedText("description", null);
    _bbAttributes.setId("dataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("duration", Term.TermDuration.CONTINUOUS.getValue());
    _bbAttributes.setCalendar("startDate", null);
    _bbAttributes.setCalendar("endDate", null);
    _bbAttributes.setInteger("daysOfUse", 0);
    _bbAttributes.setInteger("rowStatus", 0);
    _bbAttributes.setBoolean("isAvailable", false);
  }

  public BbTerm(final Term term)
  {
    this();

    if (null == term)
    {
      // A null term keeps the defaults, and the empty baseline stays in place.
      return;
    }

    if (null != term.getModifiedDate())
    {
      _bbAttributes.setCalendar("dtmodified", term.getModifiedDate());
    }
    if (null != term.getName())
    {
      _bbAttributes.setString("name", term.getName());
    }
    if (null != term.getDescription())
    {
      _bbAttributes.setFormattedText("description", term.getDescription());
    }
    if (null != term.getDataSrcId())
    {
      _bbAttributes.setId("dataSourceId", term.getDataSrcId());
    }
    if (null != term.getDuration())
    {
      _bbAttributes.setString("duration", term.getDuration().getValue());
    }
    if (null != term.getStartDate())
    {
      _bbAttributes.setCalendar("startDate", term.getStartDate());
    }
    if (null != term.getEndDate())
    {
      _bbAttributes.setCalendar("endDate", term.getEndDate());
    }
    _bbAttributes.setInteger("daysOfUse", term.getDaysOfUse());
    _bbAttributes.setInteger("rowStatus", term.getRowStatus());
    _bbAttributes.setBoolean("isAvailable", term.getIsAvailable());

    // Keeping the source lets getTerm tell which attributes were edited since construction.
    _origTerm = term;
  }

  public Term getTerm()
  {
    return getTerm(null);
  }

  public Term getTerm(Term term)
  {
    if (term == null)
    {
      term = new Term();
    }
    else
    {
      // A supplied term becomes the baseline. Comparisons then run against that term's own values,
      // so only attributes differing from it are copied onto it.
      _origTerm = term;
    }

    if (!Objects.equals(_origTerm.getModifiedDate(), _bbAttributes.getCalendar("dtmodified")))
    {
      term.setModifiedDate(_bbAttributes.getCalendar("dtmodified"));
    }
    if (!Objects.equals(_origTerm.getName(), _bbAttributes.getString("name")))
    {
      term.setName(_bbAttributes.getString("name"));
    }
    FormattedText origDesc = _origTerm.getDescription();
    // When the baseline has a description, the attribute's text is read as a string and paired
    // with the baseline's format type. The result is compared by equality.
    FormattedText desc = (null == origDesc) ? _bbAttributes.getFormattedText("description")
                                            : new FormattedText(_bbAttributes.getString("description"),
                                                                origDesc.getType());
    if (!Objects.equals(origDesc, desc))
    {
      term.setDescription(desc);
    }
    if (!Objects.equals(_origTerm.getDataSrcId(), _bbAttributes.getId("dataSourceId")))
    {
      term.setDataSrcId(_bbAttributes.getId("dataSourceId"));
    }
    // Duration is compared by its code letter. fromValue returns null for an unrecognised code, so
    // such a code sets the duration to null.
    if (!Objects.equals(null == _origTerm.getDuration() ? null : _origTerm.getDuration().getValue(),
                        _bbAttributes.getString("duration")))
    {
      term.setDuration(Term.TermDuration.fromValue(_bbAttributes.getString("duration")));
    }
    if (!Objects.equals(_origTerm.getStartDate(), _bbAttributes.getCalendar("startDate")))
    {
      term.setStartDate(_bbAttributes.getCalendar("startDate"));
    }
    if (!Objects.equals(_origTerm.getEndDate(), _bbAttributes.getCalendar("endDate")))
    {
      term.setEndDate(_bbAttributes.getCalendar("endDate"));
    }
    if (_origTerm.getDaysOfUse() != _bbAttributes.getInteger("daysOfUse").intValue())
    {
      term.setDaysOfUse(_bbAttributes.getInteger("daysOfUse"));
    }
    if (_origTerm.getRowStatus() != _bbAttributes.getInteger("rowStatus").intValue())
    {
      term.setRowStatus(_bbAttributes.getInteger("rowStatus"));
    }
    if (_origTerm.getIsAvailable() != _bbAttributes.getBoolean("isAvailable").booleanValue())
    {
      term.setIsAvailable(_bbAttributes.getBoolean("isAvailable"));
    }

    return term;
  }

  @Override
  public DataType getDataType()
  {
    // Shares Term's DataType, so ids for this wrapper carry the Term type.
    return Term.DATA_TYPE;
  }
}
