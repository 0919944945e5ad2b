package blackboard.platform.rest.publicapi.v1.content;

/**
 * The public form of a content handler that shows no fields of its own.
 */
public class DefaultContentHandlerTOPubV1 implements ContentHandlerTOPubV1
{
}
