package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used when working with uploaded content
 */
public class GradebookPrivateDocumentStoreUtil
{
  /**
   * Matches only staged paths, where a second id segment follows the attempt id. Only the attempt
   * and group attempt folders qualify, so grade detail and history paths never match. Group 2 is
   * the attempt id and group 3 the staged id, as read by matchForStagingId.
   */
  private static final Pattern STAGED_ATTEMPT_ID_MATCHER
        = Pattern.compile("/gradebook/notesAndFeedback/(attempt|groupattempt|attemptNotes|groupattemptNotes)/(_\\d+_\\d+)/(_\\d+_\\d+)/[\\w\\.]*");
  private static final String PRIVATEDOC = "privatedoc";
  private static final String GRADEBOOK = "gradebook";

  public static final String ATTEMPT = "attempt";
  public static final String GROUPATTEMPT = "groupattempt";
  public static final String GRADE_DETAIL = "gradeDetail";
  public static final String GRADE_HISTORY = "gradeHistory";
  public static final String ATTEMPT_NOTES = "attemptNotes";
  public static final String GROUPATTEMPT_NOTES = "groupattemptNotes";
  public static final String GRADE_DETAIL_NOTES = "gradeDetailNotes";
  public static final String GRADE_HISTORY_NOTES = "gradeHistoryNotes";
  public static final String NOTES_AND_FEEDBACK = "notesAndFeedback";

  public static final String GRADEBOOK_PRIVATE_DOC_FOLDER_PATH = "/gradebook/notesAndFeedback/";

  public static final int GRADE_COMMENTS_TYPE_GROUP = 1;
  public static final int GRADE_COMMENTS_ID_GROUP = 2;
  public static final int GRADE_COMMENTS_TIME_GROUP = 3;

  /**
   * Alternation order does not limit the match, because the fixed slash after the group forces the
   * full folder name. For example "attemptNotes/" is never read as "attempt".
   */
  private static final String TYPE_GROUP = "(attempt|attemptNotes|gradeDetail|gradeDetailNotes|gradeHistory|gradeHistoryNotes|groupattempt|groupattemptNotes)";
  /**
   * Group 2 is lazy and stops at the first slash after the type. Group 3 takes the rest of the
   * path, which may hold more slashes. The GRADE_COMMENTS_*_GROUP constants name these group
   * numbers.
   */
  public static final Pattern GRADE_COMMENTS_URL_PATTERN
		  = Pattern.compile("/gradebook/notesAndFeedback/"+TYPE_GROUP+"/(.+?)/(.+)");

