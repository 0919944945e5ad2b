package blackboard.persist.impl;

import blackboard.data.content.Content;
import blackboard.data.content.Folder;
import blackboard.data.discussionboard.Message;
import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.XythosId;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a static utility class that is used by several source files that are hand-crafted due to
 * their special requirements.  This class should be kept small, include only public static methods
 * and placed in the blackboard.persist.impl package.
 *
 */
public class Bb5Util
{
	/**
	 * These single-character codes are what systemRoleToChar returns; changing one changes the
	 * stored role value for every caller.
	 */
	private static final char CHR_SYSTEM_ADMIN = 'z';
	private static final char CHR_SYSTEM_SUPPORT = 'h';
	private static final char CHR_COURSE_CREATOR = 'c';
	private static final char CHR_COURSE_SUPPORT = 'r';
	private static final char CHR_ACCOUNT_ADMIN = 'a';
	private static final char CHR_USER = 'n';
	private static final char CHR_SYSTEM_GUEST = 'u';
	private static final char CHR_NONE = 'N';
	
	/**
	 * Utility method for converting a SystemRole to a character
	 * 
	 * @param role
	 * @return char system role value
	 * @throws RuntimeException when the system role provided is unrecognized
	 * @see User.SystemRole
	 */
	@Deprecated
	public static final char systemRoleToChar(User.SystemRole role)
	{
		if (role == User.SystemRole.SYSTEM_ADMIN)
		{
			return CHR_SYSTEM_ADMIN;
		}
		else if (role == User.SystemRole.SYSTEM_SUPPORT)
		{
			return CHR_SYSTEM_SUPPORT;
		}
		else if(role == User.SystemRole.COURSE_CREATOR)
		{
			return CHR_COURSE_CREATOR;
		}
		else if (role == User.SystemRole.COURSE_SUPPORT)
		{
			return CHR_COURSE_SUPPORT;
		}
		else if(role == User.SystemRole.ACCOUNT_ADMIN)
		{
			return CHR_ACCOUNT_ADMIN;
		}
		else if (role == User.SystemRole.USER)
		{
			return CHR_USER;
		}
		else if (role == User.SystemRole.GUEST)
		{
			return CHR_SYSTEM_GUEST;
		}
		else if (role == User.SystemRole.NONE)
		{
			return CHR_NONE;
		}
		// Reached for null as well as any role added to SystemRole but not listed above.
		throw new RuntimeException("Unknown enumeration value provided.");
	}
	
	/**
	 * Builds a tree of content data objects.  If any content object does 
	 * not have a parent, it is assumed to be top level.  The lcl top level
	 * folder is returned.
	 * 
	 * @param contentList  A list of content objects
	 * @return the lcl top level folder
	 */
	public static final Folder buildContentTree(java.util.List<Content> contentList)
	{
		// If several folders have no parent, the last one in list order becomes the top folder; if
		// none qualify the result is null.
		Folder topFolder = null;
		Map<Id, Content> folders = new Hashtable<Id, Content>();
		Content content;
	
		// put all folders in a map and determine top level folder
		for(Iterator<Content> i = contentList.iterator(); i.hasNext(); )
		{
			// The first pass indexes only folders, so only folders can later be found as parents.
			content = i.next();			//only add content objects that are folders.
			if(content instanceof Folder)
			{
				folders.put(content.getId(), content);
				if(!content.getParentId().isSet())
					topFolder = (Folder) content;
			}
		}	
		// now build tree structure		
		for(Iterator<Content> it = contentList.iterator(); it.hasNext(); )
		{
			content = it.next();
			if(content.getParentId().isSet())
			{
				// A parent id that is missing from the list, or that names non-folder content, is
				// skipped and the child stays unattached.
				Folder newParentFolder = (Folder) folders.get(content.getParentId());
				if (newParentFolder != null)
					newParentFolder.addContent(content);
			}		
		}
		return topFolder;
	}
	
	/**
	 * Builds reply trees for discussion messages; every message without a parent is returned as a
	 * root, in list order.
	 */
	public static final List<Message> buildMessageTree(java.util.List<Message> msgList)
	{
		List<Message> topMsgs = new ArrayList<Message>();
		// All messages are indexed before linking, so a reply may appear in the list before its
		// parent.
		Map<Id, Message> folders = new Hashtable<Id, Message>(msgList.size());
		
		for(Iterator<Message> i = msgList.iterator(); i.hasNext(); )
		{
			Message msg = i.next();
			folders.put(msg.getId(), msg);			
			if(msg.getParentId().isSet() == false)
				topMsgs.add(msg);
		}
		for(Iterator<Message> i = msgList.iterator(); i.hasNext(); )
		{
			Message msg = i.next();
			if(msg.getParentId().isSet())
			{
				Message msgParent = folders.get(msg.getParentId());
				// Replies whose parent is not in the list are dropped from the tree; they are
				// neither attached nor returned as roots.
				if(msgParent != null)
					msgParent.appendResponse(msg);
			}
		}
		return topMsgs;
	}
	
