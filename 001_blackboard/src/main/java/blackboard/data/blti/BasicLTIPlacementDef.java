/*
 * Property names for BasicLTIPlacement. Each value equals the def attribute on one of that class's
 * @Column fields, so renaming a constant's value means renaming that def too.
 */
package blackboard.data.blti;

import blackboard.data.IdentifiableDef;

public interface BasicLTIPlacementDef extends IdentifiableDef {

  public static final String BASIC_LTI_DOMAIN_CONFIG_ID = "domainConfigId";
  public static final String LTI_MESSAGE_ID = "ltiMessageId";
  public static final String CUSTOM_PARAMETERS = "customParameters";
  public static final String DESCRIPTION = "description";
  public static final String HANDLE = "handle";
  public static final String ICON = "icon";
  public static final String KEY = "authKey";
  public static final String NAME = "name";
  public static final String SECRET = "authSecret";
  public static final String TYPE = "type";
  public static final String URL = "url";
  /**
   * This keeps the ind suffix, unlike most names here, because it must equal the def on the
   * available_ind column.
   */
  public static final String AVAILABLE = "availableInd";
  public static final String LAUNCH_NEW_WINDOW = "launchNewWindow";
  public static final String AUTHOR_ID = "authorId";
  public static final String INSTRUCTOR_CREATED = "instructorCreated";
  public static final String AUTO_CREATED = "autoCreated";
  public static final String ALLOW_STUDENTS = "allowStudents";

}
