package blackboard.data.content;

/**
 * A content item that aggregates other content items (folders, content areas, learning modules):
 * loaders build content trees by adding each item to its parent aggregate, and pages offer
 * aggregate-level actions (such as quick edit) on them.
 */
public interface Aggregate extends Folder<Content>
{
}