	/**
	 * Retrieves the underlying value from a given id object.
	 * 
	 * @param id  An xythos id or a pk id
	 * @return the id value as a string
	 */
	public static final String getIdValue(Id id)
	{
		String value = null;

		// Null, unset, and id types other than PkId and XythosId all yield null.
		if(id != null && id.isSet())
		{
			if(id instanceof PkId)
				value = IdWrapper.getPk1AsSqlString(id);
			else if(id instanceof XythosId)
				value = Long.toString(((XythosId)id).getKey());
		}
		return value;
	}
	
	@Deprecated //use setId
	public static final void setId(PreparedStatement pstmt, int col1, int col2, Id id) 
			throws SQLException
	{
		if (id != null && id.isSet() && id instanceof PkId)
		{
			PkId pkid = (PkId)id;
			pstmt.setInt(col1, pkid.getPk1());
			pstmt.setInt(col2, pkid.getPk2());
		}
		else
		{
			// An unset or non-PkId id binds a null pk1 with pk2 forced to 1.
			pstmt.setNull(col1, Types.NUMERIC);
			pstmt.setInt(col2, 1);
		}	
	}
	

	/**
	* Unmarshalls a pk id from a result set using the given columns names.
	* <p>
	* Note that this method reads pk1 and pk2 as integers.
	* 
	* @param rst The result set to pull a pk id from
	* @param col1 The column that pk1 resides in
	* @param col2 The column that pk2 resides in
	* @param dataType The datatype of the pk id attempting to be restored
	* @param container The container of the object that the pk id belongs to
	* @return A pk id or null if the method is unable to unmarshall a pk id 
	*         at all (rather than being unable to construct one with the given 
	*         constructor (i.e. could not parse an IP address))
	* @throws SQLException If unmarshalling properties fails
	* 
	* @deprecated use unmarshallId
	* @see Bb5Util#unmarshallId(ResultSet, String, DataType, Container)
	*/
	@Deprecated
	public static final Id unmarshallId(ResultSet rst, String col1, 
		String col2, DataType dataType, Container container) throws SQLException
	{
		int pk1 = rst.getInt(col1);
		// Both columns must be non-null for an id; a null in either returns null, while values the
		// PkId constructor rejects give Id.UNSET_ID instead.
		if(rst.wasNull() == false)
		{
			int pk2 = rst.getInt(col2);
			if(rst.wasNull() == false)
			{
				try
				{
					return new PkId(container, dataType, pk1, pk2);
				}
				catch(IllegalArgumentException iae)
				{
					return Id.UNSET_ID;
				}
			}
		}
		return null;
	}
		
	/**
	 * Unmarshalls a pk id from a result set using the given columns names.
	 * <p>
	 * Note that this method reads pk1 and pk2 as integers.
	 * 
	 * @param rst The result set to pull a pk id from
	 * @param col1 The column that pk1 resides in
	 * @param col2 The column that pk2 resides in
	 * @param dataType The datatype of the pk id attempting to be restored
	 * @param container The container of the object that the pk id belongs to
	 * @return A pk id or null if the method is unable to unmarshall a pk id 
	 *         at all (rather than being unable to construct one with the given 
	 *         constructor (i.e. could not parse an IP address))
	 * @throws SQLException If unmarshalling properties fails
	 * 
	 * @deprecated use unmarshallId
	 * @see Bb5Util#unmarshallId(ResultSet, String, DataType, Container)
	 */
	@Deprecated
	public static final Id unmarshallId(ResultSet rst, int col1, int col2,
		DataType dataType, Container container) throws SQLException
	{
		int pk1 = rst.getInt(col1);
		if(rst.wasNull() == false)
		{
			int pk2 = rst.getInt(col2);
			if(rst.wasNull() == false)
			{
				try
				{
					return new PkId(container, dataType, pk1, pk2);
				}
				catch(IllegalArgumentException iae)
				{
					return Id.UNSET_ID;
				}
			}
		}
		return null;
	}
	
