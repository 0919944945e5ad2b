/*
 * Declares string keys naming the attributes of a content status record, adding to the keys
 * inherited from BbObjectDef.
 */
package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface ContentStatusDef extends BbObjectDef
{
  /**
   * Each value is the camel-case form of its constant's name, so the keys are used as literal
   * attribute names.
   */
  String USER_ID = "UserId";

  String REVIEWED_DATE = "ReviewedDate";

  String PASSES_RULE = "PassesRule";

  String AVAIL_GROUP = "AvailGroup";

  String CONTENT_ID = "ContentId";

  String USER = "User";

  String MEMBERSHIP = "Membership";

  String STATE = "State";
}
