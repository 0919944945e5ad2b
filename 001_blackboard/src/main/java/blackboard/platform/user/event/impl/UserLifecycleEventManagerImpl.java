package blackboard.platform.user.event.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventPropertyImplDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.user.event.UserLifecycleEvent;
import blackboard.platform.user.event.UserLifecycleEventListener;
import blackboard.platform.user.event.UserLifecycleEventManager;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Default implementation of the UserLifecycleEventManager. 
 */
public class UserLifecycleEventManagerImpl implements UserLifecycleEventManager
{
  /**
   * Database map associated with the User object
   * Used for property value look-up and loading/extracting values
   * from the retrieved User object.
   */
  private static final DbObjectMap USER_MAP = UserDbMap.MAP;
  
  /**
   * List of excluded properties that might be returned
   * by the user map
   */
  private static final String[] BAD_PROPERTIES = new String[]
  {
    "Settings",
    "LastLoginDate",
    "createdDate",
    "modifiedDate"
  };
  
  /**
   * Property name under which the session key is stored
   */
  public static final String SESSION_KEY = "sessionKey";
  
  /**
   * List of the properties on the user object that
   * we need to check when sending out lifecycle
   * events.
   */
  private List<String> _properties = new ArrayList<String>();
  
  /**
   * DAO for working with lifecycle event records.
   */
  private final ObjectLifecycleEventDAO _eventDao;
  
  /**
   * DAO for working with lifecycle property records.
   */
  private final ObjectLifecycleEventPropertyImplDAO _propertyDao;
  
  /**
   * Default CTOR
   */
  public UserLifecycleEventManagerImpl()
  {
    // Both DAOs are created per manager instance; the constructors do no other setup that depends
    // on them.
    _eventDao = new ObjectLifecycleEventDAO();
    _propertyDao = new ObjectLifecycleEventPropertyImplDAO();
    //init the properties list
    for (Mapping mapping : UserDbMap.MAP.getMappingList())
    {
      // Every mapping name on the user map becomes a candidate property for diffing, so a new
      // column mapped on User is tracked without changes here.
      _properties.add(mapping.getName());
    }
    
    //remove any properties that are excluded from diffing
    pruneBadProperties(_properties);
  }
  
  /**
   * Secondary CTOR
   * 
   * @param propertiesToProcess
   */
  public UserLifecycleEventManagerImpl(List<String> propertiesToProcess)
  {
    _eventDao = new ObjectLifecycleEventDAO();
    _propertyDao = new ObjectLifecycleEventPropertyImplDAO();
    // The caller's list is kept by reference, and pruneBadProperties removes entries from it, so
    // the caller sees those removals and must pass a modifiable list. Null becomes an empty list,
    // which means no property is ever diffed.
    _properties = (propertiesToProcess != null ? propertiesToProcess : new ArrayList<String>(0));
    
    //remove any properties that are excluded from diffing
    pruneBadProperties(_properties);
  }
  
  
  
