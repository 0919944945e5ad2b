/*
 * The setup removes the definition row and every association of deployment pk 4711 left by earlier
 * runs, then inserts a report definition. The test persists an association for that deployment,
 * adds two tags and one parameter value bound to the definition's id, and loads it back by id and
 * by deployment with different boolean flags. Finally it deletes the tags and reloads the
 * association.
 */
package blackboard.platform.reporting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.DeploymentBundleAssociation;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A deployment's bundle association is saved with tags and parameter values and loaded back with
 * them, once per association.
 */
public class BundleAssociationDAOTest
{
  private static final String NAME = "test.bundleassoc.survey";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      stmt.executeUpdate("DELETE FROM report_def WHERE persistent_name = '" + NAME + "'");
      // This pk 4711 matches the deployment id built in the test, so the later check that exactly
      // one association exists still holds on reruns.
      stmt.executeUpdate("DELETE FROM report_bundle_assoc WHERE deployment_pk1 = 4711");
      stmt.executeUpdate("INSERT INTO report_def (persistent_name, name, title, package_name, provider, definition_file) "
                         + "VALUES ('" + NAME + "', 'Survey', 'Survey results', 'testpkg', 'BIRT', 'survey.rptdesign')");
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void savesAndLoadsTagsAndParameters() throws Exception
  {
    ReportDefinition def = ReportDefinitionDbLoader.Default.getInstance().loadByName(NAME, null);
    Id deploymentId = Id.generateId(Deployment.DATA_TYPE, 4711);
    BundleAssociationDAO dao = BundleAssociationDAO.getInstance();
    DeploymentBundleAssociation assoc = new DeploymentBundleAssociation();
    assoc.setDeploymentId(deploymentId);
    // Persisting assigns the id that every later DAO call uses.
    dao.persist(assoc);

    dao.addTag(assoc.getId(), "h8piz-term-1");
    dao.addTag(assoc.getId(), "h8piz-dept-2");
    dao.addParameter(assoc.getId(), new ReportDefinitionParameterValue(def.getId(), "param#term", "2026"));

    BundleAssociation loaded = dao.loadById(assoc.getId(), true, true);
    assertEquals(2, loaded.getTags().size());
    // The list comparison depends on ReportDefinitionParameterValue's equals, with definition id,
    // name and value as given.
    assertEquals(List.of(new ReportDefinitionParameterValue(def.getId(), "param#term", "2026")), loaded.getParameters());

    List<BundleAssociation> byDeployment = dao.loadAllByAssociatedElementId(deploymentId, true, false);
    // Exactly one association, since the setup cleared this deployment's earlier ones.
    assertEquals(1, byDeployment.size());
    assertEquals(deploymentId, byDeployment.get(0).getDeploymentId());

    dao.deleteAllTags(assoc.getId());
    // After all tags are deleted, getTags returns null rather than an empty list.
    assertEquals(null, dao.loadById(assoc.getId(), true, false).getTags());
  }
}
