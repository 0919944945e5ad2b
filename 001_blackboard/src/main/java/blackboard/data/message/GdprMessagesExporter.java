/*
 * For one user, exports the messages they sent in each of their courses into two CSV files under
 * the given folder. One file gets a row per course with a nonzero count, and the other a row per
 * message with subject, body, sent date and attachment path. Attachments are copied beside the
 * CSVs. Loading and file errors are logged and rethrown as GdprExportException, and both writers
 * are closed in every case.
 */
package blackboard.data.message;

import blackboard.data.course.Course;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageAttachmentPersistence;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.GdprExportException;
import blackboard.platform.GdprExporter;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CsvExporter;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class GdprMessagesExporter implements GdprExporter
{
  final static String OUTPUT_CSV_PREFIX = "messages";

  @Override
  public void execute(User user, File rootFolder) throws GdprExportException
  {
    LogService logger = LogServiceFactory.getInstance();
    File searchFile = new File(rootFolder, OUTPUT_CSV_PREFIX + "_" + "search.csv");
    File exportFile = new File(rootFolder, OUTPUT_CSV_PREFIX + "_" + "export.csv");
    CsvExporter csvExporterForSearch = new CsvExporter(searchFile,
        "UTF-8", ',', '"', '\\', "\n");
    CsvExporter csvExporterForExport = new CsvExporter(exportFile,
        "UTF-8", ',', '"', '\\', "\n");

    try
    {
      List<Course> lst = CourseDbLoader.Default.getInstance().loadByUserId(user.getId());
      FileUtil.createNewFile(searchFile, false);
      FileUtil.createNewFile(exportFile, false);

      // search file headers
      csvExporterForSearch.write("course id", "count of messages");
      // export file headers
      csvExporterForExport.write("message title", "message body", "sent date", "has attachment", "attachment");

      for (Course crs : lst)
      {
        // The cast requires the context manager to return a ContextImpl. The course id is set on
        // it before that course's messages are loaded.
        ContextImpl ctx = (ContextImpl) ContextManagerFactory.getInstance().getContext();
        ctx.setCourseId(crs.getId());
        Collection<Message> messages = collectMessagesSentByUser(user, crs);
        logger.logInfo(String.format("CourseId %s: Messages Count %s", crs.getCourseId(), messages.size()));
        // Courses with no sent messages get no search row, and the export call then writes nothing
        // for them.
        if (messages.size() > 0)
        {
          csvExporterForSearch.write(crs.getCourseId(), String.valueOf(messages.size()));
        }
        writeExportToLocal(crs, messages, rootFolder, csvExporterForExport);
      }
      logger.logInfo("Generated Search file: " + searchFile.getAbsolutePath());
      logger.logInfo("Generated Export file: " + exportFile.getAbsolutePath());
    }
    catch (IOException e)
    {
      logger.logError("Error occurred creating csv files.", e);
      throw new GdprExportException(e);
    }
    catch (MessageLoadingException | PersistenceException e)
    {
      logger.logError("Error occurred extracting messages information.", e);
      throw new GdprExportException(e);
    }
    finally
    {
      // Runs on success and on both caught failures, so partly written files are still closed.
      csvExporterForSearch.close();
      csvExporterForExport.close();
    }
  }

  /**
   * Writes one export row per message. The last column holds the attachment path relative to
   * outputDir, or an empty string alongside N when loadAttachment returned null.
   */
  private void writeExportToLocal(Course crs, Collection<Message> messages, File outputDir,
    CsvExporter csvExporterForExport) throws MessageLoadingException
  {
    for (Message message : messages)
    {
      File attachedFile = loadAttachment(crs, message, outputDir);
      csvExporterForExport.write(message.getSubject(),
          message.getBody().getText(),
          message.getFormattedDateCreatedString(),
          attachedFile != null ? "Y" : "N",
          attachedFile != null ? FileUtil.getRelativePathName(outputDir, attachedFile) : "");
    }
  }

  private Collection<Message> collectMessagesSentByUser(User user, Course crs) throws MessageLoadingException
  {
    // Keyed by message id, so a message found in several folders is kept once, and rows come out
    // in message id order.
    TreeSet<Message> messages = new TreeSet<>(Comparator.comparing(Message::getMessageId));
    MessageBox messageBox = MessageBox.initMessageBox(user, crs);
    // With no message box the course is still processed and reports a count of zero.
    if (messageBox == null)
    {
      return messages;
    }
    for (MessageFolder folder : messageBox.getFoldersList())
    {
      // Keeps only NORMAL messages whose sender equals the exported user.
      folder.getMessageList().stream()
            .filter(message -> user.equals(message.getFrom()) && message.getType().equals(Message.MessageType.NORMAL))
            .forEach(messages::add);
    }
    return messages;
  }

  /**
   * Returns null when there is no attachment or when loading fails before the local path is built.
   * Exceptions are logged rather than thrown, so one bad attachment does not stop the export.
   */
  private File loadAttachment(Course crs, Message message, File outputDir)
  {
    File localFile = null;
    try
    {
      MessageAttachment attachment = message.getAttachment();
      if (attachment == null)
      {
        return null;
      }
      CourseMessageAttachmentPersistence persistence = new PersistenceFactoryBuilder().getFactory(crs.getId()).getAttachmentPersistence();
      String attachmentUrl;
      // Relational persistence resolves the location through the resource file found by course,
      // message external id and file name. Other persistences return the attachment URL directly.
      // Either string becomes a path under outputDir.
      if (persistence instanceof RelationalCourseMessageAttachmentPersistence)
      {
        attachmentUrl = ((RelationalCourseMessageAttachmentPersistence) persistence)
          .loadResourceFile(crs, message.getId().getExternalString(), attachment.getAttachmentFileName())
          .getLocation();
      }
      else
      {
        attachmentUrl = persistence.getAttachmentUrl(attachment);
      }
      localFile = new File(outputDir, attachmentUrl);
      // Copies only when the attachment carries file content and the target is not already
      // present, so a file already exported at that path is not written twice.
      if ((attachment.getAttachedFile() != null) && !localFile.exists())
      {
        FileUtil.copyFile(attachment.getAttachedFile().getFile(), localFile);
      }
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error occurred getting attachment.", e);
    }
    return localFile;
  }
}
