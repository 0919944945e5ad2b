/*
 * Maps a method name and optional attributes to one text attribute of a single user, as one
 * component that Resolver looks up by key. Method names are compared without regard to case. A
 * null return tells Resolver the token is unresolved, so it keeps the token or blanks it. Locale
 * is answered even without a user, and the role lookups go to the database.
 */
package blackboard.util.resolver;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Resolves attributes of a user, such as names, identifiers, e-mail, locale and roles.
 */
public class UserResolver
implements ResolverComponent
{
  /**
   * Resolver lowercases these on registration and lookup, so a token such as user.name.given or
   * PERSON.email.primary reaches this component.
   */
  private static final String[] DEFAULT_KEYS = new String[] { "user", "person" };

  private User _user = null;

  private final String[] _keys;

  public UserResolver(User user)
  {
    this(DEFAULT_KEYS, user);
  }

  public UserResolver(String[] keys, User user)
  {
    _user = user;
    _keys = keys;
  }

  @Override
  public String[] getKeys()
  {
    return _keys;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {

    // Locale is checked before the null-user test, so a missing user still gets the system default
    // locale.
    if (method.equalsIgnoreCase("locale"))
    {
      if (_user != null)
      {
        if (_user.getLocale() != null)
          return _user.getLocale();
        else
        {
          Context context = ContextManagerFactory.getInstance().getContext();
          // A guest without a stored locale falls back to the guest session locale only when that
          // value is not empty.
          if (_user.isGuest() && StringUtil.notEmpty(context.getGuestSessionLocale()))
          {
            return context.getGuestSessionLocale();
          }
        }
      }
      return LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    }

    if (_user != null)
    {
      // Resolver splits only at the first dot, so user.name.given arrives here as method
      // "name.given".
      if (method.equalsIgnoreCase("pk_string"))
        return _user.getId().toExternalString();
      else if (method.equalsIgnoreCase("name.given"))
        return _user.getGivenName();
      else if (method.equalsIgnoreCase("name.family"))
        return _user.getFamilyName();
      else if (method.equalsIgnoreCase("name.full"))
      {
        return LocaleManagerFactory.getInstance().getLocale().formatName(_user, BbLocale.Name.DEFAULT);
      } else if (method.equalsIgnoreCase("email.primary"))
        return _user.getEmailAddress();
      else if (isLtiUserId(method, attributes))
      {
        return _user.getUuid();
      } else if (method.equalsIgnoreCase("batch_uid") || isLtiUserId(method, attributes))
      {
        return _user.getBatchUid();
      } else if (method.equalsIgnoreCase("user_id") || method.equalsIgnoreCase("id") || isLtiUsername(method, attributes))
      {
        return _user.getUserName();
      } else if (method.equalsIgnoreCase("role"))
      {
        User.SystemRole r = _user.getSystemRole();
        // With no system role this falls through to the final null, leaving the token unresolved.
        if (r != null)
        {
          return r.getIdentifier();
        }
      } else if (method.equalsIgnoreCase("institution_role") || method.equalsIgnoreCase("primary_institution_role"))
      {
        try
        {
          PortalRoleDbLoader pl = PortalRoleDbLoader.Default.getInstance();
          PortalRole r = pl.loadPrimaryRoleByUserId(_user.getId());
          if (r == null)
            return null;
          else
            return r.getRoleID();
        } catch (Exception e)
        {
          // Loader failures are rethrown unchecked, so they escape Resolver.resolve rather than
          // leaving the token unresolved.
          throw new RuntimeException(e);
        }
      } else if (method.equalsIgnoreCase("secondary_institution_role"))
      {
        StringBuilder strRoles = new StringBuilder();
        try
        {
          PortalRoleDbLoader pl = PortalRoleDbLoader.Default.getInstance();
          List<PortalRole> roles = pl.loadSecondaryRolesByUserId(_user.getId());
          for (Iterator<PortalRole> itr = roles.iterator(); itr.hasNext();)
          {
            PortalRole r = itr.next();
            // Every role, including the last, is followed by ", ". For roles A and B the result is
            // "A, B, ", and with no roles it is an empty string, not null.
            strRoles.append(r.getRoleID() + ", ");
          }
        } catch (Exception e)
        {
          throw new RuntimeException(e);
        }

        return strRoles.toString();
      } else if (method.equalsIgnoreCase("full_name"))
      {
        return LocaleManagerFactory.getInstance().getLocale().formatName(_user, BbLocale.Name.DEFAULT);
      }
    }
    return null;
  }

  private boolean isLtiUserId(String method, String[] attrs)
  {
    // The attribute match is case-sensitive, unlike the method name.
    return hasAttributes(attrs) && attrs[0].equals("LTI-2p0") && method.equalsIgnoreCase("id");
  }

  private boolean isLtiUsername(String method, String[] attrs)
  {
    return hasAttributes(attrs) && attrs[0].equals("LTI-2p0") && method.equalsIgnoreCase("username");
  }

  private boolean hasAttributes(String[] attrs)
  {
    return attrs != null && attrs.length > 0;
  }
}