  /**
   * Returns true if this course contains uploaded content's in the embedded CS
   */
  public static boolean hasEmbeddedGradingNotesAndFeedbackFiles(Course course) throws PersistenceException
  {
    return getPrivateDocManager().resourceExists(course, GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
  }


  /**
   * Returns the path from "gradebook/" onward, without the leading slash. Returns an empty string
   * when the input is empty or does not contain the folder path. For example
   * "/x/gradebook/notesAndFeedback/attempt/_1_1/a.txt" gives
   * "gradebook/notesAndFeedback/attempt/_1_1/a.txt".
   */
  public static String extractGradebookNotesAndFeedbackRelativePath(String fullPath)
  {
    String relativePath = "";
    if (StringUtil.isEmpty(fullPath))
    {
      return relativePath;
    }
    int position = fullPath.indexOf(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if (position > -1)
    {
      //exclude leading '/'
      relativePath = fullPath.substring(position+1, fullPath.length());
    }
    return relativePath;
  }

  /**
   * Returns a list of files corresponding to all the the course's embedded grading notes and feedback
   * files in the CS. This will exclude directories and it will also return the fully qualified file
   * names including the full directory paths.
   * 
   * @param course 
   *          Course for which to get all feedback  
   * @return A list of embedded attempt data forCS upload manager. Never null, but may be empty. 
   */
  public static List<String> getAllEmbeddedGradingNotesAndFeedbackFiles(Course course)
  {
    List<String> filesList = new ArrayList<String>();
    try
    {
      // The folder path is relative and has no leading slash, unlike
      // GRADEBOOK_PRIVATE_DOC_FOLDER_PATH.
      ResourceFolder folder = getPrivateDocManager().loadFolder(course, GRADEBOOK + "/" + NOTES_AND_FEEDBACK);
      List<String> resources = folder.getDirectoryListing(true);
      for (String resource : resources)
      {
        // Directories are told apart from files only by the lack of an extension, so a file with
        // no extension is left out.
        if (isFile(resource))
        {
          filesList.add(resource);        
        }
      }
      return filesList;
    }
    catch (Exception e)
    {
      // Every failure, a missing folder included, comes out unchecked rather than as an empty
      // list.
      throw new RuntimeException(e);
    }
  }

  /**
   * A path counts as a file only when FileUtil finds a non-empty extension.
   */
  private static boolean isFile(String path)
  {
    return StringUtil.notEmpty(FileUtil.getFileExtension(path));
  }

  public static String getAttemptFilePath(Id attemptId, Id stagedAttemptId, boolean notesFlag)
  {
    return buildAttemptFilePath(attemptId, stagedAttemptId, notesFlag);
  }

  public static String getAttemptFilePath(Id attemptId, boolean notesFlag)
  {
    return getAttemptFilePath(attemptId, null, notesFlag);
  }

  public static String getGroupAttemptFilePath(Id groupAttemptId, Id stagedAttemptId, boolean notesFlag)
  {
    return buildGroupAttemptFilePath(groupAttemptId, stagedAttemptId, notesFlag);
  }

  public static String getGroupAttemptFilePath(Id groupAttemptId, boolean notesFlag)
  {
    return getGroupAttemptFilePath(groupAttemptId, null, notesFlag);
  }

  @Deprecated
  public static String getAttemptFilePath(AttemptDetail attempt, boolean notesFlag)
  {
    return getAttemptFilePath(attempt, null, notesFlag);
  }

  /**
   * Returns the destination repository path for the indicated attempt.
   * 
   * @param attempt      Attempt to be stored
   * 
   * @return String  Repository path where the given attempt will be stored
   */
  public static String getAttemptFilePath(AttemptDetail attempt, Id stagedAttemptId, boolean notesFlag)
  {
    // An attempt in a group uses the shared group folder unless its feedback was overridden per
    // student. In that case it falls through to its own attempt folder, and stagedAttemptId is
    // used only on that path.
    if(attempt.isGroupAttempt() && !BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus()))
    {
      return getGroupAttemptFilePath(attempt.getGroupAttemptId(), attempt.getGroupAttemptStagedId(), notesFlag);
    }
    else
    {
      return getAttemptFilePath(attempt.getId(), stagedAttemptId, notesFlag);
    }
  }


  /**
   * Returns the destination repository path for the indicated overriden grade.
   * 
   * @param gradeId      Grade whose override files are stored
   * 
   * @return String  Repository path where the files of the given grade will be stored
   */
  public static String getOverrideGradeFilePath(Id gradeId, boolean notesFlag)
  {
    return buildOverridenGradeFilePath(gradeId, notesFlag);
  }

  /**
   * Returns the destination repository path for the indicated grade history.
   * 
   * @param gradeId      Grade whose history files are stored
   * @param historyTime  Time of the history entry
   * 
   * @return String  Repository path where the history files of the given grade will be stored
   */
  public static String getGradeHistoryFilePath(Id gradeId, long historyTime, boolean notesFlag)
  {
    return buildGradeHistoryFilePath(gradeId, historyTime, notesFlag);
  }

  /**
   * Layout is
   * /gradebook/notesAndFeedback/{gradeHistory|gradeHistoryNotes}/{gradeId}/{historyTime}.
   * historyTime is written as a plain number, which extractHistoryTime reads back from the leading
   * segment.
   */
  private static String buildGradeHistoryFilePath(Id gradeId, long historyTime, boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if(notesFlag)
    {
      folderPath.append(GRADE_HISTORY_NOTES);
    }
    else
    {
      folderPath.append(GRADE_HISTORY);
    }
    folderPath.append("/");
    folderPath.append(gradeId.toExternalString());
    folderPath.append("/");
    folderPath.append(historyTime);
    return folderPath.toString();
  }

  private static String buildAttemptFilePath(Id attemptId, Id stagedAttemptId, boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if(notesFlag)
    {
      folderPath.append(ATTEMPT_NOTES);
    }
    else
    {
      folderPath.append(ATTEMPT);
    }
    folderPath.append("/");
    folderPath.append(attemptId.toExternalString());
        
    // An invalid or null staged id leaves out the staged segment, giving the unstaged attempt
    // folder.
    if(Id.isValid(stagedAttemptId))
    {
      folderPath.append("/");
      folderPath.append(stagedAttemptId.toExternalString());
    }
    return folderPath.toString();
  }

  private static String buildGroupAttemptFilePath(Id groupAttemptId, Id stagedAttemptId, boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if(notesFlag)
    {
      folderPath.append(GROUPATTEMPT_NOTES);
    }
    else
    {
      folderPath.append(GROUPATTEMPT);
    }
    folderPath.append("/");
    folderPath.append(groupAttemptId.toExternalString());
    if(Id.isValid(stagedAttemptId))
    {
      folderPath.append("/");
      folderPath.append(stagedAttemptId.toExternalString());
    }
    return folderPath.toString();
  }


  private static String buildOverridenGradeFilePath(Id gradeId, boolean notesFlag)
  {
    StringBuilder folderPath = new StringBuilder(GRADEBOOK_PRIVATE_DOC_FOLDER_PATH);
    if(notesFlag)
    {
      folderPath.append(GRADE_DETAIL_NOTES);
    }
    else
    {
      folderPath.append(GRADE_DETAIL);
    }
    folderPath.append("/");
    folderPath.append(gradeId.toExternalString());

    return folderPath.toString();
  }

  /**
   * Returns the embedded CS files for the specified course, prepped for a restore.
   * 
   * @param csRestoreTempPath    Repository path where the content system files for a course are located prior to restore
   * @return List with the files to be restored
   */
  public static List<String> getRestoreTempFolderPath(String csRestoreTempPath)
  {
    File tempFolder = new File(csRestoreTempPath + File.separator + PRIVATEDOC + File.separator + GRADEBOOK);
    String[] files = FileUtil.getDeepDirectoryListing(tempFolder);
    return Arrays.asList(files);
  }

  /**
   * Returns the path to the embedded CS files for the specified course, prepped for an export.
   * 
   * @param csExportTempPath     Temp path where embedded CS files for a course will be copied prior to export
   * @return                     String with the path where embedded CS files for each course and its content items will be copied for export.
   */
  public static String getExportTempFolderPath(String csExportTempPath)
  {
    return csExportTempPath + File.separator + PRIVATEDOC;
  }

  /**
   * Copies the files of a folder to the grading notes and feedback history folder.
   * <br>
   * If it is determined that no date is provided, a copy attempt will not be made and the method will
   * return false.
   * 
   * @param dateLogged        Timestamp of when the history operation is occurring (grade change)
   * @param srcDir            Path where currently the files exist, pre-copy
   * @param gradeId            gradeId for which to create a history
   * @param notesFlag         True if the history is being prepared for notes, false if it is prepared for attempts
   * @returns                 True if there was a successful copy to history, or false otherwise. In addition, a return of false
   *                              may indicate that no history is required.
   */
  public static boolean copyToHistory(long dateLogged, String srcDir, Id gradeId, boolean notesFlag)
  {
    // Zero is taken to mean no logged date, so nothing is copied.
    if (dateLogged == 0L)
    {
      return false;
    }

    // Milliseconds become seconds for the folder name. For example 1500000123456 becomes
    // 1500000123. Two copies within the same second share one target, and Replace handling
    // overwrites matching names.
    dateLogged /= 1000;  //We want second precision on our history times

    //Load course from context
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    //Build target destination:
    String tgtDir = getGradeHistoryFilePath(gradeId, dateLogged, notesFlag);

    //Attempt to copy resources to that location:
    return copy(course, srcDir, tgtDir);
  }

  @Deprecated
  public static void copyGroupAttemptFilesToAttempt(Id groupAttemptId, Id attemptId)
  {
    copyGroupAttemptFilesToAttempt(groupAttemptId, null, attemptId, null);
  }

  /**
   * Copies the files and notes files from the specified Group Attempt to the Attempt.
   * 
   * @param groupAttemptId
   *          The Group Attempt ID    
   * @param groupStagedAttemptId
   *          The staged Group Attempt ID; looked up for the current grader if null and a valid stagedAttemptId is given
   * @param attemptId
   *          The Attempt ID
   * @param stagedAttemptId
   *          The staged Attempt ID
   */
  public static void copyGroupAttemptFilesToAttempt(Id groupAttemptId, Id groupStagedAttemptId,
                                                          Id attemptId, Id stagedAttemptId)
  {
    // Only when a staged target is given and no group staged id was passed is the current grader's
    // group staging record looked up. If none is found, the id stays null and the unstaged group
    // folder is used as the source.
    if(Id.isValid(stagedAttemptId) && groupStagedAttemptId == null)
    {
      Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
      GroupAttemptStagedGrading groupStagedAttempt = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(groupAttemptId, userId);

      if(groupStagedAttempt != null)
      {
        groupStagedAttemptId = groupStagedAttempt.getId();
      }
    }
    // Attempt files and notes files live in separate folders, so each needs its own copy.
    copyGroupAttemptFilesToAttempt(groupAttemptId, groupStagedAttemptId, attemptId, stagedAttemptId, false);
    copyGroupAttemptFilesToAttempt(groupAttemptId, groupStagedAttemptId, attemptId, stagedAttemptId, true);
  }

  private static boolean copyGroupAttemptFilesToAttempt(Id groupAttemptId, Id groupStagedAttemptId,
                                                        Id attemptId, Id stagedAttemptId, boolean notesFlag)
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    String srcDir = getGroupAttemptFilePath(groupAttemptId, groupStagedAttemptId, notesFlag);
    String tgtDir = getAttemptFilePath(attemptId, stagedAttemptId, notesFlag);
    return copy(course, srcDir, tgtDir);
  }

