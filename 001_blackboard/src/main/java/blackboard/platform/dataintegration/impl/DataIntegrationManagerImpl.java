/*
 * Delegates the loading and saving of data integrations to one SimpleDAO built from the
 * DataIntegration class's own mapping.
 */
package blackboard.platform.dataintegration.impl;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.dataintegration.DataIntegration;
import blackboard.platform.dataintegration.DataIntegrationManager;

import java.util.List;

/**
 * Data integration manager over the annotation mapping of {@link DataIntegration}.
 */
public class DataIntegrationManagerImpl implements DataIntegrationManager
{
  private final SimpleDAO<DataIntegration> _dao = new SimpleDAO<>(DataIntegration.class);

  @Override
  public List<DataIntegration> loadAllDataIntegrations()
  {
    return _dao.loadAll();
  }

  @Override
  public void saveDataIntegration(DataIntegration integration)
  {
    // Whether this inserts or updates is decided by persist; this method adds no checks of its
    // own.
    _dao.persist(integration);
  }
}
