package blackboard.platform.contentsystem.manager;

import blackboard.data.Identifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.data.Resource;

/**
 * Grants, revokes, purges and checks content system permissions for a principal; methods taking a
 * User, Course or CourseMembership are deprecated in favour of the path based forms.
 */
@PublicAPI
public interface SecurityManager
{

  /**
   * Permission kinds that can be granted, revoked or checked; the methods take any number of them.
   */
  public static enum PermissionType
  {
    /**
     * Permission to read the resource.
     */
    Readable,
    /**
     * Permission to change the permissions of the resource.
     */
    Permissionable,
    /**
     * Permission to delete the resource.
     */
    Deletable,
    /**
     * Permission to change the resource.
     */
    Writeable;
  }

  /**
   * Grants the permissions on one location; the deprecated object based overloads point here.
   */
  void grantPermissions(String principalId,
                        String resourceLocation,
                        boolean contentEditor,
                        PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants the permissions on the path and everything under it.
   */
  void grantPermissionsRecurse(String principalId,
                               String resourcePath,
                               PermissionType... permissions)
    throws PersistenceException;
  
  /**
   * Grants passed in permissions on {@link User} object to principal id.
   * 
   * @param principalId
   * @param user
   * @param permissions
   * @throws PersistenceException
   * @deprecated Use {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantPermissions(String principalId,
                        User user,
                        PermissionType... permissions)
    throws PersistenceException;
  
  /**
   * Grants passed in permissions on {@link User} object to principal id. If specified,
   * the user permissions will be granted to all contents under the user.
   * 
   * @param principalId
   * @param user
   * @param recursive
   * @param permissions
   * @throws PersistenceException
   * @deprecated Use {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantPermissions(String principalId,
                        User user,
                        boolean recursive,
                        PermissionType... permissions)
    throws PersistenceException;

  /**
   * Grants passed in permissions on {@link Resource} object to principal id.
   * 
   * @param resource
   * @param principalId
   * @param perms
   * @throws PersistenceException
   * @deprecated Use {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantPermissions(Resource resource,
                        String principalId,
                        PermissionType... perms)
    throws PersistenceException;

  /**
   * Grants passed in permissions on {@link Course} object to principal id.
   * 
   * @param principalId
   * @param course
   * @param perms
   * @throws PersistenceException
   * @deprecated Use {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantPermissions(String principalId,
                        Course course,
                        PermissionType... perms)
    throws PersistenceException;

  /**
   * Grants passed in permissions on {@link Course} object to principal id. If
   * specified, the course permissions will be granted to all contents of a course.
   * 
   * @param principalId
   * @param course
   * @param recursive
   * @param perms
   * @throws PersistenceException
   * @deprecated Use {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantPermissions(String principalId,
                        Course course,
                        boolean recursive,
                        PermissionType... perms)
    throws PersistenceException;

  /**
   * Grants passed in permissions on {@link CourseMembership} object to principal id.
   * 
   * @param principalId
   * @param membership
   * @param perms
   * @throws PersistenceException
   * @deprecated Use {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantPermissions(String principalId,
                        CourseMembership membership,
                        PermissionType... perms)
    throws PersistenceException;

  /**
   * Grants passed in permissions on {@link CourseMembership} object to principal id. If
   * specified, the course membership permissions will be granted to the content/user under
   * it.
   * 
   * @param principalId
   * @param membership
   * @param recursive
   * @param perms
   * @throws PersistenceException
   * @deprecated Use {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantPermissions(String principalId,
                        CourseMembership membership,
                        boolean recursive,
                        PermissionType... perms)
    throws PersistenceException;

  /**
   * Grants Read access to all active CourseMembership(s) available in the target course for that specific {@link Content} instance. 
   * 
   * @param content
   * @param toCourse
   * @throws PersistenceException - if the target {@link Course} is null or if the method fails for some other reason
   * @deprecated Use (possibly with different parameters) {@link #grantPermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void grantReadForTargetCourseUsers(Content content,
                                     Course toCourse)
    throws PersistenceException;

  /**
   * Removes all of the principal's permissions on one location; the deprecated purge overloads
   * point here.
   */
  void purgePermissions(String principalId,
                        String resourceLocation,
                        boolean contentEditor)
    throws PersistenceException;

  /**
   * Removes all of the principal's permissions on the path and everything under it.
   */
  void purgePermissionsRecurse(String principalId,
                               String resourcePath)
    throws PersistenceException;

  /**
   * Purges the permissions for the given {@link User}
   * 
   * @param principalId
   * @param user
   * @throws PersistenceException 
   * @deprecated Use (possibly with different parameters) {@link #purgePermissions(String, String, boolean)}
   */
  @Deprecated
  public void purgePermissions(String principalId,
                               User user)
    throws PersistenceException;
  
  /**
   * Purges the permissions for the given {@link User}.  It will also
   * recursively purge permissions for the users files and folders.
   * 
   * @param principalId
   * @param user
   * @param recursive
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #purgePermissions(String, String, boolean)}.
   */
  @Deprecated
  public void purgePermissions(String principalId,
                               User user,
                               boolean recursive)
    throws PersistenceException;

  /**
   * Purges the permissions for the given {@link Course}
   * 
   * @param principalId
   * @param course
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #purgePermissions(String, String, boolean)}
   */
  @Deprecated
  public void purgePermissions(String principalId,
                               Course course)
    throws PersistenceException;

  /**
   * Purges the permissions for the given {@link Course}.  It will also
   * recursively purge permissions for the courses contents.
   * 
   * @param principalId
   * @param course
   * @param recursive
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #purgePermissions(String, String, boolean)}
   */
  @Deprecated
  public void purgePermissions(String principalId,
                               Course course,
                               boolean recursive)
    throws PersistenceException;
  
  /**
   * Purges the permissions for the given {@link CourseMembership}
   * 
   * @param principalId
   * @param cm
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #purgePermissions(String, String, boolean)}
   */
  @Deprecated
  public void purgePermissions(String principalId,
                               CourseMembership cm)
    throws PersistenceException;
  
  /**
   * Purges the permissions for the given {@link CourseMembership}.  It will also
   * recursively purge permissions for the users contents.
   * 
   * @param principalId
   * @param cm
   * @param recursive
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #purgePermissions(String, String, boolean)}.
   */
  @Deprecated
  public void purgePermissions(String principalId,
                               CourseMembership cm,
                               boolean recursive)
    throws PersistenceException;

  
  /**
   * Revokes passed in permissions on {@link User} object from principal id.
   * 
   * @param principalId
   * @param user
   * @param perms
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #revokePermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void revokePermissions(String principalId,
                         User user,
                         PermissionType... perms)
    throws PersistenceException;
  
  /**
   * Revokes passed in permissions on {@link User} object from principal id.  If
   * specified, it will also recursively revoke user permissions from the 
   * contents under the user.
   * 
   * @param principalId
   * @param user
   * @param recursive
   * @param perms
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #revokePermissions(String, String, boolean, PermissionType...)}.
   */
  @Deprecated
  void revokePermissions(String principalId,
                         User user,
                         boolean recursive,
                         PermissionType... perms)
    throws PersistenceException;

  /**
   * Revokes only the listed permissions on one location; the deprecated revoke overloads point
   * here.
   */
  void revokePermissions(String principalId,
                         String resourceLocation,
                         boolean contentEditor,
                         PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes the listed permissions on the path and everything under it.
   */
  void revokePermissionsRecurse(String principalId,
                                String resourcePath,
                                PermissionType... permissions)
    throws PersistenceException;

  /**
   * Revokes passed in permissions on {@link Course} object from principal id.
   * 
   * @param principalId
   * @param course
   * @param perms
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #revokePermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void revokePermissions(String principalId,
                         Course course,
                         PermissionType... perms)
    throws PersistenceException;

  /**
   * Revokes passed in permissions on {@link Course} object from principal id.
   * If specified, it will also revoke permission on all contents of the course.
   * 
   * @param principalId
   * @param course
   * @param recursive
   * @param perms
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #revokePermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void revokePermissions(String principalId,
                         Course course,
                         boolean recursive,
                         PermissionType... perms)
    throws PersistenceException;
  
  /**
   * Revokes passed in permissions on {@link CourseMembership} object from principal id.
   * 
   * @param principalId
   * @param membership
   * @param perms
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #revokePermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void revokePermissions(String principalId,
                         CourseMembership membership,
                         PermissionType... perms)
    throws PersistenceException;

  /**
   * Revokes passed in permissions on {@link CourseMembership} object from principal id.
   * 
   * @param principalId
   * @param membership
   * @param recursive
   * @param perms
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #revokePermissions(String, String, boolean, PermissionType...)}
   */
  @Deprecated
  void revokePermissions(String principalId,
                         CourseMembership membership,
                         boolean recursive,
                         PermissionType... perms)
    throws PersistenceException;

  /**
   * Sets all four access flags at once on one location; the form with a recursive flag replaces
   * it.
   */
  @Deprecated
  void updateAccessControl(String principalId,
                           String resourceLocation,
                           boolean read,
                           boolean modify,
                           boolean delete,
                           boolean permissionControl)
    throws PersistenceException;

  /**
   * Sets read, modify, delete and permission control together; recursive also applies them beneath
   * the location.
   */
  void updateAccessControl(String principalId,
                           String resourceLocation,
                           boolean read,
                           boolean modify,
                           boolean delete,
                           boolean permissionControl,
                           boolean recursive)
    throws PersistenceException;

  /**
   * Gets the security/permission principal id from the object.
   * 
   * @param object
   * @return the principal id
   */
  String getPrincipalIdByObject(Identifiable object);

  /**
   * Determines if the permissions are set for the given principal id at the given path.
   * 
   * @param principalId
   * @param resourceLocation
   * @param permissions
   * @return true if the permissions are set
   */
  boolean principalIdHasPermissions(String principalId,
                                    String resourceLocation,
                                    PermissionType... permissions)
    throws PersistenceException;

  /**
   * Determines if the permissions are set for the given principal id at the given resource.
   * 
   * @param principalId
   * @param resource
   * @param permission
   * @return true if the permissions are set
   * @throws PersistenceException
   * @deprecated Use (possibly with different parameters) {@link #principalIdHasPermissions(String, String, PermissionType...)}
   */
  @Deprecated
  boolean principalIdHasPermissions(String principalId,
                                    Resource resource,
                                    PermissionType... permission)
    throws PersistenceException;

  /**
   * Checks to see if the current user can modify the given Resource.
   * 
   * @param resource
   * @return true/false depending on if the user can modify the Resource.
   */
  boolean canUserModify(Resource resource)
    throws PersistenceException;

  /**
   * Checks to see if the current user is the owner of the given Resource.
   * 
   * @param resource
   * @return true/false depending on if the user is an owner of the Resource.
   */
  boolean isOwner(Resource resource)
    throws PersistenceException;

  /**
   * Checks to see if the given user has permissions to the given Resource.
   * 
   * @param user
   * @param resource
   * @param permissionTypes
   * @return true if the user has the permissions
   * @deprecated Use (possibly with different parameters) {@link #principalIdHasPermissions(String, String, PermissionType...)}
   */
  @Deprecated
  public boolean userHasPermissions(User user,
                                    Resource resource,
                                    PermissionType... permissionTypes)
    throws PersistenceException;

  /**
   * Checks to see if the current user is able to delete the given resource.
   * 
   * @param resource to check
   * @return boolean true if the user is allowed to delete the resource, otherwise false
   */
  public boolean canUserDelete(Resource resource)
    throws PersistenceException;

  /**
   * Checks to see if a resource folder is publicly readable.
   * 
   * @param resourcePath to check
   * @return boolean true if the resource is publicly readable, otherwise false
   * @throws PersistenceException if there is an error checking permissions for the given resource path
   */
  public boolean isPubliclyReadable(String resourcePath)
    throws PersistenceException;
  
  /**
   * Whether the current user can read the resource at the path.
   */
  public boolean canUserRead(String resourcePath)
    throws PersistenceException;
}
