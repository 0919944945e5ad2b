/*
 * Renders a date range picker by loading the "picker/dateRangePicker.vm" template, copying the
 * field names, captions, flags and help settings into it as parameters, and evaluating it into the
 * given writer. The longer constructor delegates to the shorter one for the shared settings and
 * then fills the time interval, help text, instruction, Hijri calendar and view-only fields
 * inherited from BaseDatePickerRenderer. Before passing anything to the template, render works out
 * whether the end field shows and whether each checkbox starts checked, and stores those results
 * in fields. In legacy mode it also arranges for the legacy calendar script to be included, either
 * through the shared resource include utility or inline through the template.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.intl.JsResource;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

/**
 * Renderer Class for date range picker tag
 */
public class DateRangePickerRenderer extends BaseDatePickerRenderer {
    private final String _baseStartFieldName;
    private final String _baseEndFieldName;
    private final String _startDate;
    private final String _endDate;
    private final String _endTime;
    /**
     * Starts true, and render only ever sets it to false, so once cleared it stays false for any
     * later render on the same instance.
     */
    private boolean _showEnd = true;
    private boolean _suppressEndInstructions = false;
    private boolean _showStartCheckbox = false;
    private boolean _showEndCheckbox = false;
    private final String _startCaption;
    private final String _endCaption;
    private final String _label;
    private boolean _uncheckStartCheckbox = false;
    private boolean _uncheckEndCheckbox = false;
    /**
     * Recomputed on every render from the init, show, date and uncheck settings, so any value set
     * before a render is overwritten.
     */
    private boolean _startChecked = false;
    private boolean _endChecked = false;
    /**
     * Caller-supplied override: when true, render marks the end checkbox checked no matter what
     * the other end settings say.
     */
    private boolean _isEndChecked = false;
    private boolean _initStartDate = false;
    private boolean _initEndDate = false;

    /**
     * Sets the settings both constructors share; _showEnd and _suppressEndInstructions keep their
     * declared defaults of true and false.
     */
    public DateRangePickerRenderer(boolean initStartDate, boolean initEndDate, String baseStartFieldName,
            String baseEndFieldName, boolean showDate, boolean showTime, boolean showStartCheckbox,
            boolean showEndCheckbox, String startDate, String endDate, String endTime, String startCaption,
            String endCaption, boolean uncheckStartCheckbox, boolean uncheckEndCheckbox, boolean isEndChecked,
            boolean isLegacy, String label) {
        _initStartDate = initStartDate;
        _initEndDate = initEndDate;
        _baseStartFieldName = baseStartFieldName;
        _baseEndFieldName = baseEndFieldName;
        _showDate = showDate;
        _showTime = showTime;
        _showStartCheckbox = showStartCheckbox;
        _showEndCheckbox = showEndCheckbox;
        _startDate = startDate;
        _endDate = endDate;
        _endTime = endTime;
        _startCaption = startCaption;
        _endCaption = endCaption;
        _uncheckStartCheckbox = uncheckStartCheckbox;
        _uncheckEndCheckbox = uncheckEndCheckbox;
        _isEndChecked = isEndChecked;
        _isLegacy = isLegacy;
        _label = label;
    }

    /**
     * Delegates to the shorter constructor first, then sets the extra inherited fields; the
     * displayOnly argument is stored as _viewOnly.
     */
    public DateRangePickerRenderer(boolean initStartDate, boolean initEndDate, String baseStartFieldName,
            String baseEndFieldName, boolean showDate, boolean showTime, boolean showStartCheckbox,
            boolean showEndCheckbox, String startDate, String endDate, String endTime, String startCaption,
            String endCaption, boolean uncheckStartCheckbox, boolean uncheckEndCheckbox, boolean isEndChecked,
            boolean suppressInstructions, boolean suppressEndInstructions, boolean isLegacy, int timeInterval, String helpText, String label,
            boolean displayHijriCal, boolean displayOnly) {
        this(initStartDate, initEndDate, baseStartFieldName, baseEndFieldName, showDate, showTime, showStartCheckbox,
                showEndCheckbox, startDate, endDate, endTime, startCaption, endCaption, uncheckStartCheckbox,
                uncheckEndCheckbox, isEndChecked, isLegacy, label);
        _timeInterval = timeInterval;
        _helpText = helpText;
        _suppressInstructions = suppressInstructions;
        _suppressEndInstructions = suppressEndInstructions;
        _displayHijriCal = displayHijriCal;
        _viewOnly = displayOnly;
    }

