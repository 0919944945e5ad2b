package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Marks a service of which one instance serves the whole process.
 */
@PublicAPI
public interface SingletonService
{
}
