package blackboard.platform.blti;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainConfig.Status;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Loads and maintains the domain configurations of LTI tool providers: the key, secret and
 * settings that apply to launches to a domain.
 */
public interface BasicLTIDomainConfigManager
{
  /**
   * Each load method throws KeyNotFoundException when no configuration matches, instead of
   * returning null.
   */
  BasicLTIDomainConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException;

  BasicLTIDomainConfig loadById(Id id) throws KeyNotFoundException;

  /** @return the config of the domain, matched through its hosts */
  BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException;

  BasicLTIDomainConfig loadByClientId(String clientId) throws KeyNotFoundException;

  BasicLTIDomainConfig loadByDeploymentId(String deploymentId) throws KeyNotFoundException;

  List<BasicLTIDomainConfig> loadAll();

  List<BasicLTIDomainConfig> loadAllWithCounts();

  List<Course> loadAssociatedCoursesById(Id id);

  void deleteById(Id id);

  /**
   * Deletes each listed configuration.
   */
  void deleteByIds(List<Id> ids);

  BasicLTIDomainConfig save(BasicLTIDomainConfig config);

  /**
   * One status is applied to every listed configuration.
   */
  void setStatus(List<Id> domainConfigIds, Status status);

  /** @return the config of the domain, created with the default settings when there is none */
  BasicLTIDomainConfig ensureDomainConfig(String domain);

  /**
   * Only builds a configuration with default settings; save it to store it.
   */
  BasicLTIDomainConfig generateNewDefaultConfig();

  BasicLTIDomainConfig generateNewDefaultConfig(String ltiVersion);

  void saveLTITool(BasicLTIDomainConfig config, String toolJson) throws IOException;
}
