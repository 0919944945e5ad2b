package blackboard.platform.cx.component;

/**
 * Import log of a content-exchange component ({@link ImportControl#getLogger()}): records information
 * about the objects of one import run so it can be linked back to its source.
 */
public interface CxComponentLogger
{
}
