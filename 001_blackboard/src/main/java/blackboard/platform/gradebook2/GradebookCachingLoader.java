package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Short-lived in-memory cache of gradable items and grading schemas, for code that resolves the
 * same column or schema for many grades. Saving a gradable item flushes it (see
 * GradableItemDAO); entries also expire after a minute so changes made elsewhere show up.
 */
public final class GradebookCachingLoader
{
  private static final GradebookCachingLoader INSTANCE = new GradebookCachingLoader();

  /**
   * Size limits bound memory. An entry is dropped one minute after it was cached, even if it is
   * read often meanwhile.
   */
  private final Cache<Id, GradableItem> _items =
      CacheBuilder.newBuilder().maximumSize(5000).expireAfterWrite(1, TimeUnit.MINUTES).build();

  /**
   * Holds fewer entries than the item cache, with the same one-minute expiry.
   */
  private final Cache<Id, GradingSchema> _schemas =
      CacheBuilder.newBuilder().maximumSize(2000).expireAfterWrite(1, TimeUnit.MINUTES).build();

  private GradebookCachingLoader()
  {
  }

  public static GradebookCachingLoader getInstance()
  {
    return INSTANCE;
  }

  /**
   * @throws KeyNotFoundException when there is no such item
   */
  public GradableItem getGradableItemById(Id gradableItemId) throws KeyNotFoundException
  {
    // The check and put are not atomic. Two threads that miss together both load, and the later
    // put wins.
    GradableItem item = _items.getIfPresent(gradableItemId);
    if (item == null)
    {
      // A missing item throws before the put, so misses are never cached.
      item = GradableItemDAO.get().loadById(gradableItemId);
      // Callers get the cached instance itself. Changing it changes what others read until it
      // expires or is flushed.
      _items.put(gradableItemId, item);
    }
    return item;
  }

  /**
   * @return the schema with its symbols
   * @throws KeyNotFoundException when there is no such schema
   */
  public GradingSchema getGradingSchemaById(Id gradingSchemaId) throws KeyNotFoundException
  {
    GradingSchema schema = _schemas.getIfPresent(gradingSchemaId);
    if (schema == null)
    {
      schema = GradingSchemaDAO.get().loadById(gradingSchemaId);
      // Symbols are loaded before caching, so every reader gets the schema with its symbols.
      schema.initSymbols();
      _schemas.put(gradingSchemaId, schema);
    }
    return schema;
  }

  /**
   * Drops the cached item, after it was saved or deleted.
   */
  public void flushByGradableItemId(Id gradableItemId)
  {
    // Only this item is dropped. Cached schemas are kept.
    _items.invalidate(gradableItemId);
  }

  /**
   * Drops the cached schema, after it was saved or deleted.
   */
  public void flushByGradingSchemaId(Id gradingSchemaId)
  {
    _schemas.invalidate(gradingSchemaId);
  }
}
