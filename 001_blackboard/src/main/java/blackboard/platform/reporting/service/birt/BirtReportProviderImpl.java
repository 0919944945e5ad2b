package blackboard.platform.reporting.service.birt;

import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Parameters;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.impl.PackageURLs;
import blackboard.platform.reporting.prompt.impl.DatePickerPrompt;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.impl.ValueListConcatenationUtils;
import blackboard.platform.reporting.util.ReportingPaths;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.ICascadingParameterGroup;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.impl.CascadingParameterGroupDefn;

public class BirtReportProviderImpl implements BirtReportProvider
{

  /** The current provider status.
   */
  public static enum Status
  {
    STARTED, STOPPED
  };

  private static final ReportProvider.Format[] SUPPORTED_FORMATS = {ReportProvider.Format.PDF,
      ReportProvider.Format.HTML, ReportProvider.Format.Excel, ReportProvider.Format.Word};

  private static final ReportProvider.Format[] LEARNING_STD_SUPPORTED_FORMATS = {ReportProvider.Format.HTML};
  
  private static final ReportProvider.Format[] ACTIVITY_REPORTS_SUPPORTED_FORMATS = {ReportProvider.Format.HTML};
  
  private static final ReportProvider.Format[] ENROLLMENT_REPORTS_SUPPORTED_FORMATS = {ReportProvider.Format.Excel};
  
  private static final ReportProvider.Format[] FINANCIAL_AID_REPORTS_SUPPORTED_FORMATS = {ReportProvider.Format.Excel};
  
  private static final String LEARNING_STANDARDS_RPT_PREFIX = "blackboard.learning.standards.";

  private static final String STANDARD_PERFORMANCE_RPT_PREFIX = "blackboard.standard.performance.";

  private static final String ACTIVITY_REPORTS_RPT_PREFIX = "blackboard.activities.";
  
  private static final String ENROLLMENT_REPORTS_RPT_PREFIX = "blackboard.enrollment.";
  
  private static final String FINANCIAL_AID_REPORTS_RPT_PREFIX = "blackboard.financial-aid.";

  private static final String MULTI_VALUE = "multi-value";

  private static final String BLACKBOARD_COMMON = "blackboard.common";

  // temp directory for BIRT config and workspace (relative to Blackboard dir)
  private static final String BIRT_DIR = "apps" + File.separator + "birt";

  // logs sub-directory (in the Blackboard logs directory)
  private static final String BIRT_LOGS_DIR = "reporting";

  // Used to convert parameter values from their type to the report
  // parameter type
  private final ConvertUtilsBean _converters = new ConvertUtilsBean();

  // Provider (instance) state.
  private Status _status = null;

  // The engine configuration.
  private EngineConfig _config = null;

  // The report engine.
  private IReportEngine _engine = null;

  ///////////////////////////////////////
  // BirtReportProvider Implementation
  ///////////////////////////////////////
  public synchronized void startup() throws ReportingException
  {
    // Startup runs only while the status is still null, so a provider that was shut down (STOPPED)
    // is never restarted by a later call.
    if (_status == null)
    {
      try
      {
        // initialize the engine configuration
        init();

        // clear any temporary BIRT files
        clearTempFiles();

        // startup and shutdown are serialized through this provider
        Platform.startup(_config);

        IReportEngineFactory factory = (IReportEngineFactory) Platform
            .createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");

        _engine = factory.createReportEngine(_config);
      }
      catch (Exception e)
      {
        // If any step fails, the status stays null, so a later startup call retries the whole
        // sequence.
        throw new ReportingException(e);
      }

      // The status is set only after the engine has been created, so isStarted never reports true
      // without an engine.
      _status = Status.STARTED;
    }
  }

  public synchronized void shutdown() throws ReportingException
  {
    if (_status == Status.STARTED)
    {
      // The engine is destroyed before the platform it runs on is shut down.
      _engine.destroy();
      Platform.shutdown();

      _status = Status.STOPPED;
    }
  }
  
