package blackboard.platform.security;

/**
 * A domain's collection of tabs.
 */
public class TabCollection extends DomainCollection
{
  public TabCollection()
  {
    super(Type.Tab);
  }
}
