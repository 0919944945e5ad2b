package blackboard.platform.reporting;

import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.PromptWrapper;
import blackboard.platform.reporting.prompt.impl.TextInputPrompt;
import blackboard.platform.reporting.prompt.validator.RequiredValidator;
import blackboard.platform.reporting.prompt.validator.ValidationError;
import blackboard.platform.reporting.service.ExtraPromptBuilder;
import blackboard.platform.reporting.service.ParameterHandler;
import blackboard.platform.reporting.service.ParameterValidator;
import blackboard.platform.reporting.service.PromptBuilder;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * A definition of a parameterized report
 * 
 */
public class ParameterizedReport
{
  private ReportDefinition _reportDef = null;
  private ReportParameters _parameters = null;
  private Report.Format _format = Report.Format.PDF;
  private ReportBrand _brand = null;
  private ParameterHandlerWrapper _handlerWrapper = null;
  private ResourceBundle _commonBundle = null;
  private List<ValidationError> _errors = null;
  private String _servletPath = null;
  private String _reportType = null;
  private String _requestURL = null;
  private String _serverName = null;

  /**
   * Create a new parameterized report
   * @param reportDef a reference to the definition of the report being paramerized
   * @param parameters a dictionary of parameters initialized to the correct default values
   * @param customHandler a custom ParameterHandler
   */
  public ParameterizedReport(ReportDefinition reportDef, ReportParameters parameters, ParameterHandler customHandler)
  {
    _reportDef = reportDef;
    _parameters = parameters;
    _handlerWrapper = new ParameterHandlerWrapper(customHandler);

    // Initialize common resource bundle
    ReportPackage pkg = ReportPackageManagerFactory.getInstance().getPackage(_reportDef.getPackageName());
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // If the package has no common bundle, this falls back to an empty bundle, so lookups below
    // leave text unchanged.
    _commonBundle = pkg.getCommonBundle(locale.getLocaleObject());
    
    // Initialize param#report#title parameter
    _parameters.setValue("param#report#title", reportDef.getTitle());
    
    // Initialize control#package#name parameter
    _parameters.setValue("control#package#name", reportDef.getPackageName());

    // Initialize control#locale#name parameter
    _parameters.setValue("control#locale#name", LocaleManagerFactory.getInstance().getLocale().getLocaleObject().toString());

    // Initialize _reportType parameter
    try
    {
      // A report type is set here only when exactly one type is defined; zero or several types
      // leave it null, and several types also log a warning.
      List<ReportDefinitionType> types = ReportDefinitionDbLoader.Default.getInstance().loadReportTypeByReportDefinition(reportDef);
      if (types != null)
      {
        if (types.size() == 1)
        {
          _reportType = types.get(0).getName();
        }
        else if (types.size() > 1)
        {
          LogServiceFactory.getInstance().getDefaultLog().logWarning(
              "Unable to determine reportType for reportDef " + reportDef.getId() + " because there are " +
              types.size() + " report_def_types defined");
        }
      }
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().getDefaultLog().logWarning(
        "Error setting reportType for reportDef " + reportDef.getId(), e);
    }
  }
  
  /**
   * Get a reference to the report definition
   * @return the report definition
   */
  public ReportDefinition getReportDefinition()
  {
    return _reportDef;
  }
  
  /**
   * Get a reference to the report parameters
   * @return the parameters
   */
  public ReportParameters getParameters()
  {
    return _parameters;
  }

  /**
   * Get the format of this report
   * @return
   */
  public Report.Format getFormat()
  {
    return _format;
  }
  
  /**
   * Set the format of this report
   * @param format
   */
  public void setFormat(Report.Format format)
  {
    // A null format is ignored, so the format never becomes null and starts out as PDF.
    if (format != null)
    {
      _format = format;
    }
  }
  
  /**
   * Get the report brand
   * @return
   */
  public ReportBrand getBrand()
  {
    return _brand;
  }
  
  /**
   * Set the report brand
   * @param brand
   */
  public void setBrand(ReportBrand brand)
  {
    // The brand must not be null, because its getters are called right away to fill the branding
    // parameters.
    _brand = brand;
    
    _parameters.setValue(Parameters.Branding.HeaderImage.getParamName(),   _brand.getHeaderImageURI());
    _parameters.setValue(Parameters.Branding.HeaderImageAltText.getParamName(), _brand.getHeaderAltText());
    _parameters.setValue(Parameters.Branding.FooterImage.getParamName(),   _brand.getFooterImageURI());
    _parameters.setValue(Parameters.Branding.FooterImageAltText.getParamName(), _brand.getFooterAltText());
  }
  
  public void setRequestData(HttpServletRequest request)
  {
    _servletPath = request.getServletPath();

    _requestURL = request.getRequestURL().toString();
    // Only course_id and nav_bridge are carried over to the stored URL; other request parameters
    // are dropped.
    if (request.getParameter("course_id") != null)
    {
      _requestURL = UrlUtil.addParameterToUrl(_requestURL, "course_id", request.getParameter("course_id"), false);
    }
    if (request.getParameter("nav_bridge") != null)
    {
      _requestURL = UrlUtil.addParameterToUrl(_requestURL, "nav_bridge", request.getParameter("nav_bridge"), false);
    }

    // This replaces the report type taken from the definition in the constructor, even with null
    // when the request has no report_type.
    _reportType = request.getParameter("report_type");
    _serverName = request.getServerName();
  }
  
