package blackboard.platform.reporting;

/**
 * A bundle association with a deployment (its deployment id is set).
 */
public class DeploymentBundleAssociation extends BundleAssociation
{
}
