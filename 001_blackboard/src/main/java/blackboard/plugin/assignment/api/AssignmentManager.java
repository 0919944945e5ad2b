package blackboard.plugin.assignment.api;

import blackboard.base.IFactory;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.File;

/**
 * Private, evolving API, so the signatures below may change; callers obtain the implementation
 * through Factory rather than through a concrete class.
 */
@PublicAPI(visibility = Visibility.Private, volatility = Volatility.Evolving, rationale = "Still designing/implementing and expect changes during development.")
public interface AssignmentManager
{
  /**
   * Module part of the extension point id.
   */
  public static final String EXTENSION_POINT_MODULE = "blackboard.plugin.assignment";
  /**
   * Full id is blackboard.plugin.assignment.assignmentManager; Factory resolves the
   * implementations registered under it.
   */
  public static final String EXTENSION_POINT = EXTENSION_POINT_MODULE + ".assignmentManager";
  /**
   * This key and those below name entries in the map that AttemptFileInlineView is built from;
   * this one becomes getViewUrl.
   */
  public static final String VIEW_URL = "viewUrl";
  /**
   * Read into the view's viewer uuid, which setViewerUuid may later replace.
   */
  public static final String VIEW_UUID = "viewUuid";
  /**
   * Becomes getDownloadUrl; an absent entry gives null.
   */
  public static final String DOWNLOAD_URL = "downloadUrl";
  /**
   * AttemptFileInlineView reads neither this key nor FILE_NAME or EDIT_MODE.
   */
  public static final String FILE_ID = "file_id";
  public static final String FILE_NAME = "fileName";
  public static final String EDIT_MODE = "editMode";
  /**
   * Parsed as a long; empty or non-numeric text leaves the estimate null.
   */
  public static final String TIME_ESTIMATE = "timeEstimate";
  /**
   * Read with BooleanUtils.toBoolean, so only values such as "true", "yes" or "on", in any case,
   * enable it; an absent entry means false.
   */
  public static final String CAN_DOWNLOAD_WITH_ANNOTATION = "canDownloadWithAnnotation";

  /**
   * Resolved through EXTENSION_POINT; obtain the implementation here instead of instantiating one.
   */
  public static final IFactory<AssignmentManager> Factory = ExtensionIFactory.getTransactionFactory(
          AssignmentManager.class, EXTENSION_POINT, true);

  /**
   * Extracts portfolio entries from an attempt detail to create associated citation attachments on
   * the assignment. Associations are cleared beforehand and any selected portfolio items are
   * traversed to determine their parent entries.
   * @param detail the attempt detail being saved.
   * @param contentId the ID of the portfolio content being associated.
   * @throws Exception in the event of a failure to clean-up existing associations, should a
   * contentId be supplied for association (non-null), if there is a problem reading the target
   * portfolio content from the portfolio service, if there is an problem reading the parent entry
   * for the portfolio content from the portfolio, or if there is a problem re-writing the updated
   * attachments to persistence.
   */
  void handlePortfolioSubmission(AttemptDetail detail, Id contentId) throws Exception;

  /**
   * Create a view that shows the contents of a file. Used to restrict which file extensions can be
   * viewed in order to protect confidentiality.
   * An extension point framework implementation.
   * @param attemptFile the file to be previewed.
   * @param course the course that holds the assignment
   * @return A view providing information about displaying a document viewer type view.
   */
  AttemptFileInlineView processInlineView(AttemptFile attemptFile, Course course)
          throws BbSecurityException;

  /**
   * Create a view that shows the contents of a file. Used to restrict which file extensions can be
   * viewed in order to protect confidentiality.
   * Evaluates source to determine a final destination
   * @param attemptFile the file to be previewed.
   * @param course the course that holds the assignment
   * @param destination Location relevant to where in the application this link is used.
   * @return A view providing information about displaying a document viewer type view.
   */
  AttemptFileInlineView processInlineView(AttemptFile attemptFile, Course course,
                                         ResourceFile destination) throws BbSecurityException;

  /**
   * Create a view that shows the contents of a file. Used to restrict which file extensions can be
   * viewed in order to protect confidentiality.
   * An extension point framework implementation.
   * @param attemptFile the file to be previewed.
   * @param course the course that holds the assignment
   * @return A view providing information about displaying a document viewer type view.
   */
  AttemptFileInlineView processInlineView(GroupAttemptFile attemptFile, Course course)
          throws BbSecurityException;

  /**
   * Create a view that shows the contents of a file. Used to restrict which file extensions can be
   * viewed in order to protect confidentiality.
   * Evaluates source to determine a final destination
   * @param attemptFile the file to be previewed.
   * @param course the course that holds the assignment
   * @param destination Location relevant to where in the application this link is used.
   * @return A view providing information about displaying a document viewer type view.
   */
  AttemptFileInlineView processInlineView(GroupAttemptFile attemptFile, Course course,
                                         ResourceFile destination) throws BbSecurityException;

  /**
   * Create a view that shows the contents of a file. Used to restrict which file extensions can be
   * viewed in order to protect confidentiality.
   * @param attemptFile the file to be previewed.
   * @param course the course that holds the assignment
   * @param viewerUuid A specific viewer implementation to use - overrides the default page layout
   * @return A view providing information about displaying a document viewer type view.
   */
  AttemptFileInlineView processInlineView(AttemptFile attemptFile, Course course, String viewerUuid) throws BbSecurityException;

  /**
   * @return True if document viewer is available to use
   */
  boolean isDocViewerAvailable(AttemptFile.Action canDownload);

  /**
   * Virtual package ready documents and viewer implementations uses this method to determine if a
   * file is usable in associated viewer
   * @param attemptFilePath The attempt file to be verified
   * @param action The action to be performed on the attempt file
   * @return True if can use already viewable document
   */
  boolean isSupportedByDocViewer(File attemptFilePath, AttemptFile.Action action);

  /**
   * Create a view that shows the contents of a file. Used to restrict which file extensions can be
   * viewed in order to protect confidentiality.
   * @param attemptFile the file to be previewed.
   * @param course the course that holds the assignment
   * @param viewerUuid A specific viewer implementation to use - overrides the default page layout
   * @return A view providing information about displaying a document viewer type view.
   */
  AttemptFileInlineView processInlineView(GroupAttemptFile attemptFile, Course course, String viewerUuid) throws BbSecurityException;

  /**
   * @param fileId The fileId to find
   * @param viewerUuid The viewer uuid for the file
   * @param group Whether this file is an AttemptFile or a GroupAttemptFile
   * @return Whether the Attempt File is associated with the viewer uuid
   */
  boolean isFileAssociatedToViewerId(Id fileId, String viewerUuid, boolean group);
}