  public String getServletPath()
  {
    return _servletPath;
  }

  public String getReportType()
  {
    return _reportType;
  }

  /**
   * Method to set the report type, which is normally extracted from the report definition
   * but can be overridden temporarily
   *
   * @param reportType override report type
   */
  public void setReportType(String reportType)
  {
    _reportType = reportType;
  }

  public String getServerName()
  {
    return _serverName;
  }

  /**
   * Return a set of prompts that can be used on the leaf page to fill in missing parameter values
   * @return
   */
  public List<Prompt> getPrompts()
  {
    List<Prompt> list = new LinkedList<Prompt>();
    
    // user defined parameters first
    if (_parameters != null)
    {
      Iterator<String> iterator = _parameters.iterator();
      while (iterator.hasNext())
      {
        String paramName = iterator.next();

        // Skip parameters that already have a final value and therefore were not provided by the user
        if (_parameters.hasValue(paramName) && !_parameters.isUserProvided(paramName)) continue;
        
        // Skip control parameters
        boolean renderAsPrompt = Parameters.shouldRenderAsPrompt(paramName);
        if (!renderAsPrompt) continue;
        
        // Get associated prompt to render
        Prompt p = _handlerWrapper.getPrompt(_parameters.getInfo(paramName), _parameters, _reportDef);
        list.add(p);
      }
    }
    
    // custom field-specified parameters next
    List<Prompt> extras = _handlerWrapper.getExtraPrompts();
    if (extras != null && extras.size() > 0)
    {
      // before extras get inserted before the default prompts, after extras at the end, in order
      int topInsertIndex = 0;
      for (Prompt prompt : extras)
      {
        // If there are extra prompts, the delegate is an ExtraPromptBuilder; otherwise
        // getExtraPrompts would have returned an empty list and this loop would not run.
        ExtraPromptBuilder.Order order = _handlerWrapper.getRenderOrder(prompt.getName());
        if (order == ExtraPromptBuilder.Order.Before)
        {
          list.add(topInsertIndex++, prompt);
        }
        else if (order == ExtraPromptBuilder.Order.After)
        {
          list.add(prompt);
        }
        else
        {
          // A null or unknown order aborts building the whole prompt list.
          throw new RuntimeException("Unrecognized order value encountered");
        }
      }
    }

    return list;
  }
  
  /**
   * Return a set of prompts for cascading parameter maps that can be used on the leaf page
   * to fill in missing parameter values
   *
   * @param childCascadingPrompts The child cascade prompt parameters to be added to the page
   * @param knownValues  An array of parent values needed to set the known parent parameters
   *                     in order they appear in the parameters file
   *
   * @return A list of cascade prompts
   */
  public List<Prompt> getCascadingPrompts(String[] childCascadingPrompts, String[] knownValues)
  {
    List<Prompt> list = new LinkedList<Prompt>();
    List<String> childCascadingPromptsList = Arrays.asList(childCascadingPrompts);
    boolean knownValuesSet = false;

    if (_parameters != null)
    {
      Iterator<String> iterator = _parameters.iterator();
      while (iterator.hasNext())
      {
        String paramName = iterator.next();
        ParameterInfo info = null;

        // Skip parameters that already have a final value and therefore were not provided by the user
        if (_parameters.hasValue(paramName) && !_parameters.isUserProvided(paramName)) continue;

        // Skip control parameters
        boolean renderAsPrompt = Parameters.shouldRenderAsPrompt(paramName);
        if (!renderAsPrompt) continue;

        // Skip non-requested cascade prompt parameters
        if (!childCascadingPromptsList.contains(paramName)) continue;

        // Get the required parameter info,
        // set known parent value parameters on the parameters object
        info = _parameters.getInfo(paramName);
        // The known parent values are applied only once, using the cascading group of the first
        // matching parameter.
        if (knownValues != null && !knownValuesSet)
        {
          knownValuesSet = true;
          _parameters.setCascadingParamValues(info.getCascadingParamGrpName(), knownValues);
        }

        // Get associated prompt to render
        Prompt p = _handlerWrapper.getPrompt(_parameters.getInfo(paramName), _parameters, _reportDef);

        list.add(p);
      }
    }

    return list;
  }

  /**
   * Main method in the control flow for parameterized reports
   * this tells whether the parameter values have been sufficiently filled in and the report is
   * ready to be generated
   * @return true if the report is ready to be run
   */
  public boolean isExecutable()
  {
    // This also stores the errors for getErrors, so calling it again replaces the previous result.
    _errors = _handlerWrapper.validateParameters(_parameters);
    if (_errors != null && _errors.size() > 0)
    {
      // if there are errors it's not executable
      return false;
    }

    return true;
  }
  
