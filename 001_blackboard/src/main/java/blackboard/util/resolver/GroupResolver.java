/*
 * Answers "group" tokens for one group fixed at construction, matching the method name without
 * regard to case; "pk_string" and "id" both give the external primary key, "title" and "name" the
 * title.
 */
package blackboard.util.resolver;

import blackboard.data.course.Group;

/**
 * Resolves the "group" tokens: identifiers and title of a course group.
 */
public class GroupResolver implements ResolverComponent
{
  private static final String[] DEFAULT_KEYS = { "group" };

  private final Group _group;

  public GroupResolver(Group group)
  {
    _group = group;
  }

  @Override
  public String[] getKeys()
  {
    return DEFAULT_KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    if (_group == null || method == null)
    {
      return null;
    }
    if (method.equalsIgnoreCase("pk_string") || method.equalsIgnoreCase("id"))
    {
      return _group.getId().toExternalString();
    }
    if (method.equalsIgnoreCase("title") || method.equalsIgnoreCase("name"))
    {
      return _group.getTitle();
    }
    if (method.equalsIgnoreCase("batch_uid"))
    {
      return _group.getBatchUid();
    }
    if (method.equalsIgnoreCase("uuid"))
    {
      return _group.getUuid();
    }
    // A null group, a null method or any other name gives null, so the token is left unresolved.
    return null;
  }
}
