package blackboard.persist.content;

import blackboard.data.content.Content;
import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * The <code>ContentDbLoaderEx</code> defines the <i>loader</i> interface
 * to database items of type <code>Content</code>.
 *
 */
public interface ContentDbLoaderEx extends ContentDbLoader {

  /**
   * Whether the current user can see the content, taking availability into account.
   */
  public boolean userCanSeeByContentIdAndAvailability(Id contentId);

  /**
   * Whether the given user can see the content, taking availability into account.
   */
  @Deprecated
  public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId);

  /**
   * Whether the given user can see the content, taking availability into account.
   */
  @Deprecated
  public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId, boolean isStaff);

  /**
   * Returns a ContentVisibility based on the student availability rules. This method considered only
   * availability rules, not user permissions. This should be used for instance when performing a listing
   * of content items that require user permissions other than read/view. Also note that this method will be
   * careful to consider whether the user is in preview mode as well.
   *
   * @param contentId the content item ID
   * @param userId this may be null
   * @param isStaff whether this a list of contents for the staff or not
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Content.ContentVisibility userContentAccessStatus(Id contentId, Id userId, boolean isStaff)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a ContentVisibility based on the student availability rules. This method considered only
   * availability rules, not user permissions. This should be used for instance when performing a listing
   * of content items that require user permissions other than read/view. Also note that this method will be
   * careful to consider whether the user is in preview mode as well.
   *
   * @param content the content item
   * @param userId this may be null
   * @param isStaff whether this a list of contents for the staff or not
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Content.ContentVisibility userContentAccessStatus(Content content, Id userId, boolean isStaff)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Get content access status.
   *
   * @param contentId content Id
   * @param userId user Id
   * @return content access status
   */
  public Content.ContentVisibility getContentAccessStatus(Id contentId, Id userId);

  /**
   * Determines for each of the given users whether the content can be seen, taking availability
   * into account.
   */
  public Map<User, Boolean> usersCanSeeByContentIdAndAvailability(Id contentId, List<User> users)
      throws PersistenceException;

  /**
   *  Retrieves the contents by course Id, linked content handler, and linked reference.
   *
   * @param courseId - Course Id to narrow the list.
   * @param contentHandlerHandle - linked content handler handle to narrow the items.
   * @param linkedRef - linked reference Id to narrow the items.
   * @param connection - Connection to use for the SQL
   * @return List of content items if found, otherwise an empty list
   * @throws PersistenceException
   */
  public List<Content> loadByCourseIdAndContentHandlerAndLinkedRef(Id courseId, String contentHandlerHandle, String linkedRef,
      Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Determine if any content associated with the given course has grades moved
   * to the gradebook.
   *
   * @param courseId - ID for the course on which to query.
   * @return True if any content has grades moved to the gradebook.
   */
  public boolean doesAnyContentHaveGrades(Id courseId);

  /**
   * Get the identifiers of group contents which are not assigned to the given
   * user.
   *
   * @param courseId
   *          - Course ID.
   * @param userId
   *          - User ID.
   * @return The list of IDs for group contents which are not assigned to the
   *         given user.
   */
  public List<Id> getIdsOfGroupContentsNotAssignedToUser(Id courseId, Id userId);

  /**
   * Function to return an instance of the ContentDbLoaderEx provided by the content system.
   */
  public static final class Default
  {
    /**
     * The factory is built once per class load and shared by every getInstance call. It reuses
     * ContentDbLoader.TYPE, not a type name of its own, so the extended interface resolves through
     * the same registration as the base loader. The implementation registered there must also
     * implement ContentDbLoaderEx, or the lookup cannot yield this type. Giving this class a
     * separate TYPE would break that link.
     */
    private static final DbLoaderFactory<ContentDbLoaderEx> FACTORY =
      DbLoaderFactory.newInstance(ContentDbLoaderEx.class, blackboard.persist.content.ContentDbLoader.TYPE);

    /**
     * Returns the appropriate ContentDbLoaderEx.
     *
     * @return ContentDbLoaderEx
     * @throws PersistenceException
     */
    public static ContentDbLoaderEx getInstance()
      throws PersistenceException
    {
      // Hand off to the shared factory, so this path and ContentDbLoader.Default.getInstance both
      // look up the same TYPE key. Any instance this returns can also be used wherever a plain
      // ContentDbLoader is expected, because ContentDbLoaderEx extends that interface.
      return FACTORY.getInstance();
    }
  }
}