  /**
   * Performs a copy of a certain source directory to a target directory, both relative to the filestore.  This will target
   * a particular course, so no sources outside of that course should be targetted.
   * 
   * @param course Course linked to the files being copied
   * @param srcDir Source directory to be copied
   * @param tgtDir Target directory to be copied
   * @return       True if copy was a success, false if not
   */
  private static boolean copy(Course course, String srcDir, String tgtDir)
  {
    try
    {
      PrivateDocumentManager docMan = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

      ResourceFolder srcFolder = getPrivateFolder(course, srcDir, false);
      if (srcFolder != null)
      {
        List<String> contents = srcFolder.getDirectoryListing();
        // The target folder is created only when there is something to copy. An empty or missing
        // source still returns true.
        if (contents != null && !contents.isEmpty())
        {
          //Create location of target folder (if it doesn't yet exist)
          ResourceFolder tgtFolder = getPrivateFolder(course, tgtDir, true);
          String tgtFolderPath = tgtFolder.getLocation();
          for (String fullEntry : contents)
          {
            // Entries are copied one by one into the target, and existing files of the same name
            // are replaced.
            docMan.copyResources(fullEntry, tgtFolderPath, IDocumentManager.DuplicateFileHandling.Replace);
          }
        }
      }

      //Success, at least in the sense of no errors occurring
      return true;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Error copying embedded files to history", e);
      return false;
    }
  }