  public synchronized boolean isStarted()
  {
    return _status == Status.STARTED;
  }

  public String getProviderKey()
  {
    return "BIRT";
  }

  public Format[] getSupportedFormats(ReportDefinition def)
  {
    String defName = def.getPersistentName();
    // Prefixes are tested in this order and the first match wins; definitions matching none get
    // all four formats.
    if(defName.startsWith(LEARNING_STANDARDS_RPT_PREFIX) || defName.startsWith(STANDARD_PERFORMANCE_RPT_PREFIX))
    {
      return LEARNING_STD_SUPPORTED_FORMATS;
    }
    else if(defName.startsWith(ACTIVITY_REPORTS_RPT_PREFIX))
    {
      return ACTIVITY_REPORTS_SUPPORTED_FORMATS;
    }
    else if(defName.startsWith(ENROLLMENT_REPORTS_RPT_PREFIX))
    {
      return ENROLLMENT_REPORTS_SUPPORTED_FORMATS;
    }
    else if(defName.startsWith(FINANCIAL_AID_REPORTS_RPT_PREFIX))
    {
      return FINANCIAL_AID_REPORTS_SUPPORTED_FORMATS;
    }
    return SUPPORTED_FORMATS;
  }

  @SuppressWarnings("unchecked")
  public List<ParameterInfo> getParameters(ReportDefinition def) throws ReportingException
  {
    try
    {
      List<ParameterInfo> list = new ArrayList<ParameterInfo>();

      File file = getReportFile(def);
      IReportRunnable design = _engine.openReportDesign(file.getAbsolutePath());
      IGetParameterDefinitionTask task = _engine.createGetParameterDefinitionTask(design);
      try
      {
        // send in the expanded config context
        Map context = new HashMap(_config.getAppContext());

        // add in the parent class loader so it can do Java class params
        ReportPackage pkg = ReportPackageManagerFactory.getInstance().getPackage(def.getPackageName());
        // Gives the engine the report package's classloader so parameters backed by Java classes
        // in that package can be resolved.
        context.put("PARENT_CLASSLOADER", pkg.getClassLoader());

        // set the context
        task.setAppContext(context);

        // convert params into a usable format (need to resolve parents too)
        Collection<IParameterDefnBase> params = task.getParameterDefns(true);
        for (IParameterDefnBase param : params)
        {
          // not supporting subforms right now

          // cascading group
          if (param instanceof CascadingParameterGroupDefn)
          {
            ICascadingParameterGroup paramGroup = (ICascadingParameterGroup) param;
            // Contents are cast to IScalarParameterDefn; a group holding any other kind of
            // definition throws ClassCastException, which surfaces as a ReportingException.
            Iterator i = paramGroup.getContents().iterator();
            boolean isRoot = true;
            ParameterInfo parentInfo = null;

            while (i.hasNext())
            {
              IScalarParameterDefn paramCascadingGrp = (IScalarParameterDefn) i.next();

              if (isValidParameter(paramCascadingGrp))
              {
                ParameterInfo pInfo = convertParameter(task, paramCascadingGrp, paramGroup);

                // Cascading parameters are linked in order as a chain: the first valid one is the
                // root and each later one becomes the child of the previous one. Invalid members
                // are skipped, so the chain links only the valid ones.
                if (isRoot)
                {
                  pInfo.setParentInfo(null);
                  isRoot = false;
                  parentInfo = pInfo;
                }
                else
                {
                  pInfo.setParentInfo(parentInfo);
                  parentInfo.setChildInfo(pInfo);
                  parentInfo = pInfo;
                }
                list.add(pInfo);
              }
            }
          }
          // regular group
          else if (param instanceof IParameterGroupDefn)
          {
            IParameterGroupDefn paramGroup = (IParameterGroupDefn) param;

            Iterator i = paramGroup.getContents().iterator();
            while (i.hasNext())
            {
              IScalarParameterDefn paramGrp = (IScalarParameterDefn) i.next();

              if (isValidParameter(paramGrp))
              {
                list.add(convertParameter(task, paramGrp, null));
              }
            }
          }
          // regular parameter
          else if (param instanceof IScalarParameterDefn)
          {
            if (isValidParameter(param))
            {
              // we have a single scalar list parameter
              list.add(convertParameter(task, (IScalarParameterDefn) param, null));
            }
          }
        }
      }
      finally
      {
        task.close();
      }
      return list;
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public List<File> execute(ParameterizedReport report, File dir) throws ReportingException
  {
    // The report type is required because the permission check below is built from it.
    if (StringUtil.isEmpty(report.getReportType()))
    {
      throw new ReportingException("Report type cannot be null for report def: "
          + report.getReportDefinition());
    }

    // Security check
    SecurityUtil.checkPermission(new BirtReportPermission(report.getReportType()));

    try
    {
      File reportFile = getReportFile(report.getReportDefinition());
      IReportRunnable design = _engine.openReportDesign(reportFile.getAbsolutePath());
      IRunAndRenderTask task = _engine.createRunAndRenderTask(design);
      try
      {
        // send in the engine context
        HashMap<String, Object> context = new HashMap<String, Object>(_config.getAppContext());
        BbUtil bbUtil = new BbUtil(LocaleManagerFactory.getInstance().getLocale(), report, dir);
        context.put("BbUtil", bbUtil);
        context.put("bbUtil", bbUtil);
        task.setAppContext(context);
        task.setLocale(LocaleManagerFactory.getInstance().getLocale().getLocaleObject());
        // Setup the report output options
        IRenderOption options = getRenderOptions(report, dir);
        task.setRenderOption(options);

        // my parameters
        setParameterValues(task, report.getParameters(), report.getBrand());

        // generate report
        task.run();

        // setup the results
        List<File> files = new ArrayList<File>();
        // The only result is the single output file named by the render options; images written to
        // dir are not listed.
        files.add(new File(options.getOutputFileName()));
        return files;
      }
      finally
      {
        // The task is closed even when running fails, and the failure is then wrapped in a
        // ReportingException.
        task.close();
      }
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  public String executeDynamic(ParameterizedReport report) throws ReportingException
  {
    throw new ReportingException("Dynamic report execution not supported.");
  }

  public File getReportFile(ReportDefinition def)
  {
    File reportDefDir = ReportingPaths.getReportDefRoot();
    File packageDir = new File(reportDefDir, def.getPackageName());

    return new File(packageDir, def.getDefinitionFile());
  }

  public IReportEngine getEngine()
  {
    return _engine;
  }

  public void setParameterValues(IEngineTask task, ReportParameters parameters, ReportBrand brand)
  {
    for (String paramName : parameters)
    {
      // convert the value to the report compatible type
      ParameterInfo paramInfo = parameters.getInfo(paramName);
      Object paramValue = toReportCompatibleType(parameters.getValue(paramName), paramInfo);

      // a bit of hackery for the branding images
      if (brand != null && Parameters.Branding.isBrandingParam(paramName)
          && Parameters.Branding.fromParamName(paramName).isImage())
      {
        paramValue = createBrandImageRef((String) paramValue);
      }

      // move end dates to the end of the day so they get the full day.
      if (paramValue != null
          && (paramInfo.getName().equalsIgnoreCase("param#max#timestamp")
              || (paramInfo.getName().equalsIgnoreCase("prompt#end_date"))))
      {
        Date endDate = (Date) paramValue;
        // we need to change the time of end date to 23:59:59
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        endDate = end.getTime();

        // pass it as an sql date
        paramValue = new java.sql.Date(endDate.getTime());

        task.setParameterValue(paramName, paramValue);
      }
      else
      {
        task.setParameterValue(paramName, paramValue);
      }
    }
  }

  // /////////////////////////////////////////
  // Internals
  // /////////////////////////////////////////

  @SuppressWarnings("unchecked")
  private void init() throws FileSystemException
  {
    _config = new EngineConfig();

    // Set the engine home directory
    ConfigurationService cfgService = ConfigurationServiceFactory.getInstance();
    File baseDir = cfgService.getBlackboardDir();
    File birtDir = new File(baseDir, BIRT_DIR);
    _config.setEngineHome(birtDir.getAbsolutePath());

    // Setup the log configuration and level.
    FileSystemService fsService = FileSystemServiceFactory.getInstance();
    File logsDir = fsService.getLogsDirectory();
    File birtLogsDir = new File(logsDir, BIRT_LOGS_DIR);
    _config.setLogConfig(birtLogsDir.getAbsolutePath(), getLogLevel());

    // Report definitions resource path.
    _config.setResourcePath(ReportingPaths.getReportDefRoot().getAbsolutePath());

    // Setup the resource loader used to locate report definitions
    _config.setResourceLocator(new BbResourceLocator(ReportingPaths.getReportDefRoot()
        .getAbsolutePath()));

    // Parent class loader for the engine
    HashMap context = _config.getAppContext();
    context.put("PARENT_CLASSLOADER", getClassLoader());

    // setup some default parameter converters
    setDefaultConverters();
  }

  /**
   * Clear temporary BIRT files.
   */
  private void clearTempFiles()
  {
    try
    {
      File baseDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();

      File tempFile = new File(baseDir, BIRT_DIR + File.separator + "workspace");
      if (tempFile.exists())
      {
        FileUtilEx.deleteRecursively(tempFile);
      }

      tempFile = new File(baseDir, BIRT_DIR + File.separator + "configuration");
      if (tempFile.exists())
      {
        // config.ini is kept while the rest of the configuration directory is removed.
        FileUtilEx.deleteRecursively(tempFile, "config.ini");
      }
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError(
          "Error clearing BIRT temporary files before engine startup",
          ExceptionUtil.getRootCause(t));
    }
  }

  /**
   * Convert between internal Java type and report compatible type.
   */
  @SuppressWarnings("unchecked")
  private Object toReportCompatibleType(Object value, ParameterInfo param)
  {
    if (value == null)
    {
      return null;
    }

    // Some value objects are stored by their keys.
    // Trying to pass an PkId to BIRT will result in
    // it printing out the class name.
    if (value instanceof PkId)
    {
      value = ((PkId) value).getKey();
    }

    // The converter is looked up by the parameter's Java type; for Date this is the
    // SimpleDateFormatConverter registered in init.
    Converter converter = _converters.lookup(param.getType().getJavaClass());

    // Multi-select values arrive as one concatenated String and are split into an array of
    // converted values, so the cast assumes a String.
    if (param.isMultiSelect())
    {
      return ValueListConcatenationUtils.unconcatenate(converter, param.getType().getJavaClass(),
          (String) value);
    }
    else
    {
      return converter.convert(param.getType().getJavaClass(), value);
    }
  }

  /**
   * Checks whether a BIRT parameter is one of our visible parameters.
   */
  @SuppressWarnings("deprecation")
  private boolean isValidParameter(IParameterDefnBase param)
  {
    // Note: all our parameters begin with param#, brand#,
    // prompt# or hidden#
    return (param.getName().startsWith("param#")
        || param.getName().startsWith("brand#")
        || param.getName().startsWith("prompt#")
        || param.getName().startsWith("hidden#"))
        && (!(param instanceof IParameterDefn) || !((IParameterDefn) param).isHidden());
  }

  /**
   * Used to convert from an BIRT parameter to our internal parameter.
   */
  private ParameterInfo convertParameter(IGetParameterDefinitionTask task,
      IScalarParameterDefn param, ICascadingParameterGroup cascadingParamGroup)
  {
    ParameterInfo pInfo = new ParameterInfo();
    pInfo.setName(param.getName());
    pInfo.setDescription(param.getHelpText());
    pInfo.setPromptText(param.getPromptText());

    // convert from engine internal type to our type
    pInfo.setType(convertToType(param.getDataType()));

    // convert from engine internal value to a string
    pInfo.setDefaultValue(StringUtil
        .valueOf(task.getDefaultValue(param.getName()), null));

    pInfo.setRequired(param.isRequired());

    // check to see whether a param is multi-valued
    if (param.getScalarParameterType().equals(MULTI_VALUE))
    {
      pInfo.setMultiSelect(true);
    }
    else
    {
      pInfo.setMultiSelect(false);
    }
    
    // set the cascading param properties
    if(cascadingParamGroup != null)
    {
      pInfo.setCascadingParam(true);
      pInfo.setCascadingParamGrpName(cascadingParamGroup.getName());
    }

    return pInfo;
  }
  
  /**
   * Get the render options based on the document type.
   * 
   * @param report
   *          The report instance being executed.
   * @param dir
   *          The directory where results are to be placed.
   * @return The render options for the report's format.
   * @throws ReportingException
   *           If the format is not supported.
   */
  private IRenderOption getRenderOptions(ParameterizedReport report, File dir) throws ReportingException
  {
    IRenderOption options = null;

    // The output file name is based on the current time.
    String outputFileStr = new File(dir, String.valueOf(Math.abs(System.nanoTime())))
        .getAbsolutePath();

    // Generate the appropriate output type (pdf, html, etc.) as
    // determined by the parameterized report's output format.
    switch (report.getFormat())
    {
      case PDF:
        options = new PDFRenderOption();
        options.setOutputFileName(outputFileStr + ".pdf");
        options.setOutputFormat("pdf");
        break;

      case HTML:
        options = new HTMLRenderOption();
        options.setOutputFileName(outputFileStr + ".html");
        options.setOutputFormat("html");
        break;
        
      // Excel and Word output also use HTMLRenderOption; only the extension and the format string
      // differ from HTML.
      case Excel:
        options = new HTMLRenderOption();
        options.setOutputFileName(outputFileStr + ".xls");
        options.setOutputFormat("xls");
        break;

      case Word:
        options = new HTMLRenderOption();
        options.setOutputFileName(outputFileStr + ".doc");
        options.setOutputFormat("doc");
        break;

      default:
        throw new ReportingException("Unsupported format specified");
    }

    // For HTML-based formats, images are written into the output dir and referenced relative to
    // the output file as "./".
    if (options instanceof HTMLRenderOption)
    {
      HTMLRenderOption htmlOptions = (HTMLRenderOption) options;
      htmlOptions.setImageDirectory(dir.getAbsolutePath());
      htmlOptions.setBaseImageURL("./");
      htmlOptions.setImageHandler(new HTMLServerImageHandler());
    }
    
    // Setup the reporting output flow.
    options.setOption("RTLFlag", !LocaleManagerFactory.getInstance().getLocale()
        .getIsLeftToRight());
    return options;
  }

  /**
   * Converts an engine parameter type to our type.
   * 
   * @param type
   *          The engine parameter type.
   * @return Our parameter type.
   * @throws ReportingException
   *           If the type is not recognized.
   */
  private ParameterInfo.Type convertToType(int type) throws ReportingException
  {
    // TYPE_ANY is treated as a String.
    if (type == IScalarParameterDefn.TYPE_STRING
        || type == IScalarParameterDefn.TYPE_ANY)
    {
      return ParameterInfo.Type.String;
    }
    else if (type == IScalarParameterDefn.TYPE_INTEGER)
    {
      return ParameterInfo.Type.Integer;
    }
    else if (type == IScalarParameterDefn.TYPE_FLOAT
        || type == IScalarParameterDefn.TYPE_DECIMAL)
    {
      return ParameterInfo.Type.Number;
    }
    else if (type == IScalarParameterDefn.TYPE_DATE)
    {
      return ParameterInfo.Type.Date;
    }
    else if (type == IScalarParameterDefn.TYPE_TIME)
    {
      return ParameterInfo.Type.Time;
    }
    else if (type == IScalarParameterDefn.TYPE_DATE_TIME)
    {
      return ParameterInfo.Type.DateTime;
    }
    else if (type == IScalarParameterDefn.TYPE_BOOLEAN)
    {
      return ParameterInfo.Type.Boolean;
    }
    throw new ReportingException("Unrecognized parameter type [" + type + "] encountered.");
  }

  /**
   * Creates a full image URL that the BIRT engine can use to render a branding image while
   * building the report. Spaces in the image name (if any) are replaced with the encoded
   * character for space.
   * 
   * @param imageSrc
   *          The image source URL.
   * @return imageRef The BIRT image URL reference.
   */
  private String createBrandImageRef(String imageSrc) throws ReportingException
  {
    // An empty or null source gives an empty reference, with no host lookup.
    if (StringUtil.isEmpty(imageSrc))
    {
      return "";
    }
    // Replace white space with "%20" url encoded character
    imageSrc = imageSrc.replace(" ", "%20");
    
    List<VirtualHost> vHostList = null;    
    try
    {
      Id vInstId = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getId();
      vHostList = VirtualHostDbLoader.Default.getInstance().loadAllByVirtualInstallationId(vInstId);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
    String hostName = null;
    // The first virtual host of the current installation is used; with no hosts the host name
    // stays null and is passed to calculateFullUrl as is.
    if(vHostList != null && vHostList.size() > 0)
    {
      hostName = vHostList.get(0).getHostname();
    }
    return UrlUtil.calculateFullUrl(imageSrc, hostName);
  }

  /**
   * Instructs the engine how to handle certain BB type conversions to BIRT types.
   */
  @SuppressWarnings("unchecked")
  private void setDefaultConverters()
  {
    _converters.register(new SimpleDateFormatConverter(), Date.class);
  }

  // /////////////////////////////////////////
  // Internal Classes
  // /////////////////////////////////////////

  /**
   * Used to transform a date string to a java.sql.Date type.
   */
  private static class SimpleDateFormatConverter implements Converter
  {
    @SuppressWarnings("unchecked")
    public Object convert(Class clazz, Object value)
    {
      if (value == null)
      {
        return null;
      }
      try
      {
        
        // A string that parses to no calendar converts to null instead of failing; a parse error
        // becomes a ConversionException.
        Calendar cal = DatePickerPrompt.stringToCalendar(String.valueOf(value));
        if (cal == null)
        {
          return null;
        }
        return new java.sql.Date(cal.getTimeInMillis());
      }
      catch (ParseException e)
      {
        throw new ConversionException(e);
      }
    }
  }

  /**
   * Get the engine's parent class loader.
   * 
   * @return A class loader over the common package URLs.
   */
  private static URLClassLoader getClassLoader()
  {
    URL[] urlArray = PackageURLs.findPackageURLs(BLACKBOARD_COMMON);
    // Common package URLs are searched on top of the provider's own classloader.
    return new URLClassLoader(urlArray, BirtReportProvider.class.getClassLoader());
  }

  /**
   * Converts the Blackboard log verbosity to a JDK logging level.
   */
  private java.util.logging.Level getLogLevel()
  {
    // reference the built-in log service
    LogService service = LogServiceFactory.getInstance();

    // check the default verbosity
    LogService.Verbosity defaultVerbosity = service.getVerbosityLevel();

    // Determine the logging level
    if (defaultVerbosity == LogService.Verbosity.FATAL)
    {
      // FATAL and ERROR both map to SEVERE.
      return java.util.logging.Level.SEVERE;
    }
    else if (defaultVerbosity == LogService.Verbosity.ERROR)
    {
      return java.util.logging.Level.SEVERE;
    }
    else if (defaultVerbosity == LogService.Verbosity.WARNING)
    {
      return java.util.logging.Level.WARNING;
    }
    else if (defaultVerbosity == LogService.Verbosity.INFORMATION)
    {
      return java.util.logging.Level.INFO;
    }
    else if (defaultVerbosity == LogService.Verbosity.DEBUG)
    {
      // DEBUG maps to FINEST, the most detailed JDK level.
      return java.util.logging.Level.FINEST;
    }

    // We should never get here
    return java.util.logging.Level.WARNING;
  }
}