  /**
   * {@inheritDoc}
   */
  public void handleUserCreated(final Id userId)
  {
    // The event is persisted inside doPrivileged, so the DAO work runs with this code's own
    // permissions rather than the caller's.
    AccessController.doPrivileged( new PrivilegedAction<Object>()
    {
      public Object run()
      {
        ObjectLifecycleEvent e = constructEvent(userId, BaseLifecycleEvent.EventType.CREATE);
        _eventDao.persist(e);
        return null;
      }
    });
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleUserDeleted(final Id userId)
  {
    AccessController.doPrivileged( new PrivilegedAction<Object>()
    {
      public Object run()
      {
        ObjectLifecycleEvent e = constructEvent(userId, BaseLifecycleEvent.EventType.DELETE);
        _eventDao.persist(e);
        return null;
      }
    });
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void handleUserDeleted(final User user)
  {
    AccessController.doPrivileged( new PrivilegedAction<Object>()
    {
      public Object run()
      {
        // Unlike the Id overload, this one also records the user name as a property, because after
        // deletion the Id alone can no longer be resolved to a name.
        ObjectLifecycleEvent e = constructEvent(user.getId(), BaseLifecycleEvent.EventType.DELETE);
        _eventDao.persist(e);
        
        //create a property for the deleted user
        ObjectLifecycleEventPropertyImpl p = new ObjectLifecycleEventPropertyImpl();
        p.setProperty("UserName");
        p.setOldValue(user.getUserName());
        // A null new value marks the deletion; the old value keeps the last known user name.
        p.setNewValue(null);
        // The event must be persisted before this line so that e.getId() holds the assigned id and
        // the property links to a stored event.
        p.setParentEventId(e.getId());
        _propertyDao.persist(p);
        return null;
      }
    });
  }
  
  /**
   * {@inheritDoc}
   */
  public void handleUserModified(final User oldUser, final User newUser)
  {
    AccessController.doPrivileged( new PrivilegedAction<Object>()
    {
      @SuppressWarnings("synthetic-access")
      public Object run() 
      {
        List<ObjectLifecycleEventPropertyImpl> propertiesToSave = getUserDiffs(oldUser, newUser);
        // No event row is written when nothing differs, so an update that changes no tracked
        // property leaves no trace.
        if (!propertiesToSave.isEmpty())
        {
          ObjectLifecycleEvent e = constructEvent(newUser.getId(), BaseLifecycleEvent.EventType.UPDATE);
          _eventDao.persist(e);
          
          // The session key is optional. It is saved only when both a session and its key exist,
          // which leaves background or system updates without it.
          BbSession session = ContextManagerFactory.getInstance().getContext().getSession();
          Long sessionKey = null;
          if (session != null) 
          {
            sessionKey = session.getBbSessionKey();
            
            if (sessionKey != null)
            {
              ObjectLifecycleEventPropertyImpl sessionKeyProperty = new ObjectLifecycleEventPropertyImpl();
              sessionKeyProperty.setProperty(SESSION_KEY);
              sessionKeyProperty.setNewValue(sessionKey.toString());
              // The session key is added after the diff is taken, so it is never compared. It has
              // no old value and rides along as an extra property of the same event.
              propertiesToSave.add(sessionKeyProperty);
            }
          }
          
          for (ObjectLifecycleEventPropertyImpl p : propertiesToSave)
          {
            // Parent ids are set here rather than in getUserDiffs because the event id only exists
            // once the event above is persisted.
            p.setParentEventId(e.getId());
            _propertyDao.persist(p);
          }

          // The listeners of the point get the change (a changed password ends the user's sessions).
          UserLifecycleEvent event = new UserLifecycleEvent();
          event.setDateCreated(e.getDateCreated());
          event.setEventType(BaseLifecycleEvent.EventType.UPDATE);
          event.setUserId(newUser.getId());
          event.setProperties(new ArrayList<ObjectLifecycleEventProperty>(propertiesToSave));
          Collection<UserLifecycleEventListener> listeners =
              ExtensionRegistryFactory.getInstance().getExtensions(UserLifecycleEventListener.EXTENSION_POINT);
          for (UserLifecycleEventListener listener : listeners)
          {
            try
            {
              listener.processEvent(event);
            }
            catch (Exception ex)
            {
              LogServiceFactory.getInstance().logError("User lifecycle event listener failed", ex);
            }
          }
        }
        return null;
      }
    });
    
  }
  
  /**
   * Gets the user differences between the old underlying user
   * and the updated user.
   * 
   * @param oldUser
   *          The old version of the user
   * @param newUser
   *          The updated user
   * @return A list of properties that are different between
   *         the two.
   */
  public List<ObjectLifecycleEventPropertyImpl> getUserDiffs(User oldUser, User newUser)
  {
    List<ObjectLifecycleEventPropertyImpl> result = new ArrayList<ObjectLifecycleEventPropertyImpl>();
    
    for (String property : _properties)
    {        
      try
      {
        Object oldValue = USER_MAP.getTargetValue(oldUser, property);
        Object newValue = USER_MAP.getTargetValue(newUser, property);
               
        // A property counts as changed when either side is non-null and unequal to the other, so
        // null to null is unchanged while null to "x" or "x" to null is a change. Equality uses
        // the value's own equals.
        if (newValue != null && !newValue.equals(oldValue) || 
            oldValue != null && !oldValue.equals(newValue))
        {
          String oldValueStr = convertObjectToString(oldValue);
          String newValueStr = convertObjectToString(newValue);
          
          ObjectLifecycleEventPropertyImpl p = new ObjectLifecycleEventPropertyImpl();
          p.setProperty(property);
          p.setOldValue(oldValueStr);
          p.setNewValue(newValueStr);
          result.add(p);
        }
      }
      catch (PersistenceException e)
      {
        // A property that cannot be read is logged and skipped, and the remaining properties are
        // still compared.
        LogServiceFactory.getInstance().logError("Could not get value out of user object", e);
      }
    }
    return result;
  }
  
  /**
   * Utility method for constructing a populated event object.
   * 
   * @param userId
   *          The id of the created/deleted/updated user.
   * @param type
   *          The type of event to create.
   * @return A populated <code>ObjectLifecycleEvent</code> object.
   */
  private ObjectLifecycleEvent constructEvent(Id userId, BaseLifecycleEvent.EventType type)
  {
    ObjectLifecycleEvent result = new ObjectLifecycleEvent();
    // The event time is taken when the event is built, which happens just before it is persisted.
    result.setDateCreated(Calendar.getInstance());
    result.setEventType(type);
    result.setObjectId(userId);          
    return result;
  }
  
  /**
   * Converts an object from an underlying user to a nullable
   * String for persistence
   * 
   * @param obj
   *          The object to convert to a string.
   * @return A String representation of the object, null if
   *         the object is null.
   */
  private String convertObjectToString(Object obj)
  {
    String result;
    if (obj == null)
    {
      result = null;
    }
    else if (obj instanceof String)
    {
      result = (String) obj;
    }
    else if (obj instanceof Number)
    {
      // The check order matters. BigDecimal is a Number, so it is caught here by String.valueOf
      // and the BigDecimal branch below is never reached.
      result = String.valueOf(obj);
    }
    else if (obj instanceof Date)
    {
      // Dates are stored as epoch milliseconds, for example 1970-01-01T00:00:01Z gives "1000", so
      // they are not stored in a locale-dependent form.
      result = String.valueOf(((Date)obj).getTime());
    }
    else if (obj instanceof Calendar)
    {
      // A Calendar is reduced to the same epoch-millisecond form as a Date, so both compare alike
      // when stored.
      result = String.valueOf(((Calendar)obj).getTime().getTime());
    }
    else if (obj instanceof BigDecimal)
    {
      BigDecimal bd = (BigDecimal)obj;
      result = bd.toPlainString();
    }
    else
    {
      result = obj.toString();
    }
    
    return result;
  }
  
  /**
   * Prune any properties that might have been returned in the properties
   * list that we don't care about.  I.e., we don't care about their diffs
   * between version.
   * 
   * @param properties
   *          The properties to prune.
   */
  private void pruneBadProperties(List<String> properties)
  {
    for (String p : BAD_PROPERTIES)
    {
      // List.remove drops only the first matching entry and matches by exact case, so a duplicate
      // name or a different casing would stay in the list.
      properties.remove(p);
    }
  }
}
