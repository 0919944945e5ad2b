/*
 * Builds a multipart request for the file picker with prefix att, holding three attachments in
 * order: a new local upload, a cloud file in a temporary folder whose path is encrypted, and a
 * kept attachment with id _7_1. FilePickerRequestHelper reads the request, and
 * processFileAttachments is called with a null course and a callback that records which handler
 * ran for each index and what the helper gave it. The recorded list checks both the dispatch by
 * type and that the cloud file is read through the decrypted folder. A last check decrypts the
 * folder path directly.
 */
package blackboard.servlet.fileusage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import blackboard.data.course.Course;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.servlet.fileusage.attachment.ClassicFileAttachmentCallback;
import blackboard.servlet.fileusage.service.impl.FileUsageManagerImpl;
import blackboard.servlet.helper.FilePickerHelper;
import blackboard.servlet.helper.FilePickerRequestHelper;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A classic file picker's submission (a new upload, a cloud file left in an encrypted temporary
 * folder, a kept attachment) reaches the tool's callback through ClassicFileUsageManagerFactory and
 * FileAttachmentProcesssor, with the temporary folder found again from its encrypted location.
 */
class ClassicFileAttachmentsTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void pickerAttachmentsReachCallbackWithDecryptedTempFile( @TempDir File dir ) throws Exception
  {
    File upload = new File( dir, "upload.txt" );
    Files.write( upload.toPath(), "new".getBytes() );
    File cloudFolder = new File( dir, "cloud" );
    cloudFolder.mkdir();
    Files.write( new File( cloudFolder, "report.pdf" ).toPath(), "cloud".getBytes() );
    // The not-equals check makes sure the form carries an encrypted value and not the plain folder
    // path.
    String encryptedFolder = new FileUsageManagerImpl().encryptPath( cloudFolder.getPath() );
    assertNotEquals( cloudFolder.getPath(), encryptedFolder );

    MultipartRequest request = new MultipartRequest( new ServletMocks.Request( "POST", "/save" ).proxy() );
    // One att_attachmentType value per attachment, in order; as the expected calls show, L, CL and
    // AL lead to handleNewLocal, handleNewCloudFile and handleAttachedLocal.
    for ( String type : new String[] { "L", "CL", "AL" } )
    {
      request.addParameter( "att_attachmentType", type );
    }
    request.addParameter( "att_LocalFile0", "upload.txt" );
    // The upload is named as a parameter and also added as a file under the same field name.
    request.addFile( "att_LocalFile0", "upload.txt", upload );
    request.addParameter( "att_CloudFileTempLocation", encryptedFolder );
    // Only the folder is encrypted; the file name inside it is sent in plain text.
    request.addParameter( "att_CloudFileTempLocationFileNames", "report.pdf" );
    // att_fileId holds one value per attachment. The two new files have empty ids and the kept one
    // has _7_1, which handleAttachedLocal reads for index 2.
    for ( String id : new String[] { "", "", "_7_1" } )
    {
      request.addParameter( "att_fileId", id );
    }
    FilePickerHelper picker = new FilePickerRequestHelper( "att", request );

    List<String> calls = new ArrayList<>();
    // Each handler records its index behind a prefix. Any call to the AC or C content-system
    // handlers would add an entry and make the final list unequal.
    ClassicFileAttachmentCallback callback = new ClassicFileAttachmentCallback()
    {
      public void handleAttachedContentSystem( Course c, FilePickerHelper h, int i )
      {
        calls.add( "AC" + i );
      }

      public void handleAttachedLocal( Course c, FilePickerHelper h, int i )
      {
        calls.add( "AL" + i + ":" + h.getAttachmentIdExternalString( i ) + ":" + h.isAttachmentMarkedForRemoval( i ) );
      }

      public void handleNewContentSystem( Course c, FilePickerHelper h, int i )
      {
        calls.add( "C" + i );
      }

      public void handleNewLocal( Course c, FilePickerHelper h, int i )
      {
        calls.add( "L" + i + ":" + h.getNewLocalFileName( i ) + ":" + h.getNewLocalFile( i ).getName() );
      }

      public void handleNewCloudFile( Course c, FilePickerHelper h, int i ) throws Exception
      {
        // Reading the bytes shows that getNewCloudFile resolved the decrypted folder plus
        // report.pdf.
        calls.add( "CL" + i + ":" + new String( Files.readAllBytes( h.getNewCloudFile( i ).toPath() ) ) );
      }
    };
    // Null course: none of the recording handlers reads it.
    ClassicFileUsageManagerFactory.getInstance().processFileAttachments( null, picker, callback );

    // The order and indexes follow the type values: L at 0, CL at 1, AL at 2. AL2 reports the id
    // _7_1 and is not marked for removal.
    assertEquals( List.of( "L0:upload.txt:upload.txt", "CL1:cloud", "AL2:_7_1:false" ), calls );
    assertEquals( cloudFolder.getPath(),
                  ClassicFileUsageManagerFactory.getInstance().getFileLocationFromEncryptedValue( encryptedFolder ) );
  }
}