    @Override
    public void render(Writer w) {
        RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("picker/dateRangePicker.vm");
        tagTemplate.setParameter("isLegacy", _isLegacy);

        if (_isLegacy) {

            JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
            // When the include utility is enabled, the script is queued with it and the template
            // gets an empty legacyJsFile; otherwise the markup from JsResource.include is handed
            // to the template to write itself.
            if (resourceIncludeUtil.isEnabled()) {
                resourceIncludeUtil.addJsFile("/javascript/ngui/calendar-time-legacy.js");
                tagTemplate.setParameter("legacyJsFile", "");
            } else {
                tagTemplate.setParameter("legacyJsFile",
                        JsResource.include("/javascript/ngui/calendar-time-legacy.js"));
            }
            // Only legacy mode can hide the end field, and only when both the end date and the end
            // time are empty; a non-empty end time alone keeps it visible.
            if (StringUtil.isEmpty(_endDate) && StringUtil.isEmpty(_endTime)) {
                _showEnd = false;
            }
        }

        tagTemplate.setParameter("showEndDateTime", _showEnd);
        tagTemplate.setParameter("baseStartFieldName", _baseStartFieldName);
        tagTemplate.setParameter("baseEndFieldName", _baseEndFieldName);
        tagTemplate.setParameter("showStartCheckbox", _showStartCheckbox);
        tagTemplate.setParameter("showEndCheckbox", _showEndCheckbox);
        tagTemplate.setParameter("startCaption", _startCaption);
        tagTemplate.setParameter("endCaption", _endCaption);
        tagTemplate.setParameter("label", _label);
        tagTemplate.setParameter("showDate", _showDate);
        tagTemplate.setParameter("showTime", _showTime);

        // The start box starts checked only when all four conditions hold; for example
        // initStartDate true, only time shown, startDate non-empty and uncheckStartCheckbox false
        // gives checked, while the same inputs with uncheckStartCheckbox true give unchecked.
        if (_initStartDate && (_showDate || _showTime) && StringUtil.notEmpty(_startDate) && !_uncheckStartCheckbox) {
            _startChecked = true;
        } else {
            _startChecked = false;
        }
        // _isEndChecked wins outright: with it true the end box is checked even if initEndDate is
        // false or uncheckEndCheckbox is true.
        if (_isEndChecked
                || (_initEndDate && (_showDate || _showTime) && StringUtil.notEmpty(_endDate) && !_uncheckEndCheckbox)) {
            _endChecked = true;
        } else {
            _endChecked = false;
        }

        tagTemplate.setParameter("startChecked", _startChecked);
        tagTemplate.setParameter("endChecked", _endChecked);

        tagTemplate.setParameter("timeIntervalList", generateTimeIntervalList(_timeInterval));
        // When instructions are suppressed the help string is replaced by an empty string, and
        // both suppression flags are still passed so the template can test them.
        tagTemplate.setParameter("inputHelpText",
                _suppressInstructions ? "" : getInputHelpTextString(_showDate, _showTime));
        tagTemplate.setParameter("suppressEndInstructions", _suppressEndInstructions);
        tagTemplate.setParameter("suppressInstructions", _suppressInstructions);
        tagTemplate.setParameter("helpText", _helpText);

        tagTemplate.setParameter("displayHijriCal", _displayHijriCal);
        tagTemplate.setParameter("viewOnly", _viewOnly);
        tagTemplate.evaluate(w);
    }
}
