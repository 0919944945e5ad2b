package blackboard.persist.impl.mapping;

/**
 * Marks a mapping whose column is a large object; maps holding one report {@code hasLobs()}.
 */
public interface IDbLobMapping extends Mapping
{
}