  /**
   * Get a list of errors encountered the last time isExecutable was called 
   * This method will return null if isExecutable has not yet been called
   * @return a list of validation errors
   */
  public List<ValidationError> getErrors()
  {
    return _errors;
  }
  
  /**
   * Use the common resource bundle to replace any text keys with values
   * 
   * @param text the text value to perform a lookup on
   * @return the translated values
   */
  private String bundleLookup(String text)
  {
    try
    {
      if (StringUtil.notEmpty(text))
      {
        // Any non-empty text is treated as a possible bundle key; when there is no translation,
        // the text itself is returned.
        text = _commonBundle.getString(text);
      }
    }
    catch(MissingResourceException mre)
    {
      // do nothing, we expect no text translation
    }
    
    return text;
  }
  
  /**
   * Get the original reporting servlet request URL
   * @return the request URL
   */
  public String getRequestURL()
  {
    return _requestURL;
  }
  
  /**
   * An internal nested class used to wrap a custom ParameterHandler
   *
   */
  private class ParameterHandlerWrapper implements ExtraPromptBuilder, ParameterValidator
  {
    private final ParameterHandler _delegate;
    
    public ParameterHandlerWrapper(ParameterHandler delegate)
    {
      _delegate = delegate;
    }
    
    @Override
    public void setParameters(ReportParameters parameters, Map<String, Object> values)
    {
      if (_delegate != null)
      {
        _delegate.setParameters(parameters, values);
      }
    }
    
    @Override
    public List<ValidationError> validateParameters(ReportParameters parameters)
    {
      // Never returns null; a null parameters object gives an empty list, which means the report
      // counts as executable.
      List<ValidationError> list = new ArrayList<ValidationError>();
      if (parameters != null)
      {
        // always make sure that all required fields exist in the parameters that were passed in
        List<ValidationError> errors = RequiredValidator.getInstance().validateParameters(parameters);
        if (errors != null)
        {
          for (ValidationError error : errors)
          {
            // Each error is wrapped so that its name and message are translated when read, not
            // now.
            list.add(new BundleLookupValidationError(error));
          }
        }
        
        // without a delegate we depend only on the RequiredValidator
        if (_delegate != null && _delegate instanceof ParameterValidator)
        {
          errors = ((ParameterValidator)_delegate).validateParameters(parameters);
          if (errors != null)
          {
            for (ValidationError error : errors)
            {
              list.add(new BundleLookupValidationError(error));
            }
          }
        }
      } // else we have no parameter object, so there is no valiation to perform
      
      return list;
    }
    
    @Override
    public Prompt getPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def)
    {
      Prompt p = null;
      if (_delegate != null && _delegate instanceof PromptBuilder)
      {
        p = ((PromptBuilder)_delegate).getPrompt(info, parameters, def);
      }
      
      if (p == null)
      {
        // Falls back to a plain text input prompt when the delegate builds none or returns null.
        p = new TextInputPrompt(info, parameters.getValue(info.getName()), def.getId());
      }
      
      return new BundleLookupPromptWrapper(p);
    }

    @Override
    public List<Prompt> getExtraPrompts()
    {
      List<Prompt> list = new ArrayList<Prompt>();
      
      if (_delegate instanceof ExtraPromptBuilder)
      {
        List<Prompt> prompts = ((ExtraPromptBuilder)_delegate).getExtraPrompts();
        if (prompts != null)
        {
          for (Prompt prompt : prompts)
          {
            list.add(new BundleLookupPromptWrapper(prompt));
          }
        }
      }
      
      return list;
    }
    
    @Override
    public ExtraPromptBuilder.Order getRenderOrder(String name)
    {
      // Casts without checking, so this works only when the delegate is an ExtraPromptBuilder; it
      // is only called for prompts that came from one.
      return ((ExtraPromptBuilder)_delegate).getRenderOrder(name);
    }
  }
  
  /**
   * An internal class used as a wrapper to translate Prompt state 
   * from the common resource bundle values
   *
   */
  private class BundleLookupPromptWrapper extends PromptWrapper
  {
    public BundleLookupPromptWrapper(Prompt delegate)
    {
      super(delegate);
    }

    @Override
    public String getLabel()
    {
      return ParameterizedReport.this.bundleLookup(super.getLabel());
    }
    
    @Override
    public String getHelpText()
    {
      return ParameterizedReport.this.bundleLookup(super.getHelpText());
    }
  }
  
  /**
   * An internal class used as a wrapper to translate ValidationError messages
   *
   */
  private class BundleLookupValidationError implements ValidationError
  {
    ValidationError _delegate = null;
    
    public BundleLookupValidationError(ValidationError delegate)
    {
      _delegate = delegate;
    }
    
    @Override
    public String getParameterName()
    {
      return ParameterizedReport.this.bundleLookup(_delegate.getParameterName());
    }
    
    @Override
    public String getErrorMessage()
    {
      return ParameterizedReport.this.bundleLookup(_delegate.getErrorMessage());
    }
  }
}
