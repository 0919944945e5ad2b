/*
 * Saves and deletes content review status rows. persist stamps a record that has no valid id yet
 * with the current time as its review date, then saves it through a map filtered to the five
 * stored fields. Each delete matches rows on UserId and/or ContentId using the full map.
 * cleanStatus removes the statuses of a content item and, when it is a folder but not a Bb page,
 * recurses through its loaded children.
 */
package blackboard.persist.content.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentStatusDbPersister;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.ExceptionUtil;

import java.util.Calendar;
import java.util.List;

public class ContentStatusDbPersisterImpl extends NewBaseDbPersister<ContentStatus> implements
        ContentStatusDbPersister
{
    /**
     * Only stored columns are listed; PassesRule and AvailGroup are left out.
     */
    private final String[] _statusFields = new String[] { "id", "UserId", "ContentId", "State",
            "ReviewedDate" };

    private final DbObjectMap _map;

    public ContentStatusDbPersisterImpl()
    {
        super(false);
        _map = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
    }

    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion)
    {
        super.init(pm, appVersion);
    }

    @Override
    public void persist(ContentStatus contentStatus) throws ValidationException, PersistenceException
    {
        // Only a new record gets the current time; an existing record keeps whatever review date
        // it holds.
        if(!_pm.isValidId(contentStatus.getId()))
        {
            final Calendar calendar = Calendar.getInstance();
            contentStatus.setReviewedDate(calendar);
        }
        // The third argument is null.
        super.doPersist(_map, contentStatus, null);
    }

    @Override
    public void delete(Id userId, Id contentId) throws PersistenceException
    {
        final DeleteQuery deleteQuery = new DeleteQuery(ContentStatusDbMap.MAP);
        final Criteria c = deleteQuery.getCriteria();
        final CriterionBuilder cb = c.createBuilder();
        // Both conditions must hold, so only that user's row for that content is removed.
        c.add(cb.equal("UserId", userId));
        c.add(cb.equal("ContentId", contentId));
        deleteQuery.run();
    }

    @Override
    public void delete(Id contentId) throws PersistenceException
    {
        final DeleteQuery deleteQuery = new DeleteQuery(ContentStatusDbMap.MAP);
        final Criteria c = deleteQuery.getCriteria();
        final CriterionBuilder cb = c.createBuilder();
        // Removes the status rows of every user for this content.
        c.add(cb.equal("ContentId", contentId));
        deleteQuery.run();
    }

    @Override
    public void cleanStatus(final Content content) throws PersistenceException
    {
        // The item's own statuses are deleted before its children are loaded and cleaned.
        delete(content.getId());
        if (content.getIsFolder() && !content.getIsBbPage())
        {
            final List<Content> children = ContentDbLoader.Default.getInstance().loadChildren(content.getId());
            // cleanStatus throws a checked exception, which a plain forEach consumer cannot, so it
            // is wrapped. Recursion is depth-first, reaching nested folders to any depth.
            children.stream().forEach(ExceptionUtil.uncheckedConsumer(this::cleanStatus));
        }
    }
}