  /**
   * Reads the history time from the leading segment of a history sub path.
   * 
   * @param subPath        Path which may be extended by a history file
   * @return               History time of this history path. Will return null if history cannot be determined
   */
  public static Long extractHistoryTime(String subPath)
  {
    //Find the first slash
    int firstSlash = subPath.indexOf("/");
    if (firstSlash == -1)
    {
      return null;  //No time segment
    }

    //Grab time in text here
    String historyTime = subPath.substring(0, firstSlash);

    try
    {
      return Long.parseLong(historyTime);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  private static PrivateDocumentManager getPrivateDocManager()
  {
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
  }

  public static String createPrivateFolder(Course course, String child)
  {
    try
    {
      ResourceFolder parentFolder = getPrivateFolder(course, child, true);
      return parentFolder.getLocation();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a reference to the private folder associated with the specified course and child path
   * 
   * @param course           Course for which to get a private folder
   * @param child            Location, relative to the course, of the folder to be loaded
   * @param createIfMissing  If cues to create folder should the folder be missing, then set to true. If false and the folder is missing, null will be returned. 
   * @return                 The folder, or null if it is missing and not created
   */
  private static ResourceFolder getPrivateFolder(Course course, String child, boolean createIfMissing)
  {
    try
    {
      // createFolder is used on its own here, so whether an existing folder is kept is left to the
      // manager.
      if (createIfMissing)
      {
        return getPrivateDocManager().createFolder(course, child);
      }
      try
      {
        return getPrivateDocManager().loadFolder(course, child);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static String getDefaultGradingCommentsTitle()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("content_exchange");
    return bundle.getString("gradebookimmodule.persist.csresult.default.grading.comments.title");
  }

  public static StagingMatcherResult matchForStagingId(String filePath)
  {
    StagingMatcherResult result = new StagingMatcherResult();
    Matcher m = STAGED_ATTEMPT_ID_MATCHER.matcher(filePath);
    // find() searches anywhere in the path, so a prefix such as a full filesystem path before the
    // gradebook folder still matches.
    result.setHasStagingId(m.find());

    if (result.hasStagingId())
    {
      result.setAttemptIdStr(m.group(2));
      result.setStagingIdStr(m.group(3));
    }

    return result;
  }

  /**
   * The id strings are set only when hasStagingId is true. Otherwise they stay null.
   */
  public static class StagingMatcherResult
  {
    private boolean _hasStagingId;
    private String _attemptIdStr;
    private String _stagingIdStr;

    public boolean hasStagingId()
    {
      return _hasStagingId;
    }

    public void setHasStagingId(boolean hasStagingId)
    {
      _hasStagingId = hasStagingId;
    }

    public String getAttemptIdStr()
    {
      return _attemptIdStr;
    }

    public void setAttemptIdStr(String attemptIdStr)
    {
      _attemptIdStr = attemptIdStr;
    }

    public String getStagingIdStr()
    {
      return _stagingIdStr;
    }

    public void setStagingIdStr(String stagingIdStr)
    {
      _stagingIdStr = stagingIdStr;
    }
  }
}
