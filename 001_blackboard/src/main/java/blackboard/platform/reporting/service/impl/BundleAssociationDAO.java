/*
 * Loads and stores bundle associations together with their tag links and parameter-value rows.
 * Loads build one join query over the association table. It can be left-outer-joined to the tag
 * link and tag tables and to the parameter table. unmarshallHeavyLoad then folds the flattened
 * rows back into one object per association id, with its tags and parameters attached. Writes are
 * single-row inserts and bulk deletes keyed by association id. The nested map wrapper decides the
 * concrete class of each loaded row; only rows with a valid deployment id can be loaded.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMapWrapper;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.DeploymentBundleAssociation;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.tagging.service.TagDbPersister;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BundleAssociationDAO extends SimpleDAO<BundleAssociation> {

    /**
     * Table aliases for the join queries; the tag join refers back to the link-table alias to
     * reach the tag id.
     */
    private static final String BUNDLE_ASSOC_ALIAS = "rba";
    private static final String BUNDLE_ASSOC_TAG_ALIAS = "rbat";
    private static final String BUNDLE_ASSOC_PARAM_ALIAS = "rbapr";
    private static final String TAG_ALIAS = "t";
    
    public BundleAssociationDAO() {
        super(new BundleAssociationDbMap());
        // Ties the DAO's operations to the BundleAssociation permission target.
        getDAOSupport().setPermissionTarget("BundleAssociation");
    }

    /**
     * Each call constructs a new DAO instead of returning a shared one.
     */
    public static final BundleAssociationDAO getInstance() {
        return new BundleAssociationDAO();
    }
    
    /**
     * With loadTags or loadParams set, the join can return several rows for the one id;
     * unmarshallHeavyLoad merges them, so the first list element holds everything found.
     */
    public BundleAssociation loadById(Id id, boolean loadTags, boolean loadParams) throws PersistenceException, KeyNotFoundException {
        SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), BUNDLE_ASSOC_ALIAS);
        query.getCriteria().add( query.getCriteria().equal("id", id) );
        if (loadTags) {
            addTagJoin(query);
        }
        if (loadParams) {
            addParameterJoin(query);
        }
        getDAOSupport().execute(query);
        List<BundleAssociation> list = unmarshallHeavyLoad(query.getResults());
        // No row for the id gives a KeyNotFoundException carrying the localized platform message
        // instead of a null result.
        if(list.size() == 0) {
        	BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("platform");
			throw new KeyNotFoundException(bundle.getString("db.persist.err.not.found"));
		}	
		return (list.get(0));
    }
    
    /**
     * Only deployment ids are accepted; any other data type throws RuntimeException before a query
     * is built or run.
     */
    public List<BundleAssociation> loadAllByAssociatedElementId(Id id, boolean loadTags, boolean loadParams) {
        SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), BUNDLE_ASSOC_ALIAS);
        Criteria criteria = query.getCriteria();
        DataType dataType = id.getDataType();
        if (Deployment.DATA_TYPE.equals(dataType)) {
            criteria.add( criteria.equal("deploymentId", id) );
            if (loadTags) {
                addTagJoin(query);
            }
            if (loadParams) {
                addParameterJoin(query);
            }
            getDAOSupport().execute(query);
            return unmarshallHeavyLoad(query.getResults());
        }
        else {
            throw new RuntimeException("Unsupported associated element id provided");
        }
    }
    
    /**
     * Removes only the link rows for the association; the Tag rows they pointed to remain.
     */
    public void deleteAllTags(Id bundleAssocId) {
        DeleteQuery query = new DeleteQuery(AnnotationMappingFactory.getMap(BundleAssociationTag.class));
        query.getCriteria().add(query.getCriteria().equal("bundleAssocId", bundleAssocId));
        getDAOSupport().execute(query);
    }
    
    /**
     * NOTE: This does not validate the passed in tag is not already assigned to the BundleAssociation.
     *       It is assumed any client would first check if the tag was already
     *       assigned before attempting to assign a tag again.
     *
     * @param bundleAssocId
     * @param tag
     * @throws PersistenceException, ValidationException 
     */
    public void addTag(Id bundleAssocId, String tag) throws PersistenceException, ValidationException {
        //  First check if tag already exists, if not create it
        Tag aTag = null;
        // Reuses an existing Tag with this value; if the loader reports none, a new Tag is
        // persisted first so its Id exists for the link row below.
        try {
            aTag = TagDbLoader.Default.getInstance().loadByTagValue(tag);
        }
        catch (KeyNotFoundException knfe) {
            aTag = new Tag(tag);
            TagDbPersister.Default.getInstance().persist(aTag);
        }
        BundleAssociationTag baTag = new BundleAssociationTag(bundleAssocId, aTag.getId());
        InsertQuery query = new InsertQuery(AnnotationMappingFactory.getMap(BundleAssociationTag.class), baTag);
        getDAOSupport().execute(query);
    }
    
    public void deleteAllParameters(Id bundleAssocId) {
        DeleteQuery query = new DeleteQuery(BundleAssociationParameterValueMappingFactory.getMap());
        query.getCriteria().add(query.getCriteria().equal("bundleAssociationId", bundleAssocId));
        getDAOSupport().execute(query);
    }
    
    /**
     * Copies the report definition id, name and value into a row keyed by the association id; no
     * existing row is checked for, so repeated calls insert repeated rows.
     */
    public void addParameter(Id bundleAssocId, ReportDefinitionParameterValue param) {
        BundleAssociationParameterValue baParam = new BundleAssociationParameterValue(bundleAssocId, param.getReportDefinitionId(), 
                                                                                      param.getName(), param.getValue());
        InsertQuery query = new InsertQuery(BundleAssociationParameterValueMappingFactory.getMap(), baParam);
        getDAOSupport().execute(query);
    }
    
    private void addTagJoin(SimpleJoinQuery query) {
        // Left outer joins keep associations that have no tags in the results: the link table
        // joins on bundleAssocId equal to the association id, and the tag table joins on its id
        // equal to the link row's tagId.
        query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, AnnotationMappingFactory.getMap(BundleAssociationTag.class), BUNDLE_ASSOC_TAG_ALIAS, "bundleAssocId", "id", false);
        query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, TagDbMap.MAP, TAG_ALIAS, "id", BUNDLE_ASSOC_TAG_ALIAS, "tagId", true);
    }
    
    private void addParameterJoin(SimpleJoinQuery query) {
        // Left outer, so associations without stored parameters still come back.
        query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, BundleAssociationParameterValueMappingFactory.getMap(), BUNDLE_ASSOC_PARAM_ALIAS, "bundleAssociationId", "id", true);
    }
    
    /**
     * Unmarshall the result set.  Will need to recompile the BundleAssociation if the tags or parameters
     * are requested to be loaded.
     * 
     * @param results
     * @return the distinct BundleAssociations found in the results
     */
    private List<BundleAssociation> unmarshallHeavyLoad(List<List<Identifiable>> results) {
        // The list keeps associations in the order first seen, and the map finds the stored
        // instance when the same id appears in a later row.
        List<BundleAssociation> bAssocs = new ArrayList<BundleAssociation>();
        Map<Id, BundleAssociation> baMap = new HashMap<Id, BundleAssociation>();

        for (List<Identifiable> row : results) {
            // Reset for each row, so tags and parameters attach to the association found earlier
            // in the same row; the association must come before them in the row. A null from an
            // unmatched outer join fails every instanceof test and is skipped.
            BundleAssociation currentBundleAssoc = null;
            for (Identifiable obj : row) {
                if (obj instanceof BundleAssociation) {
                    currentBundleAssoc = (BundleAssociation) obj;
                    Id key = currentBundleAssoc.getId();
                    // Example: association A with tags x and y and parameters p and q yields four
                    // joined rows, each with A. The first row stores A, and the next three reuse
                    // that instance, so all tags and parameters build up on one object.
                    if (baMap.containsKey(key)) {
                        //  We have encountered this BundleAssociation before, get the instance we've stored in memory
                        currentBundleAssoc = baMap.get(key);
                    }
                    else {
                        bAssocs.add(currentBundleAssoc);
                        baMap.put(key, currentBundleAssoc);
                    }
                }
                else if (obj instanceof Tag) {
                    Tag tag = (Tag) obj;
                    // In the example above each tag arrives twice, once per parameter row; the
                    // contains check adds it only the first time.
                    if (currentBundleAssoc.getTags() == null || !currentBundleAssoc.getTags().contains(tag) ) {
                        currentBundleAssoc.addTag((Tag)obj);
                    }
                }
                else if (obj instanceof BundleAssociationParameterValue) {
                    BundleAssociationParameterValue param = (BundleAssociationParameterValue) obj;
                    if (currentBundleAssoc.getParameters() == null || !currentBundleAssoc.getParameters().contains(param) ) {
                        // Stored on the association as a ReportDefinitionParameterValue built from
                        // the row's report definition id, name and value.
                        ReportDefinitionParameterValue rdParam = new ReportDefinitionParameterValue(param.getReportDefinitionId(),
                                                                                                    param.getName(), param.getValue());
                        currentBundleAssoc.addParameter(rdParam);
                    }
                }
            }
        }
        // Holds each distinct association once, in first-seen order; it is empty when the query
        // matched nothing.
        return bAssocs;
    }
    
    /**
     * Map wrapper to instantiate the correct type of BundleAssociation based on what id is set.
     * Current implementation only has a DeploymentBundleAssociation.
     */
    private static class BundleAssociationDbMap extends DbObjectMapWrapper {

        public BundleAssociationDbMap() {
            super(AnnotationMappingFactory.getMap(BundleAssociation.class));
        }
        
        /**
         * Reads the deploymentId column of the current row through its mapping before the object
         * exists. A valid id yields a DeploymentBundleAssociation, and any other value throws, so
         * every loaded row must carry a deployment id.
         */
        @Override
        public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException {
            //  What kind of BundleAssocation is this?
            Id associatedId = null;
            Mapping map = this.getMapping("deploymentId");
            associatedId = (Id) map.unmarshall(DatabaseContainer.getDefaultInstance(), rst, strTableAlias);
            if (Id.isValid(associatedId)) {
                return new DeploymentBundleAssociation();
            }
            else {
                throw new RuntimeException("Unrecognized BundleAssociation type encountered");
            }
        }

        @Override
        public DbUnmarshaller getUnmarshaller() {
            // Both unmarshallers are given this wrapper rather than the wrapped map, so they see
            // its newObjectInstance override.
            return new DbBbObjectMapUnmarshaller(this);        }

        @Override
        public DbUnmarshaller getUnmarshaller(String alias) {
            return new DbBbObjectMapUnmarshaller(this, alias);
        }
        
    }
}
