package blackboard.data.course;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the display names of course members, by course membership id, so that lists (blog entries,
 * attempts...) do not load the member and the user again for every line. Names are formatted in
 * the current user's locale and kept for a few minutes.
 */
public final class CourseMemberNamesCache
{
  private static final CourseMemberNamesCache INSTANCE = new CourseMemberNamesCache();

  /**
   * Holds at most 10000 names, and each lives 5 minutes after it is written. A changed user name
   * therefore shows within 5 minutes even without remove.
   */
  private final Cache<String, String> _names = CacheBuilder.newBuilder()
      .maximumSize( 10000 )
      .expireAfterWrite( 5, TimeUnit.MINUTES )
      .build();

  private CourseMemberNamesCache()
  {
  }

  public static CourseMemberNamesCache get()
  {
    return INSTANCE;
  }

  /**
   * Returns the name of the member with the given course membership id, formatted for the current
   * locale; "" when the member or his user cannot be loaded.
   */
  public String getLocaleName( Id courseMembershipId )
  {
    BbLocale locale = LocalizationUtil.getLocale();
    // The key is "<locale>|<membership id>", because one member is formatted differently per
    // locale.
    String key = locale.getLocale() + "|" + courseMembershipId.toExternalString();
    String name = _names.getIfPresent( key );
    if ( name == null )
    {
      // A failed load is cached too, so the member shows as "" until the entry expires.
      name = loadName( courseMembershipId, locale );
      _names.put( key, name );
    }
    return name;
  }

  /**
   * Forgets the name of the given member (after his user changed).
   */
  public void remove( Id courseMembershipId )
  {
    String suffix = "|" + courseMembershipId.toExternalString();
    // Drops the member's entry for every locale. The '|' keeps one id from matching a longer id
    // that ends with it. This walks every key, so the cost grows with the cache size.
    _names.asMap().keySet().removeIf( key -> key.endsWith( suffix ) );
  }

  private String loadName( Id courseMembershipId, BbLocale locale )
  {
    try
    {
      CourseMembership membership = CourseMembershipDbLoaderEx.Default.getInstance()
          .loadByIdIgnoreRowStatus( courseMembershipId );
      User user = UserDbLoader.Default.getInstance().loadById( membership.getUserId() );
      return locale.formatName( user.getGivenName(), user.getMiddleName(), user.getFamilyName(), user.getTitle(),
                                user.getOtherName(), user.getSuffix(), BbLocale.Name.DEFAULT );
    }
    catch ( PersistenceException e )
    {
      LogServiceFactory.getInstance().logError( "Could not load the name of course member " + courseMembershipId, e );
      return "";
    }
  }
}
