package blackboard.platform.forms.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.ForumManagerEx;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.platform.forms.ForumAttacher;
import blackboard.platform.rest.content.ContentDetailOwner;

/**
 * The forum of a content item is a forum of the course's discussion board, named after the item,
 * that the item's link (referred-to type FORUM) leads to. Attaching makes the forum and the link,
 * detaching drops the link (the forum and its posts stay on the discussion board), updating makes
 * the forum as available as the item, and removing deletes the forum with its posts and the link.
 * The forum stays on the course's board whatever groups the item is assigned to.
 */
public class DiscussionBoardForumAttacher implements ForumAttacher
{
  @Override
  public void attachForum( Id referrerId, Link.ReferrerType referrerType, ContentDetailOwner owner )
      throws PersistenceException, ValidationException
  {
    // An item that already has a forum link is updated instead, so repeated calls never create a
    // second forum.
    if ( loadLink( referrerId, referrerType ) != null )
    {
      updateForum( referrerId, referrerType, owner );
      return;
    }
    Content content = ContentDbLoader.Default.getInstance().loadById( referrerId );
    // The forum is placed on the board of the item's course.
    Conference board = ConferenceDbLoader.Default.getInstance().loadByCourseId( content.getCourseId() );
    Forum forum = new Forum();
    forum.setConferenceId( board.getId() );
    forum.setTitle( content.getTitle() );
    // The owner's availability wins; when it gives none, the item's own flag is used.
    forum.setIsAvailable( owner.getContentAvailable() != null ? owner.getContentAvailable() : content.getIsAvailable() );
    // Persisted before the link is built, because the link refers to forum.getId().
    ForumManagerExFactory.getInstance().persist( forum );

    Link link = new Link();
    link.setTitle( content.getTitle() );
    // The link starts with the same availability as the forum.
    link.setIsAvailable( forum.getIsAvailable() );
    link.setReferrerType( referrerType );
    link.setReferrerId( referrerId );
    link.setReferredToType( Link.ReferredToType.FORUM );
    link.setReferredToId( forum.getId() );
    LinkDbPersister.Default.getInstance().persist( link );
  }

  @Override
  public void dettachForum( Id referrerId, Link.ReferrerType referrerType, ContentDetailOwner owner )
      throws PersistenceException
  {
    Link link = loadLink( referrerId, referrerType );
    if ( link != null )
    {
      // Only the link goes; the forum and its posts stay on the board.
      LinkDbPersister.Default.getInstance().deleteById( link.getId() );
    }
  }

  @Override
  public void updateForum( Id referrerId, Link.ReferrerType referrerType, ContentDetailOwner owner )
      throws PersistenceException
  {
    Link link = loadLink( referrerId, referrerType );
    // A null availability from the owner leaves the forum unchanged; only the forum's flag is set,
    // never the link's.
    if ( link != null && owner.getContentAvailable() != null )
    {
      Forum forum = ForumDbLoader.Default.getInstance().loadById( link.getReferredToId() );
      forum.setIsAvailable( owner.getContentAvailable() );
      ForumManagerExFactory.getInstance().persist( forum );
    }
  }

  @Override
  public void removeForum( Id referrerId, Link.ReferrerType referrerType ) throws PersistenceException
  {
    Link link = loadLink( referrerId, referrerType );
    if ( link != null )
    {
      ForumManagerEx forums = ForumManagerExFactory.getInstance();
      // The forum is deleted before the link, so if deleting the forum fails the link remains and
      // a retry can still find it.
      forums.deleteById( link.getReferredToId() );
      LinkDbPersister.Default.getInstance().deleteById( link.getId() );
    }
  }

  /** The item's link to its forum, or null when it has none. */
  private static Link loadLink( Id referrerId, Link.ReferrerType referrerType ) throws PersistenceException
  {
    try
    {
      return LinkDbLoader.Default.getInstance().loadForumLinkByReferrerIdAndType( referrerId, referrerType );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }
}
