package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Concrete subclass of AbstractFileManager which is specialized to manage
 * the directory structure where Course Message attachments are stored.
 *
 * This class manages the following structure:
 *
 * <pre><code>
 * [course root]/messages/[courseMessageId]/
 * </code></pre>
 *
 */
public class CourseMessageFileManager extends AbstractFileManager
{        
    public static final String EMBED_DIR     = "embedded";
    /**
     * Name of the directory under the course root that holds all message directories.
     */
    public static final String MESSAGES     = "messages";
                   
    /**
     * Builds an absolute URL path given the ids of the course and the
     * course message. A trailing slash is returned.
     *
     * @param crsId Course id
     * @param messageId Course Message id
     *
     * @return The absolute URL path of the course message
     *
     * @throws FileSystemException
     *          If an error occurs while building the file system path
     */
    public String getWebRootDirectory( Id crsId, Id messageId )
            throws FileSystemException
        {
            // Same as the String overload, using the message id's external string form.
            return getWebRootDirectory(crsId, messageId.toExternalString());    
        }
    
    /**
     * Builds an absolute URL path given the id of the course and the
     * id string of the course message. A trailing slash is returned.
     *
     * @param crsId Course id
     * @param messageIdStr ID string of the Course Message
     *
     * @return The absolute URL path of the course message
     *
     * @throws FileSystemException
     *          If an error occurs while building the file system path
     */
    public String getWebRootDirectory(Id crsId, String messageIdStr )
            throws FileSystemException
        {
        	StringBuilder webCourseMessagesDir = new StringBuilder();
        	try
        	{
      		  // MESSAGES is appended with no separator, so this relies on the course web root
      		  // ending in '/', giving "<course web root>messages/<message id>/".
      		  webCourseMessagesDir.append(getCourseFileManager().getWebRootDirectory(getCourseObject(crsId)));
      		  webCourseMessagesDir.append(MESSAGES);
      		  webCourseMessagesDir.append('/');
      		  webCourseMessagesDir.append(messageIdStr);
      		  webCourseMessagesDir.append('/');
        	}
        	catch (Exception e)
        	{
        		// Any failure, including one from the course lookup, is reported as a
        		// FileSystemException with the cause kept.
        		throw new FileSystemException("Failed to build web dir", e);
        	}
        	return webCourseMessagesDir.toString();
        }
    
     /**
      * Gives <course root>/messages/<message id>, since getRootDirectory already adds the messages
      * directory. The directory is not created here.
      */
     public File getCourseMessageDirectory (Id course, String courseMessageIdExternalString) throws FileSystemException
       {
           try
           {
               File courseDir = getRootDirectory(course);
               return new File(courseDir, courseMessageIdExternalString);                    	
           }
           catch (Exception e)
           {
               throw new FileSystemException("Failed to get course message dir", e);
           }                	
       }
                   
    /**
     * Retrieve the course messages root directory for a given course ID
     *
     * @return the course messages root directory
     */
    @Override
    public File getRootDirectory( Id crsId )
            throws FileSystemException
    {
       try
       {
          // Only builds the File; nothing is created on disk.
          return new File(getCourseFileManager().getRootDirectory(getCourseObject(crsId)),MESSAGES);
       }
       catch ( Exception e )
       {
          throw new FileSystemException( "Failed to build root dir for Course Messages", e );
       }
        
    }                   
    
    /**
     * Retrieve the flat file course messaging root directory for a given course ID string
     *
     * @return the flat file course messaging root directory
     */
    public File getFlatFileCourseMessagingRootDirectory( String courseIdStr)  throws FileSystemException
    {
       try
       {
          // Uses the "messaging" directory, not "messages", and takes the course id as a string.
          return new File(getCourseFileManager().getRootDirectory(courseIdStr),"messaging");
       }
       catch ( Exception e )
       {
          throw new FileSystemException( "Failed to build root dir for Flat File Course Messages", e );
       }        
    }    
}
