package blackboard.platform.dataintegration;

import java.util.List;

/**
 * Loads and saves the data integrations (table data_intgr).
 */
public interface DataIntegrationManager
{
  /**
   * @return every data integration of the system
   */
  List<DataIntegration> loadAllDataIntegrations();

  /**
   * Inserts a new data integration or updates an existing one.
   */
  void saveDataIntegration(DataIntegration integration);
}