	/**
	 * Unmarshalls a pk id from a CallableStatement assumed to have results.
	 * <p>
	 * Note that this method reads pk1 and pk2 as integers.
	 * 
	 * @param stmt The statement which has been executed to return id values
	 * @param col1 The column that pk1 resides in
	 * @param col2 The column that pk2 resides in
	 * @param dataType The datatype of the pk id attempting to be restored
	 * @param container The container of the object that the pk id belongs to
	 * @return A pk id or null if the method is unable to unmarshall a pk id 
	 *         at all (rather than being unable to construct one with the given 
	 *         constructor (i.e. could not parse an IP address))
	 * @throws SQLException If unmarshalling properties fails
	 * 
	 * @deprecated use unmarshallId
	 * @see Bb5Util#unmarshallId(CallableStatement, int, DataType, Container)
	 */
	@Deprecated
	public static final Id unmarshallId(CallableStatement stmt, int col1, int col2,
		DataType dataType, Container container) throws SQLException
	{
		int pk1 = stmt.getInt(col1);
		if(stmt.wasNull() == false)
		{
			int pk2 = stmt.getInt(col2);
			if(stmt.wasNull() == false)
			{
				try
				{
					return new PkId(container, dataType, pk1, pk2);
				}
				catch(IllegalArgumentException iae)
				{
					return Id.UNSET_ID;
				}
			}
		}
		return null;
	}
	
	/**
	 * Marshalls an Id
	 * @param pstmt
	 * @param col1
	 * @param id
	 * @throws SQLException
	 */
	public static final void setId(PreparedStatement pstmt, int col1, Id id) 
		throws SQLException
	{
		if (id == null || !id.isSet())
		{
			// Unset and null ids bind SQL NULL typed as BIGINT, matching the long key bound below.
			pstmt.setNull(col1, Types.BIGINT);
		}
		else
		{
			Long xid = null;
			if (id instanceof PkId)
			{
				PkId pkid = (PkId)id;
				xid = pkid.getKey();
			} 
			else if (id instanceof XythosId)
			{
				XythosId xythosid = (XythosId)id;
				xid = xythosid.getKey();
			}
			
			// An id that is set but neither PkId nor XythosId leaves xid null and is bound as
			// NULL.
			if (xid != null)
			{
				pstmt.setLong(col1, xid);
			} 
			else
			{
				pstmt.setNull(col1, Types.BIGINT);
			}
		}	
	}

	 /**
	 * Unmarshalls a pk id from a result set using the given columns names.
	 * <p>
	 * 
	 * @param rst The result set to pull a pk id from
	 * @param col1 The column that pk1 resides in
	 * @param dataType The datatype of the pk id attempting to be restored
	 * @param container The container of the object that the pk id belongs to
	 * @return A pk id or null if the method is unable to unmarshall a pk id 
	 *         at all (rather than being unable to construct one with the given 
	 *         constructor (i.e. could not parse an IP address))
	 * @throws SQLException If unmarshalling properties fails
	 * 
	 */
	public static final Id unmarshallId(ResultSet rst, String col1, 
		DataType dataType, Container container) throws SQLException
	{
		// The single-column form reads the key as a long; a SQL NULL gives null, a rejected value
		// gives Id.UNSET_ID.
		long pk1 = rst.getLong(col1);
		if(rst.wasNull() == false)
		{
			try
			{
				return new PkId(container, dataType, pk1);
			}
			catch(IllegalArgumentException iae)
			{
				return Id.UNSET_ID;
			}
		}
		return null;
	}

	/**
	 * Unmarshalls a pk id from a result set using the given columns names.
	 * <p>
	 * 
	 * @param rst The result set to pull a pk id from
	 * @param col1 The column that pk1 resides in
	 * @param dataType The datatype of the pk id attempting to be restored
	 * @param container The container of the object that the pk id belongs to
	 * @return A pk id or null if the method is unable to unmarshall a pk id 
	 *         at all (rather than being unable to construct one with the given 
	 *         constructor (i.e. could not parse an IP address))
	 * @throws SQLException If unmarshalling properties fails
	 * 
	 */
	public static final Id unmarshallId(ResultSet rst, int col1, DataType dataType, Container container) throws SQLException
	{
		long pk1 = rst.getLong(col1);
		if(rst.wasNull() == false)
		{
			try
			{
				return new PkId(container, dataType, pk1);
			}
			catch(IllegalArgumentException iae)
			{
				return Id.UNSET_ID;
			}
		}
		return null;
	}
	
	/**
	 * CallableStatement counterpart of the single-column reader, for ids returned as output
	 * parameters.
	 */
	public static final Id unmarshallId(CallableStatement stmt, int col1, DataType dataType, Container container) throws SQLException
	{
		long pk1 = stmt.getLong(col1);
		if(stmt.wasNull() == false)
		{
			try
			{
				return new PkId(container, dataType, pk1);
			}
			catch(IllegalArgumentException iae)
			{
				return Id.UNSET_ID;
			}
		}
		return null;
	}
}
