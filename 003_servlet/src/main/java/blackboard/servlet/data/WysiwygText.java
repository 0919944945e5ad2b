package blackboard.servlet.data;

import blackboard.base.FormattedText;
import blackboard.base.MarkupValidation;
import blackboard.base.NestedRuntimeException;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentarea.service.impl.DefaultSaveEmbeddedFilesStrategy;
import blackboard.platform.contentsystem.service.ContentLOBProcessor;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.contentsystem.service.SaveEmbeddedFilesStrategy;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.CoreWysiwygText;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.Location;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.data.BbMLMetadata;
import blackboard.platform.rest.data.BbMLUtil;
import blackboard.platform.tinymce.TinyMceService;
import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.servlet.util.ContentRendererUtil;
import blackboard.servlet.util.SymbolParser;
import blackboard.text.WysiwygDataProcessor;
import blackboard.text.WysiwygTextDocHolder;
import blackboard.util.BundleUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * This class perform String operations and all data conversions neccessary to maintain the WYSIWYG text string.
 *
 */
public class WysiwygText implements CoreWysiwygText
{	
	private static final String DISABLE_SAVE_ARTIFACT_FOR_REQUEST_FLAG = "blackboard.servlet.data.DISABLE_SAVE_ARTIFACT_FOR_REQUEST";

	private static String REPLACEMENT_SELF_CLOSE_DIV_TAG = "></div>";
	private static String REPLACEMENT_SELF_CLOSE_IFRAME_TAG = "></iframe>";
	
	/** 
	 * Used to indicate the location where course Ppg files are located.
	 */
	public static final String PPG_TOKEN = "ppg/";
	private static final Pattern PPG_TOKEN_PATTERN = 
		Pattern.compile("(?<=(?:^|[\\s'\"]))" + PPG_TOKEN);
	
	/**
	 * Used to indicate the request Url stub that appears before embedded files. The stub will look like:
	 * 		http://host_name/
	 */
	public static final String REQUEST_URL_STUB_TOKEN = "@X@EmbeddedFile.requestUrlStub@X@";
	
	/**
	 * Used to indicate the location (URL stub) where embedded files are located.
	 */
	public static final String WEB_LOC_TOKEN = "@X@EmbeddedFile.location@X@";
	
	/**
	 * Used to indicate the Content System location where embedded files written to the content system 
	 * are located. cslocation is for private documents.  Public documents use the location stub.
	 */
	public static final String WEB_CS_LOC_TOKEN = "@X@EmbeddedFile.cslocation@X@";
	
	/**
	 * Match self closing <div> tag. e.g: <div src="/pizza/index.html"/>.
	 */
	private static final String SELF_CLOSING_DIV_PATTERN_STR = "<div\\b[^>]*/>";
	
	/**
	 * Match self closing <iframe> tag. e.g: <iframe src="/pizza/index.html"/>.
	 */
	private static final String SELF_CLOSING_IFRAME_PATTERN_STR= "<iframe\\b[^>]*/>";

