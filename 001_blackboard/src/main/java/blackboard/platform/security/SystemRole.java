package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * The class represents a generic system role.
 * Each system role is assigned a name, description and ident.
 */
public class SystemRole extends BbObject implements Entitled
{

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = -8168073886054720704L;

    /**
     * The DataType for this class
     */
    public static final DataType DATA_TYPE = new DataType(SystemRole.class);

    /**
     * Resource bundle holding the localized role names and descriptions.
     */
    private static final String RESOURCE_BUNDLE = "system_roles";

    /**
     * Entitlements for SystemRole
     */
    private Entitlements _entitlements;

    /**
     * Public constructor.
     */
    public SystemRole()
    {
        // Every new role starts removable, with a null identifier, name and description.
        // validate() rejects the object until the identifier and name are set.
        _bbAttributes.setString("Identifier", null);
        _bbAttributes.setString("Name", null);
        _bbAttributes.setString("Description", null);
        _bbAttributes.setBoolean("IsRemovable", true);
    }

    /**
     * Get the identifier.
     *
     * @return String
     */
    public String getIdentifier()
    {
        // getSafeString is used, so equals() and hashCode() can call methods on the result without
        // a null check.
        return _bbAttributes.getSafeString("Identifier");
    }

    /**
     * Set the identifier.
     *
     * @param strIdent
     */
    public void setIdentifier(String strIdent)
    {
        _bbAttributes.setString("Identifier", strIdent);
    }

    public String getPersistentName()
    {
        return _bbAttributes.getSafeString("Name");
    }

    /**
     * Convenience method to return the name of a role.
     *
     *@return role name
     */
    public String getName()
    {
      // The stored name is a key into the system_roles bundle, not display text. validate() checks
      // this localized value, so an empty bundle result fails validation even when a key is
      // stored.
      return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentName());
    }

    public void setName(String name)
    {
        _bbAttributes.setString("Name", name);
    }

    public String getPersistentDescription()
    {
        return _bbAttributes.getSafeString("Description");
    }

    /**
     * Convenience method to return the role description.
     *
     *@return role description
     */
    public String getDescription()
    {
      // The stored description is a bundle key in the same way as the name.
      return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentDescription());
    }

    public void setDescription(String strDescription)
    {
        _bbAttributes.setString("Description", strDescription);
    }

    public boolean getIsRemovable()
    {
        return _bbAttributes.getSafeBoolean("IsRemovable");
    }

    /**
     * Compare with another SystemRole object for equality.
     *
     * @param obj
     * @return boolean
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof SystemRole)
        {
            SystemRole role = (SystemRole)obj;
            // Identity rests only on the identifier, so two roles with different names but the
            // same identifier are equal. A subclass instance can equal a plain SystemRole.
            return getIdentifier().equals(role.getIdentifier());
        }
        
        return false;
    }

	@Override
	public int hashCode()
	{
		// This must stay consistent with equals(). Changing the identifier of a role already
		// placed in a hash set or map strands it under its old bucket.
		return getIdentifier().hashCode();
	}

	/**
     * Get the DataType.
     *
     * @return DataType
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * System roles can possess entitlements which determine what functions
     * they can perform.
     *
     */
	@Override
	public Entitlements getEntitlements()
	{
	  // The entitlements are loaded once on first use and then cached for the life of this object.
	  // Changes made later in the database are not seen here.
	  if(null == _entitlements)
	  {
	    _entitlements = SecurityDbUtil.getEntitlementDbLoader().loadBySystemRole(this);
	  }

	  return _entitlements;
	}

	/**
	 * Validate all required fields and values.
	 * @throws ValidationException
	 */
	@Override
	public void validate() throws ValidationException
	{
		ValidationException ve = new ValidationException();

		if(StringUtil.isEmpty(getIdentifier()))
		  ve.addWarning(new ValidationWarning("Required field not set.",
		                                      "Identifier value must be set."));
		// getName() goes through the bundle lookup, so this checks the localized name, not the raw
		// stored key.
		if(StringUtil.isEmpty(getName()))
		  ve.addWarning(new ValidationWarning("Required field not set.",
                                          "Name value must be set."));

		// All missing fields are collected first, so one exception reports both the identifier and
		// the name warnings.
		if(ve.getWarnings().size() > 0)
		  throw ve;
	}

	/**
	 * This enumeration represents the default system roles and their
	 * database identifiers.
	 */
	public enum Ident
	{
		/**
		 * Each letter is the identifier stored in the database. Changing one breaks the match with
		 * rows already saved.
		 */
		AccountAdmin("A"), CourseCreator("C"), CourseSupport("R"), Guest("U"),
		Integration("X"), Observer("O"), Portal("Y"), SystemAdmin("Z"),
		SystemSupport("H"), User("N");

      /**
       * Constructor for enum.
       *
       * @param identifier
       */
      private Ident(String identifier)
		{
			_identifier = identifier;
		}

      /**
       * Returns the database identifier of the role.
       *
       * @return string identifier of role
       */
      public String getIdentifier()
		{
			return _identifier;
		}

      /**
       * Loop through the enum values and compare each identifier.
       * Match if the passed identifier, otherwise return null.
       *
       * @param identifier
       * @return enum match
       */
      public static Ident fromIdentifier(String identifier)
		{
			for (Ident ident : Ident.values())
			{
				// The comparison is exact and case sensitive. A null or unknown identifier returns
				// null rather than throwing.
				if (ident.getIdentifier().equals(identifier))
				{
					return ident;
				}
			}

			return null;
		}
      
      /**
       * Look up the enum value by its name, ignoring case.
       * Returns null if no value has that name.
       *
       * @param name
       * @return enum match
       */
      public static Ident fromName(String name)
      {
          // The name is lowercased to match the keys built in the static block. A null name throws
          // NullPointerException, and an unknown name returns null.
          return _nameMap.get(name.toLowerCase());
      }
      
      public static boolean isSystemAdmin(String identifier)
      {
          // The constant is on the left, so a null identifier gives false instead of throwing.
          return SystemAdmin.getIdentifier().equals(identifier);
      }
      
      public static boolean isUser(String identifier)
      {
          return User.getIdentifier().equals(identifier);
      }
      
      public static boolean isGuest(String identifier)
      {
          return Guest.getIdentifier().equals(identifier);
      }
      
      public static boolean isIntegration(String identifier)
      {
          return Integration.getIdentifier().equals(identifier);
      }
      
      public static boolean isObserver(String identifier)
      {
        return Observer.getIdentifier().equals(identifier);
      }

      /**
       * Helper to return the actual middleware object.
       */
      public SystemRole getSystemRole()
      {
        SystemRole role = null;
        try
        {
            // Any failure is logged and swallowed, so callers must handle a null role.
            role = SystemRoleDbLoader.Default.getInstance().loadByIdentifier(getIdentifier());
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("", e);
        }
        
        return role;
      }

      private String _identifier = null;
      private static Map<String,Ident> _nameMap;
      /**
       * This block runs after all enum constants are built, so values() is complete here. The keys
       * are the constant names lowercased, for example "systemadmin".
       */
      static
      {
      	Map<String,Ident> nameMap = new HashMap<String,Ident>();
      	for (Ident ident : Ident.values())
      	{
      		nameMap.put(ident.toString().toLowerCase(), ident);
      	}
      	_nameMap = Collections.unmodifiableMap(nameMap);
      }
    }
}
