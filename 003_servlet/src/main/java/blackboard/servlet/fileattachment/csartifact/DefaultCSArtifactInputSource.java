package blackboard.servlet.fileattachment.csartifact;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Save As Artifact implementation for Blogs, Journals tools<BR>
 * <P>
 * DefaultCSArtifactInputSource is a default implementaion to obtain various save as artifact parameters. This
 * implementation is responsible for obtaining parameters from request, Multipart request.
 *
 * @see blackboard.servlet.fileattachment.csartifact.CSArtifactInputSource
 */
public class DefaultCSArtifactInputSource extends BaseCSArtifactInputSource
{
  private HttpServletRequest _request;
  private MultipartRequest _multipartRequest;

 /**************************************************************************
 * Constructor.
 *
 * @param multipartRequest
 * @param request
 * @param textBoxName
 */
public DefaultCSArtifactInputSource(MultipartRequest multipartRequest, HttpServletRequest request, String textBoxName)
{

  _multipartRequest = multipartRequest;
  _request = request;

  // Parameter names are the text box name followed by a fixed suffix, so several editors on one
  // page keep their values apart.
  _saveAsArtifactFlag = getRequestParameter(textBoxName + "saveAsArtifactCheckBoxValue");

  _showArtifactVTBEFooter = getRequestParameter(textBoxName + "showArtifactVTBEFooter");

  // The remaining parameters are read only when both the checkbox and the footer flag parse as
  // true; otherwise they stay null.
  if (StringUtil.notEmpty(_saveAsArtifactFlag) &&
          ((Boolean.valueOf(_saveAsArtifactFlag))).booleanValue()==true)
  {
    if(StringUtil.notEmpty(_showArtifactVTBEFooter) && ((Boolean.valueOf(_showArtifactVTBEFooter))).booleanValue()==true)
    {
      // VTBE Selection from explore box
      _artifactType = getRequestParameter(textBoxName + "saveAsArtifactType");
      _artifactEntryId = getRequestParameter(textBoxName + "currentFileId");
      _saveAsArtifactPath = getRequestParameter(textBoxName + "saveAsArtifactLocationValue");
      _overWriteArtifactFlag = getRequestParameter(textBoxName + "saveAsArtifactOverwriteValue");
      _saveAsArtifactTitle = getRequestParameter(textBoxName + "saveAsArtifactName");
    }
  }
}


/*************************************************************************************
   Gets the String parameter value from either the multipart request object or the servlet
   request object.

   @param strParameterName - String parameter name

   @return the parameter value - String
 */
protected String getRequestParameter(String strParameterName)
{
  String strParameterValue = "";

  // An empty parameter name returns the empty string, not null.
  if (StringUtil.notEmpty(strParameterName))
  {
    // A multipart request takes precedence; the plain request is consulted only when no multipart
    // request was given.
    if (_multipartRequest != null)
    {
      strParameterValue = RequestUtil.getStringParameter(_multipartRequest, strParameterName, null);
    }
    else
    {
      if (_request != null)
      {
        // May return null when the parameter is absent.
        strParameterValue = _request.getParameter(strParameterName);
      }
    }
  }

   // Returns the empty string when both requests are null.
   return strParameterValue;
}

}
