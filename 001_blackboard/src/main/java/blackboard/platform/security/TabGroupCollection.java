package blackboard.platform.security;

/**
 * A domain's collection of tab groups.
 */
public class TabGroupCollection extends DomainCollection
{
  public TabGroupCollection()
  {
    super(Type.TabGroup);
  }
}
