package blackboard.platform.rest.publicapi.v1.content;

/**
 * The content handler of a content item as the public REST API (v1) shows it; each handler's
 * provider names the class (with a public no-argument constructor) that carries its fields.
 */
public interface ContentHandlerTOPubV1
{
}
