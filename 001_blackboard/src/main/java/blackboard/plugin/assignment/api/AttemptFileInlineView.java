/*
 * Wraps the string map from a document-viewer lookup into a typed view of the viewer URL, download
 * URL, viewer id, annotation-download flag and time estimate. The constructor reads each value
 * once by the AssignmentManager key constants, and only the viewer id can change afterwards.
 */
package blackboard.plugin.assignment.api;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

public class AttemptFileInlineView
{
  private String _viewUrl;
  private String _downloadUrl;
  private String _viewerUuid;
  private boolean _canDownloadWithAnnotations;
  private Long _timeEstimate;

  public AttemptFileInlineView(Map<String, String> internals)
  {
    _viewUrl = internals.get(AssignmentManager.VIEW_URL);
    _viewerUuid = internals.get(AssignmentManager.VIEW_UUID);
    _downloadUrl = internals.get(AssignmentManager.DOWNLOAD_URL);
    // BooleanUtils treats "true", "yes" or "on" in any case as true, and a missing key as false.
    _canDownloadWithAnnotations = BooleanUtils.toBoolean(internals.get(AssignmentManager.CAN_DOWNLOAD_WITH_ANNOTATION));
    String tmp = internals.get(AssignmentManager.TIME_ESTIMATE);
    // A missing or empty estimate stays null, and a bad number such as "12s" is logged and also
    // leaves null, so callers must check for null rather than zero.
    if (StringUtil.notEmpty(tmp))
    {
      try
      {
        _timeEstimate = Long.parseLong(tmp);
      }
      catch (NumberFormatException nfe)
      {
        LogServiceFactory.getInstance().logError("Failed to parse an expected long value in " + tmp, nfe);
        _timeEstimate = null;
      }
    }
    else
      _timeEstimate = null;
  }

  public String getViewUrl()
  {
    return _viewUrl;
  }

  public String getDownloadUrl()
  {
    return _downloadUrl;
  }

  public Long getTimeEstimate()
  {
    return _timeEstimate;
  }

  public String getViewerUuid()
  {
    return _viewerUuid;
  }

  public void setViewerUuid(String id)
  {
    _viewerUuid = id;
  }

  public boolean canDownloadWithAnnotations() { return _canDownloadWithAnnotations; }
}