	/**
	 * Match self closing <div> tag. e.g: <div src="/pizza/index.html"/>.
	 */
	private static final Pattern SELF_CLOSING_DIV_PATTERN = Pattern.compile(SELF_CLOSING_DIV_PATTERN_STR, Pattern.MULTILINE
	        | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Match self closing <iframe> tag. e.g: <iframe src="/pizza/index.html"/>.
	 */
	private static final Pattern SELF_CLOSING_IFRAME_PATTERN = Pattern.compile(SELF_CLOSING_IFRAME_PATTERN_STR, Pattern.MULTILINE
	        | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static final String BASE64_STR = "base64";
	private static final String BASE64_IMG_PATTERN_STR = "<img[^>]*data:image[^>]*" + BASE64_STR + "[^>]*>";
	private static final String BASE64_IMG_PLACE_HOLDER_PREFIX = "__BASE64_IMG_PLACE_HOLDER_PREFIX__";
	private static final String BASE64_IMG_PLACE_HOLDER_SUFFIX = "__BASE64_IMG_PLACE_HOLDER_SUFFIX__";
	
	private static final Pattern BASE64_IMG_PLACE_HOLDER_PATTERN = 
			Pattern.compile(BASE64_IMG_PLACE_HOLDER_PREFIX + "[\\d]+" + BASE64_IMG_PLACE_HOLDER_SUFFIX);
	
	private static final Pattern BASE64_IMG_PATTERN = Pattern.compile(BASE64_IMG_PATTERN_STR, 
	                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static final String STR_PATTERN_EMBEDDED_URL_STUB = 
		(WysiwygText.getEmbeddedUrlStubMatcherToken() + "(|/)(.*?)(\"|\\?)");
	
	private static final Pattern PATTERN_EMBEDDED_URL_STUB = 
		Pattern.compile(WysiwygText.STR_PATTERN_EMBEDDED_URL_STUB, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private static final Pattern PATTERN_PARAGRAPH_TAG = Pattern.compile("<p\\s*(?:/>|>\\s*</p\\s*>)");

	
	private static final String STR_PATTERN_EMBEDDED_FILES = 
		(WysiwygText.getEmbeddedFilesMatcherToken() + "(|/)(.*?)(\"|\\?)");
	
	private static final Pattern PATTERN_EMBEDDED_FILES = 
		Pattern.compile(WysiwygText.STR_PATTERN_EMBEDDED_FILES, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	private FormattedText _fText;					//Holds the WYSIWYG text
	private FormattedText _displayFmtText;			//Holds the display FormattedText
	private FormattedText _wysEditableFmtText;		//Holds the WYSIWYG-editable FormattedText
	private FormattedText _encodedFmtText;			//Holds the encoded FormattedText
	private String _atXAtEscapedText;				//Holds the same text with the @X@EmbeddedFile replacement tokens
	private String _displayText;					//Holds the display text
	private String _wysEditableText;				//Holds the WYSIWYG-editable text
	private String _urlStub;						//Holds the URL stub for temporary files
	private String _ppg;							//Holds the Ppg URL
	private String _requestUrlStub;					//Holds the request URL. will look like: http://host_name/
	private String _requestUrlStubWithPort;			//Holds the request URL. will look like:
													//http://host_name:port/
	private String _textBoxNameText;				//Holds the text DOM element name of the textbox;
	private File _fileDirectory;					//Holds the directory for the file operations for this text
	private FileLocation _sourceLocation;			//Holds the location of the original file(s)
	private HttpServletRequest _request;			//Holds the request object
	private MultipartRequest _multipartRequest;		//Holds the request object used for mem based file upload
	private List<String> _base64Imgs = new ArrayList<String>();
	private boolean _hasErrors;
	
	//for embedded data processing
	private Id _parentId;
	
	//for embedded data processing
	private String _parentVTBEFieldName;

	/**
	 * Constructor
	 * 
	 * @param fText					The text of the Wysiwyg editor which is always html or smarttext really
	 * @param fileLocation			A class containing information about the relevant file locations
	 * @param request				The HttpServletRequest containing relevant file(s) to copy from
	 */
	public WysiwygText(FormattedText fText, FileLocation fileLocation, HttpServletRequest request)
	{
		this(fText, fileLocation, request, true);
	}


	public WysiwygText(FormattedText fText, FileLocation fileLocation, HttpServletRequest request, boolean bCSProcess)
	 {
	 	_request = request;
	 	String hostName = request == null ? null : request.getServerName();
	 	initTextBoxNameText(null);
	 	init(fText, fileLocation, hostName, getCourseId(), bCSProcess);
	 }


	/**
	 * Constructor
	 * 
	 * @param textboxName			The name of the DOM element (text box) with
	 * 								The WYSIWYG data
	 * @param fileLocation			A class containing information about the relevant file locations
	 * @param request				The HttpServletRequest containing relevant file(s) to copy from
	 */
	public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request)
	{
		this(textboxName, fileLocation, request, true, null, null);
	}
	 
	 public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request, boolean bCSProcess)
	 {
	 	this(textboxName, fileLocation, request, bCSProcess, null, null);
	 }

	 
	 public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request, 
			 boolean bCSProcess, Id parentId, String parentVTBEFieldName)
	 {
        _request = request;
        _parentId = parentId;
        _parentVTBEFieldName = parentVTBEFieldName;
        initTextBoxNameText(textboxName);
		FormattedText formattedText = getFormattedText(textboxName, request);
		String hostName = request.getServerName();
		init(formattedText, fileLocation, hostName, getCourseId(), bCSProcess);
	}
	 
	/** 
	 * @deprecated do not use.
	 */
	 @Deprecated
	 public WysiwygText(String textboxName, FormattedText formattedText, FileLocation fileLocation, 
	 		HttpServletRequest request, MultipartRequest multipartRequest)
	 {
	 	this(textboxName, formattedText, fileLocation, request, multipartRequest, true);
	 }

	 /** 
	  * @deprecated do not use.
	  */
	 @Deprecated
	 public WysiwygText(String textboxName, FormattedText formattedText, FileLocation fileLocation, 
	 		HttpServletRequest request, MultipartRequest multipartRequest, boolean bCSProcess)
	 {
	 	_request = request;
		_multipartRequest = multipartRequest;
	 	initTextBoxNameText(textboxName);
	 	String hostName = request.getServerName();
	 	init(formattedText, fileLocation, hostName, getCourseId(), bCSProcess);
	 }

	/**
	 * Constructor
	 * 
	 * @param textboxName			The name of the DOM element (text box) with
	 * 								The WYSIWYG data
	 * @param fileLocation			A class containing information about the relevant file locations
	 * @param request				The HttpServletRequest containing relevant file(s) to copy from
	 * @param multipartRequest		The HttpServletRequest for multipart (in-memory) file upload
	 */
	public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request, 
			MultipartRequest multipartRequest)
	{
		this(textboxName, fileLocation, request, multipartRequest, true);
	}


	public WysiwygText(String textboxName, FileLocation fileLocation, HttpServletRequest request, 
			MultipartRequest multipartRequest, boolean bCSProcess) 
	{
		_request = request;
		_multipartRequest = multipartRequest;
		initTextBoxNameText(textboxName);
		FormattedText formattedText = null;
		if(null != multipartRequest) 
		{
			formattedText = getFormattedText(textboxName, multipartRequest);
		}
		else 
		{
			formattedText = getFormattedText(textboxName, request);
		}
		String hostName = request.getServerName();
		init(formattedText, fileLocation, hostName, getCourseId(), bCSProcess);
	}
	
	/**
	 * Constructor without a request.
	 * 
	 * @param formattedText			The WYSIWYG data
	 * @param fileLocation			A class containing information about the relevant file locations
	 * @param bCSProcess			A flag to indicate whether or not to save embedded data in a more permanent place
	 * @param serverHostName		The name of the host
	 * 
	 */
	public WysiwygText(FormattedText formattedText, FileLocation fileLocation, boolean bCSProcess, 
	        String serverHostName)
	{
	    init(formattedText, fileLocation, serverHostName, getCourseId(), bCSProcess);
	}
	
	public void setParentId(Id parentId)
	{
		_parentId = parentId;
	}
	
	
	private Id getParentId()
	{
		if (_parentId != null)
		{
			return _parentId;
		}
		// fall back to the content id of the current context
		Context ctx = ContextManagerFactory.getInstance().getContext();
		if (ctx.hasContentContext())
		{
			_parentId = ctx.getContentId();
		}
		return _parentId;
	}

	/**
	 * Tries to generate the field name.  A 'textbox_prefix' parameter
	 * can also be passed to the servlet to choose the name to be applied.
	 * 
	 * @param textboxName
	 */
	private void initTextBoxNameText(String textboxName)
	{
		if(StringUtil.notEmpty(textboxName))
		{
			_textBoxNameText = textboxName + "text";
		}
		else
		{
			String strPrefix = XSSUtil.filter(getRequestParameter("textbox_prefix"));
			if(StringUtil.notEmpty(strPrefix))
			{
				_textBoxNameText = strPrefix + "text";
			}
		}
	}


	private Id getCourseId()
	{
		Id courseId = Id.UNSET_ID;
		ContextManager cm = ContextManagerFactory.getInstance();
		Context ctx = cm.getContext();
		Course myCourse = ctx.getCourse();
		if (myCourse != null)
		{
			courseId = myCourse.getId();
		}
		return courseId;
	}

	
	/**
	 * Constructor
	 * 
	 * @param fText					The WYSIWYG data
	 * @param fileLocation			A class containing information about the relevant file locations
	 * @param hostName				The name of the host (i.e. "yourschool.example");
	 * @param courseId				The id of the course
	 */
	public WysiwygText(FormattedText fText, FileLocation fileLocation, String hostName, String courseId)
	{
		this(fText, fileLocation, hostName, courseId, true);
	}


	public WysiwygText(FormattedText fText, FileLocation fileLocation, String hostName, String courseId, 
			boolean processCS)
	{
		try
		{
			Id id;
			if (StringUtil.notEmpty(courseId))
			{
				id = Id.generateId(Course.DATA_TYPE, courseId);
			}
			else
			{
				id = Id.UNSET_ID;
			}

			init(fText, fileLocation, hostName, id, processCS);		
		}
		catch(Exception exc)
		{
			if(exc instanceof NestedRuntimeException)
				throw (NestedRuntimeException) exc;

			throw new NestedRuntimeException(exc);
		}
	}

	/**
	 * Initialize this WysiwygText object from the provided parameterss.
	 * 
	 * @param fText The WYSIWYG data
	 * @param fileLocation A class containing information about the relevant file locations
	 * @param hostName The name of the host (i.e. "yourschool.example");
	 * @param courseId The id of the course.
	 * @param bCSProcess A flag to indicate whether or not to save embedded data in a more permanent place
	 */
	@SuppressWarnings("unchecked")
	private void init(FormattedText fText, FileLocation fileLocation, String hostName,
                      Id courseId, boolean bCSProcess)
	{
		_fText = fText;
		
		if(fileLocation != null)
		{
			initFileLocation(fileLocation);
			
			_sourceLocation = fileLocation;
		
			if(_sourceLocation.getEmbeddedFileDirectory() != null)
			{
				_fileDirectory = new File(_sourceLocation.getEmbeddedFileDirectory());
			}
		
			_urlStub = _sourceLocation.getFileUrlStub();
		}
		
		boolean isSsl = (_request != null && _request.isSecure());
		
		_requestUrlStub = UrlUtil.calculateFullUrl(hostName, "/", true);
		_requestUrlStubWithPort = 
			UrlUtil.calculateFullUrl(hostName, isSsl, "/", true, true, false);
		
		if(courseId != null && !courseId.equals(Id.UNSET_ID))
		{
		    try
            {
                _ppg = initPpgFullUrl(hostName);
            }
            catch (Exception exc)
            {
                throw new NestedRuntimeException(exc.getMessage(), exc);
            }
		}
		
		
		try
        {
			// Embedded data is resolved with privileges
			if(bCSProcess)
			{
				AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							resolveEmbeddedData();
				      	}
						catch (Throwable t) {
							// checkForThreadDeath would have the method throw the error up
							// if it is a thread death error
							ExceptionUtil.checkForThreadDeath(t);
							LogServiceFactory.getInstance().logError("Error in WysiwygText", t);
						}
						
						return null;
					}
				});
			}
        }
        catch (Exception exc)
        {
            throw new NestedRuntimeException(exc.getMessage(), exc);
        }
		
		_fText = cleanupBase64Images(_fText);
		TinyMceService service = TinyMceServiceFactory.getInstance();

		if (_fText !=null)
		{
			try
			{
				_fText = new FormattedText(service.getImageForMathml(_fText.getText()), _fText.getType());
			}
			catch (Exception e)
			{
				LogServiceFactory.getInstance().logError("Exception occured while converting mathml to image", e);
			}
		}
	}


	private String initPpgFullUrl(String hostName)
	{		
		String ppgFullUrl = null;
		
		try
        {
    		Id courseId = getCourseId();

    		if(Id.isValid(courseId))
    		{
    			FileSystemService fss = FileSystemServiceFactory.getInstance();
    			
    			String relUrl = fss.getFileManager(Course.DATA_TYPE).getWebRootDirectory(courseId) + 
    									PPG_TOKEN;
    			
    			HttpServletRequest request = 
    				ContextManagerFactory.getInstance().getContext().getRequest();

    			if(request != null)
    			{
    			    ppgFullUrl = UrlUtil.calculateFullUrl(request, relUrl);
    			}
    			else
    			{
    			    ppgFullUrl = UrlUtil.calculateFullUrl(relUrl, hostName);
    			}
    		}
    		return ppgFullUrl;
        }
        catch(BbServiceException e)
        {
            return ppgFullUrl;
        }
        catch (Exception exc)
        {
            throw new NestedRuntimeException(exc.getMessage(), exc);
        }
	}


	/**
	 * This is a protected method so that the default behavior
	 * can be overwritten for site specific behavior.
	 * 
	 * @return the strategy used to save embedded files
	 */
	protected SaveEmbeddedFilesStrategy getSaveEmbeddedFilesStrategy()
	{
		DefaultSaveEmbeddedFilesStrategy defaultSaveEmbeddedFilesStrategy = 
			new DefaultSaveEmbeddedFilesStrategy(_sourceLocation);
		
		return defaultSaveEmbeddedFilesStrategy;
	}


	private void initFileLocation(FileLocation fileLocation)
	{
		if(fileLocation != null)
		{
			if(StringUtil.notEmpty(_textBoxNameText))
			{
				fileLocation.setTextboxName(_textBoxNameText);
			}
			fileLocation.setMultipartRequest(_multipartRequest);
		}
	}
	
	
	private FormattedText cleanupBase64Images(FormattedText fText)
	{
		FormattedText result = fText;
		
		if(null != fText && StringUtil.notEmpty(fText.getText()))
		{
			String text = fText.getText();
			
			if(text.contains(BASE64_STR))
			{
				int imgIndex = 0;
				
				StringBuffer sb = new StringBuffer(text.length());
				
				Matcher base64ImageMatchers = BASE64_IMG_PATTERN.matcher(text);
				
				while(base64ImageMatchers.find())
				{
					String img = base64ImageMatchers.group();
					_base64Imgs.add(img);
					base64ImageMatchers.appendReplacement(sb, getBase64ImgPlaceHolder(imgIndex++));
				}
				
				base64ImageMatchers.appendTail(sb);
				
				result = new FormattedText(sb.toString(), fText.getType());
			}
		}
		
		return result;
	}
	
	
	private String putBackBase64Images(String text)
	{
		StringBuffer sb = new StringBuffer(text.length()*2);
		
		Matcher matcher = BASE64_IMG_PLACE_HOLDER_PATTERN.matcher(text);
		
		int index = 0;
		
		while(matcher.find())
		{
			matcher.appendReplacement(sb, Matcher.quoteReplacement(_base64Imgs.get(index++)));
		}
		
		matcher.appendTail(sb);
		
		return sb.toString();
	}
	
	
	private String getBase64ImgPlaceHolder(int index)
	{
		return BASE64_IMG_PLACE_HOLDER_PREFIX + index + BASE64_IMG_PLACE_HOLDER_SUFFIX;
	}


	protected String getRequestParameter(String strParameterName)
	{
		String strParameterValue = "";
		
		if(StringUtil.notEmpty(strParameterName))
		{
			if(_multipartRequest != null)
			{
				strParameterValue = RequestUtil.getStringParameter(
					_multipartRequest, strParameterName, null);
			}
			else
			{
				if(_request != null)
				{
					strParameterValue = _request.getParameter(strParameterName);
				}
			}
		}
		
		return strParameterValue;
	}


	/**
	 * This method returns the text in a way that can be edited by legacy editors.
	 * I.e. WYSIWYG format, but with the @X@ notation.  
	 * Ticks are encoded.
	 * 
	 * @return String		The text suitable for editing without the WYSIWYG editor to interpret it.
	 */
	public String getLegacyEditableText()
	{
		return getLegacyEditableText(true);
	}


	/**
	 * This method returns the text in a way that can be edited by legacy editors.
	 * I.e. WYSIWYG format, but with the @X@ notation.  
	 * Certain formatting characters may be removed or replaced with HTML entries to allow is to be displayed as an input value.
	 * 
	 * @param ticksMustBeEncoded Optional indicator for whether or not ticks must be encoded.
	 * 							If true, any tick will be encoded.  These are used for input "value" properties.
	 * 							If false, the regular tick character is not replaced.
	 * @return String		The text suitable for editing without the WYSIWYG editor to interpret it
	 */
	public String getLegacyEditableText(boolean ticksMustBeEncoded)
	{
		String text = getLegacyEditableTextInternal(ticksMustBeEncoded);		
		return putBackBase64Images(text);
	}
	
	
	private String getLegacyEditableTextInternal(boolean ticksMustBeEncoded)
	{
		if (_atXAtEscapedText == null)
		{
			String text = "";
			if (_fText != null)
			{
				text = _fText.getText();
				if (StringUtil.notEmpty(text))
				{
					text = ResourceUtil.insertParentIdToken(text, getParentId());
					if(StringUtil.notEmpty(_urlStub))
					{
						text = StringUtil.replace(text, WEB_LOC_TOKEN, _urlStub);
					}
					// Add in the CS location for Private Documents since we don't use a stub.
					if(_sourceLocation != null && _sourceLocation.getUsesPrivateDocumentsForEmbeddedFiles()
							&& text.contains(WEB_CS_LOC_TOKEN))
					{
						String csLoc = UrlUtil.calculateFullUrl(_request, "/bbcswebdav" + _sourceLocation.getCSLocationForEmbeddedLocalFiles() + "/");
						text = StringUtil.replace(text, WEB_CS_LOC_TOKEN, csLoc);
					}
					if(StringUtil.notEmpty(_ppg) && text.contains(PPG_TOKEN))
					{
						Matcher ppgTokenMatcher = PPG_TOKEN_PATTERN.matcher(text);
						text = ppgTokenMatcher.replaceAll(_ppg);
					}
					
					if(text.indexOf(0) != -1)
					{
						text = StringUtil.replace(text, "\u0000", "");
					}
					
					if(StringUtil.notEmpty(_requestUrlStub))
					{
						text = StringUtil.replace(text, REQUEST_URL_STUB_TOKEN, _requestUrlStub);
					}
				}
				if (StringUtil.isEmpty(text))
				{
					text = "";
				}
			}
			_atXAtEscapedText = text;
		}
		return ticksMustBeEncoded ? StringUtil.replace(_atXAtEscapedText, "'", "&#039;") : _atXAtEscapedText;
	}


	/**
	 * This method returns the text in a fully initialized manner, suitable for editing by a WYSIWYG editor
	 * 
	 * @return String		fully WYSIWYG initialized text
	 */
	public String getWysiwygEditableText()
	{
		if (_wysEditableText == null)
		{
			String text = getLegacyEditableText();
			if(StringUtil.notEmpty(text))
			{
				text = TextFormat.format(new FormattedText(text, _fText.getType()), false);
			}
			_wysEditableText = text;
		}
		return _wysEditableText;
	}


	/**
	 * This method returns the text in a fully initialized FormatedText object, suitable for editing by a WYSIWYG editor
	 * 
	 * @return FormattedText		fully WYSIWYG initialized text
	 */
	public FormattedText getWysiwygEditableFormattedText()
	{
		if (_wysEditableFmtText == null)
		{
			_wysEditableFmtText =  new FormattedText(getWysiwygEditableText(), _fText.getType());
		}
		return _wysEditableFmtText;
	}
	
	/**
	 * This method returns the display text in a fully initialized FormatedText object, suitable for rendering in a jsp
	 * 
	 * <p><b>Never return null here !!!  </b>
	 * 
	 * @return FormattedText		fully WYSIWYG initialized text
	 */
	public FormattedText getDisplayFormattedText()
	{
		if (_displayFmtText == null && _fText != null) 
		{
			MarkupValidation markupValidate = new MarkupValidation(getDisplayText());
			_displayFmtText= new FormattedText(markupValidate.getFixedString(), _fText.getType());
		}

		return (_displayFmtText == null) ? new FormattedText(null, FormattedText.Type.PLAIN_TEXT) : _displayFmtText;
	}

	
	/**
	 * This method returns the display text in a fully initialized FormatedText object, suitable for rendering in a jsp
	 * 
	 * param checkValidation to run HTML markup validation and record whether errors were found
	 * 
	 * <p><b>Never return null here !!!  </b>
	 * 
	 * @return FormattedText		fully WYSIWYG initialized text
	 */
	@Deprecated
	public FormattedText getDisplayFormattedText(boolean checkValidation)
	{
		if (_displayFmtText == null && _fText != null) 
		{
			_displayFmtText= new FormattedText(getDisplayText(), _fText.getType());
		}
		
		if(_displayFmtText != null && StringUtil.notEmpty(_displayFmtText.getText()) && checkValidation)
		{
			MarkupValidation markupValidate = new MarkupValidation(_displayFmtText.getText());
			_hasErrors = markupValidate.hasError();
		}

		return (_displayFmtText == null) ? new FormattedText(null, FormattedText.Type.PLAIN_TEXT) : _displayFmtText;
	}

	
	private String getDisplayText(boolean wrapHtml, String labelForId, String extraVtbeClasses)
	{
		return getDisplayText(wrapHtml, labelForId, null, extraVtbeClasses, new String[0]);
	}
	
	private String getDisplayText(boolean wrapHtml, String labelForId, String labelId, String extraVtbeClasses,
			String... flags)
	{
		if (_displayText == null) 
		{
			String text = getLegacyEditableTextInternal(false);
			if (StringUtil.notEmpty(text))
			{
				// Check for a breakpoint in the text; the text after it is appended without formatting.
				// The breakpoint is stored as an html comment (hence the "<!" text).
				boolean textFormatted = false;
				try
				{
					if(text.lastIndexOf("<!") > -1)
					{
						int textNoFormatIndex = text.lastIndexOf("<!--BB ASSIGNMENT INTERNALS: SKIP REST-->");
						if(textNoFormatIndex != -1)
						{
							String textFormat = text.substring(0, textNoFormatIndex);
							String textNoFormat = text.substring(textNoFormatIndex);
							
							text = TextFormat.format(new FormattedText(textFormat, _fText.getType()));
							text += textNoFormat;
							
							textFormatted = true;
						}
					}
				}
				catch (Exception e) {}
				
				if (!textFormatted)
				{
					text = TextFormat.format(new FormattedText(text, _fText.getType()));
				}

				if(StringUtil.notEmpty(labelForId))
				{
					StringBuilder labelStr = new StringBuilder();
					labelStr.append("<label for=\"" + labelForId);
					if(StringUtil.notEmpty(labelId))
					{
						labelStr.append("\" id=\"" + labelId);
					}
					labelStr.append("\">" + text + "</label>");
					text = labelStr.toString();
				}
				
				if (_fText.getType() != FormattedText.Type.PLAIN_TEXT  && wrapHtml)
				{
					text = wrapText(text, extraVtbeClasses);
				}
			}
			
			text = putBackBase64Images(text);
			
			// handle possible symbols
			SymbolParser symbolParser = new SymbolParser(text);
			_displayText = symbolParser.handleSymbols();
			
			_displayText = processEmbeddedDataForDisplay(_displayText, flags);
		}
		return _displayText;
	}


	private String processEmbeddedDataForDisplay(String displayText, String... flags)
	{
		if(StringUtil.isEmpty(displayText))
		{
			return displayText;
		}
		
		WysiwygTextDocHolder docHolder = new WysiwygTextDocHolder(displayText);
		
		Context context = ContextManagerFactory.getInstance().getContext();
		
		Id courseId = context.hasCourseContext() ? context.getCourseId() : null;
		
		Collection<WysiwygDataProcessor> wysiwygEmbeddedDataProcessors = WysiwygDataProcessor.Factory.getInstances();
		
		for(WysiwygDataProcessor wysiwygEmbeddedDataProcessor : wysiwygEmbeddedDataProcessors)
		{
			try
			{
				wysiwygEmbeddedDataProcessor.processForDisplay(courseId, docHolder, flags);
			}
			catch(Throwable t)
			{
				ExceptionUtil.checkForThreadDeath(t);
				
				LogServiceFactory.getInstance().logWarning(
					"Error occurred in calling processForDisplay() for " 
				     + wysiwygEmbeddedDataProcessor.getClass().getCanonicalName(), t);
			}
		}
		
		return docHolder.getHtml();
	}


	/**
	 * This method returns the display text in a fully initialized String, suitable for rendering in jsp
	 *
	 * @param wrapHtml		if true, wraps the text if appropriate (rich-text only)
	 * @return String		fully WYSIWYG initialized text
	 */
	public String getDisplayText(boolean wrapHtml)
	{
		return getDisplayText(wrapHtml, null, null);
	}
	
	
	/**
	* This method returns the display text in a fully initialized String, suitable for rendering in jsp
	*
	* @return String		fully WYSIWYG initialized text
	*/
	public String getDisplayText()
	{
		return getDisplayText(true, null, null);
	}
	
	
	/**
	 * This method returns the display text in a fully initialized String with the
	 * label for the "for" attribute being the given id.
	 *
	 * @param labelForId		The id for the label's "for" attribute.
	 * @param extraVtbeClasses	Additional CSS classes to add to the resultant markup
	 * @return String		fully WYSIWYG initialized text
	 */
	public String getDisplayText(String labelForId, String extraVtbeClasses)
	{
		return getDisplayText(labelForId, null, extraVtbeClasses, new String[0]);
	}

	/**
	 * This method returns the display text in a fully initialized String with the
	 * label for the "for" attribute being the given id.
	 *
	 * @param labelForId		The id for the label's "for" attribute.
	 * @param labelId			The id for the label.
	 * @param extraVtbeClasses	Additional CSS classes to add to the resultant markup
	 * @return String		fully WYSIWYG initialized text
	 */
	public String getDisplayText(String labelForId, String labelId, String extraVtbeClasses, String... flags)
	{
		return getDisplayText(true, labelForId, labelId, extraVtbeClasses, flags);
	}
	

	public String getDisplayTextNoHtmlWrap()
	{
		return getDisplayText(false, null, null);
	}
	
	
	/**
	 * This method returns a shorten part of the WYSIWYG formatted text string in String
	 * 
	 * @param labelForId		The id for the label's "for" attribute.
	 * @param extraVtbeClasses	Additional CSS classes to add to the resultant markup
	 * @param includeEllipsis	Whether an ellipsis is appended to truncated text
	 * @param maxLength			The number of characters at which the text will be cut
	 * @return String		fully WYSIWYG initialized text
	 */
	public String getTruncatedDisplayText(String labelForId, String extraVtbeClasses, boolean includeEllipsis, 
			int maxLength) 
	{
		String text = getDisplayText(false, labelForId, extraVtbeClasses);

		if (_fText.getType() == FormattedText.Type.PLAIN_TEXT)
		{
			return StringUtil.truncate(text, maxLength, includeEllipsis);
		} 
		else 
		{
			// We're html or text with breaks; the wrapper counts towards maxLength.
			String wrap = wrapText("", extraVtbeClasses);
			maxLength -= wrap.length();

			if (text.length() <= maxLength) {
				return wrapText(text, extraVtbeClasses);
			}

			// +3 incorporates the ellipsis
			text = StringUtil.truncate(text, 
					maxLength - (includeEllipsis ? 3 : 0), false);

			if(text.lastIndexOf("<")>text.lastIndexOf(">"))
			{
				// cut off text at first unclosed tag
				text = text.substring(0, text.lastIndexOf("<"));
			}

			if (includeEllipsis) 
			{ 
				text = BundleUtil.getFormattedMessage("common", "common.ellipsis", 
						new Object[] { text });
			}
		}

		return wrapText(text, extraVtbeClasses);
	}


	/**
	 * Wrap non text strings with vtbe-generated div to enforce CSS as needed.
	 */
	private static String wrapText(String text, String extraVtbeClasses)
	{
			
		/**
		 * Replace each self closing <div> with an open and closed <div> tag.
		 */
		Matcher emptyDivMatchers = getSelfClosingMatcher(text, SELF_CLOSING_DIV_PATTERN);
        while (emptyDivMatchers.find()) { 
        	text = StringUtil.replace(text,
                    emptyDivMatchers.group(),
    				emptyDivMatchers.group().substring(0, emptyDivMatchers.group().length() - 2) + 
    					REPLACEMENT_SELF_CLOSE_DIV_TAG);
        }
        
		/**
		 * Replace each self closing <iframe> with an open and closed <iframe> tag.
		 */
		Matcher emptyIframeMatchers = getSelfClosingMatcher(text, SELF_CLOSING_IFRAME_PATTERN);
        while (emptyIframeMatchers.find()) { 
        	text = StringUtil.replace(text,
                    emptyIframeMatchers.group(),
    				emptyIframeMatchers.group().substring(0, emptyIframeMatchers.group().length() - 2) + 
    					REPLACEMENT_SELF_CLOSE_IFRAME_TAG);
        }
		
		StringBuilder result = new StringBuilder(
					ContentRendererUtil.wrapWithVtbeGeneratedDiv(text, extraVtbeClasses));
		
		return result.toString();
	}
	
	/**
	 * Match self-closing tags.
	 */
	private static Matcher getSelfClosingMatcher(String wysiwygDisplayTextHTML, Pattern pattern) {
	    if (StringUtil.isEmpty(wysiwygDisplayTextHTML)) {
            return pattern.matcher("");
        }

        return pattern.matcher(wysiwygDisplayTextHTML);
	}
	
	/**
	 * This method returns a fully encoded version of the WYSIWYG string.
	 * 
	 * @return FormattedText		fully WYSIWYG initialized text
	 */
	@Override
	public FormattedText getEncodedFormattedText()
	{
		return getEncodedFormattedText(true, false);
	}

	public FormattedText getEncodedFormattedText(boolean filterXSS)
	{
		return getEncodedFormattedText(filterXSS, false);
	}
	
	public FormattedText getEncodedFormattedText(boolean filterXSS, boolean filterAllUsers)
	{
		return getEncodedFormattedText(filterXSS, filterAllUsers, false);
	}
	
	public FormattedText getEncodedFormattedText(boolean filterXSS, boolean filterAllUsers,
			boolean prohibitHtmlValidate)
	{
		return getEncodedFormattedText(filterXSS, filterAllUsers, prohibitHtmlValidate, true);
	}
	
	public FormattedText getEncodedFormattedText(boolean filterXSS, boolean filterAllUsers, 
			boolean prohibitHtmlValidate, boolean replaceUrlStub)
	{
		
		if (_encodedFmtText == null)
		{
			_encodedFmtText = new FormattedText("", FormattedText.Type.HTML);
			if (_fText != null)
			{				
				String text = _fText.getText();
				if (StringUtil.notEmpty(text))
				{
					//still put the urlStub in for images etc that are in the box edit but not uploaded this time
					if(StringUtil.notEmpty(_urlStub))
					{
						text = StringUtil.replace(text, _urlStub, WEB_LOC_TOKEN);
						
						// Replace the CS Location for private documents
						if(_sourceLocation.getUsesPrivateDocumentsForEmbeddedFiles())
						{
							String csLoc = UrlUtil.calculateFullUrl("/bbcswebdav" 
								+ _sourceLocation.getCSLocationForEmbeddedLocalFiles() + "/");
							text = StringUtil.replace(text, csLoc, WEB_CS_LOC_TOKEN);
						}
					}

					text = ResourceUtil.removeParentIdToken(text);					
					
					if(StringUtil.notEmpty(_ppg))
					{
						text = StringUtil.replace(text, _ppg, PPG_TOKEN);
					}
					
					if(StringUtil.notEmpty(_requestUrlStub) && replaceUrlStub)
					{
						text = StringUtil.replace(text, _requestUrlStub, REQUEST_URL_STUB_TOKEN);
					}
					
					// also replace the request URL stub that includes the port
					if(StringUtil.notEmpty(_requestUrlStubWithPort))
					{
						text = StringUtil.replace(text, _requestUrlStubWithPort, REQUEST_URL_STUB_TOKEN);
					}

					Matcher paragraphMatcher = PATTERN_PARAGRAPH_TAG.matcher(text);
					text = paragraphMatcher.replaceAll("<br />");

					if (_fText.getType().equals(FormattedText.Type.HTML) ||
							_fText.getType().equals(FormattedText.Type.SMART_TEXT)){	
						try {
							TinyMceService tinyMceService = TinyMceServiceFactory.getInstance();
							boolean isAutoValidateHtmlOn = tinyMceService.isAutoValidateHtmlOn();
							if(!prohibitHtmlValidate && isAutoValidateHtmlOn){
								BbMLMetadata bbMLMetadata = BbMLUtil.getBbMLMetadata(text);
								MarkupValidation markupValidate = new MarkupValidation(text);
								text = markupValidate.getFixedString().trim();
								if(null != bbMLMetadata){
									StringBuilder textWithMetaData = BbMLUtil.addBbMLMetadataIfMissing(text, bbMLMetadata);
									text = textWithMetaData.toString();
								}
							}
						}catch(Exception e){
							// consume the exception silently
						}
					}
					
					if (filterXSS)
					{
						text = XSSUtil.filterHtml(text, filterAllUsers);
					}
					
					text = putBackBase64Images(text);

					_encodedFmtText = new FormattedText(text, _fText.getType());
				}
			}
		}
		
		return _encodedFmtText;
	}


	public static Matcher getEmbeddedFilesMatcher(String wysiwygDisplayTextHTML)
	{
		
		if(wysiwygDisplayTextHTML == null)
		{
			return PATTERN_EMBEDDED_FILES.matcher("");
		}
			
		return PATTERN_EMBEDDED_FILES.matcher(wysiwygDisplayTextHTML);
	}
	
	
	public static String getEmbeddedFilesMatcherToken()
	{
		
		return WEB_LOC_TOKEN;
	}
	
	
	public static Matcher getEmbeddedUrlStubMatcher(String wysiwygDisplayTextHTML)
	{
		
		if(wysiwygDisplayTextHTML == null)
		{
			return PATTERN_EMBEDDED_URL_STUB.matcher("");
		}
			
		return PATTERN_EMBEDDED_URL_STUB.matcher(wysiwygDisplayTextHTML);
	}
	
	
	public static String getEmbeddedUrlStubMatcherToken()
	{
		
		return REQUEST_URL_STUB_TOKEN;
	}
	
	public void removeOrphans()
	{
		if(ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser())
		{
			return;
		}
		
		FormattedText encodedFormattedText = getEncodedFormattedText();
		
		if(encodedFormattedText != null)
		{
			try
			{
				//the ones that are used:
				List<String> linkedFiles = new ArrayList<String>();
				
				String strSource = encodedFormattedText.getText();
				Matcher foundEmbeddedFilesInHTML = WysiwygText.getEmbeddedFilesMatcher(strSource);
					while(foundEmbeddedFilesInHTML.find()){
						String file = _fileDirectory + File.separator + foundEmbeddedFilesInHTML.group(2);
						File aFile = new File(file);
						
						String actualFile = FileUtil.findEncodedFileName(_fileDirectory, UrlUtil.decodeUrl(aFile.getName()));
						if(actualFile == null) {
							actualFile = file;
						} else {
							actualFile = _fileDirectory + File.separator + actualFile;
						}
						
						linkedFiles.add(actualFile);			
					}	
				//so now the linked files is a list of all files actually linked by a file

				boolean noOrphans = true;
				List<String> lUploadedFiles = new ArrayList<String>();
				if(_fileDirectory != null)
				{
					String[] uploadedFiles = FileUtil.getDirectoryListing(_fileDirectory);
					lUploadedFiles = Arrays.asList(uploadedFiles);
					
					noOrphans = linkedFiles.containsAll(lUploadedFiles);
				}
				//if orphans exist, move them to the recycle directory
				if(!noOrphans)
				{
					Iterator<String> itrUploadedFiles = lUploadedFiles.iterator();
					
					
					FileSystemService fss = FileSystemServiceFactory.getInstance();
					File recycleDir = fss.getRecycleDirectory();
					
					
					File rootCourseDir = ((CourseFileManager)fss.getFileManager(Course.DATA_TYPE)).getRootDirectory();

					String strRecycleDir = recycleDir.getPath();
					
					String strRootCourseDir = rootCourseDir.getPath();
					
					while (itrUploadedFiles.hasNext())
					{
						String strUploadedFile = itrUploadedFiles.next();
						String newLoc = StringUtil.replace(strUploadedFile, strRootCourseDir, strRecycleDir);
						if(!(linkedFiles.contains(strUploadedFile)))
						{
							File orphan = new File(strUploadedFile);
							File recycledOrphan = new File(newLoc);
							
							FileUtil.moveFile(orphan, recycledOrphan);
						}
					}
				}
			}catch(Exception e)
			{
				throw new NestedRuntimeException(e);
			}
		}
	}


	public void moveFiles(FileLocation permLocation) throws IOException
	{		
		try 
		{
			FileSystemServiceFactory.getInstance().processEmbeddedFiles(_sourceLocation, permLocation);
		}
		catch (Exception exc) 
		{
			throw new IOException(exc.toString());
		}
		_sourceLocation = permLocation;
	}


	protected void resolveEmbeddedData() throws IOException, FileSystemException
    {
		try 
		{	
			if(_fText == null || _sourceLocation == null)
			{
				return;
			}
			
			SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy = getSaveEmbeddedFilesStrategy();
			
			FormattedText update = processEmbeddedDataForPersist(saveEmbeddedFilesStrategy, 
					_sourceLocation, _fText);
			
			update = ContentLOBProcessor.execute(
					saveEmbeddedFilesStrategy, _sourceLocation, update);
			
			if(!update.equals(_fText))
			{
				_fText = update;
				_encodedFmtText = null;
			}
		} 
		catch (FileSystemException e) 
		{
			throw e;
		}
		catch (Exception exc) 
		{
			throw new IOException(exc.getMessage(), exc);
		}
	}



	private FormattedText processEmbeddedDataForPersist(
			SaveEmbeddedFilesStrategy saveEmbeddedFilesStrategy, Location source,
			FormattedText formattedText)
	{
		Collection<WysiwygDataProcessor> wysiwygEmbeddedDataProcessors = WysiwygDataProcessor.Factory.getInstances();
		if(CollectionUtils.isEmpty(wysiwygEmbeddedDataProcessors))
		{
			return formattedText;
		}
		
		WysiwygTextDocHolder docHolder = new WysiwygTextDocHolder(formattedText);
		
		Id courseId = getCourseId();
		
		for(WysiwygDataProcessor wysiwygEmbeddedDataProcessor : wysiwygEmbeddedDataProcessors)
		{
			try
			{
				wysiwygEmbeddedDataProcessor.processForPersist(
					courseId, _parentId, _parentVTBEFieldName, saveEmbeddedFilesStrategy, source,
					docHolder);
			}
			catch(Throwable t)
			{
				ExceptionUtil.checkForThreadDeath(t);
				
				LogServiceFactory.getInstance().logWarning(
						"Error occurred in calling processorPersist() for " 
					     + wysiwygEmbeddedDataProcessor.getClass().getCanonicalName(), t);
			}
		}
		
		return new FormattedText(docHolder.getHtml(), FormattedText.Type.HTML);
	}


	/**
	 * Pulls data out of the requests and creates the FormattedText which will hold the WYSIWYG text
	 * 
	 * @param textboxName		The name of the <textarea>
	 * @param request			Request containing DOM element information
	 */
	private static FormattedText getFormattedText(String textboxName, HttpServletRequest request)
	{
		String strBodyText = XSSUtil.getUnfilteredParameter(request, textboxName + "text");

		String strBodyType = request.getParameter(textboxName + "type");

		return getFormattedText(strBodyText, strBodyType);
	}

	/**
	 * Pulls data out of the requests and creates the FormattedText which will hold the WYSIWYG text
	 * 
	 * @param textboxName		The name of the <textarea>
	 * @param request			Multipart (in memory) to pull DOM information.
	 */
	public static FormattedText getFormattedText(String textboxName, MultipartRequest request)
	{
		String strBodyText = XSSUtil.filterHtml(XSSUtil.getUnfilteredParameter(request, textboxName + "text"));

		String strBodyType = request.getParameter(textboxName + "type");

		return getFormattedText(strBodyText, strBodyType);
	}


	/**
	 * Creates the FormattedText which will hold the WYSIWYG text
	 * 
	 * @param strBodyText		The actual body text received from the request
	 * @param strBodyType		The type of formatted text
	 */
	public static FormattedText getFormattedText(String strBodyText, String strBodyType)
	{
		FormattedText.Type bodyType = FormattedText.Type.SMART_TEXT;
		if (StringUtil.notEmpty(strBodyType))
		{
			bodyType = TextFormat.getFormatType(strBodyType);
		}

		return new FormattedText(strBodyText, bodyType);
	}

	/**
	 * Sets a flag to disable saving Wysiwyg artifcats for the current request
	 * 
	 * @param request
	 *            HttpServletRequest for the current request
	 */
	public static void disableSaveArtifactForRequest(HttpServletRequest request)
	{
		request.setAttribute(DISABLE_SAVE_ARTIFACT_FOR_REQUEST_FLAG, Boolean.TRUE);
	}

	public boolean hasErrors() {
		return _hasErrors;
	}
}
