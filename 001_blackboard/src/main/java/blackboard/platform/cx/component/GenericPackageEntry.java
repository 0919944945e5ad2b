package blackboard.platform.cx.component;

/**
 * One entry of an import package, of a given resource type
 * ({@link ImportControl#getNextPackageEntryForResourceType(String)}).
 */
public interface GenericPackageEntry
{
}
