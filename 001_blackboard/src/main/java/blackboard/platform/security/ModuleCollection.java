package blackboard.platform.security;

/**
 * A domain's collection of portal modules.
 */
public class ModuleCollection extends DomainCollection
{
  public ModuleCollection()
  {
    super(Type.Module);
  }
}
