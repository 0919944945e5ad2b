/*
 * Loads and saves Term records through a cached DAO whose column mapping comes from the
 * annotations on Term. Each lookup builds a query (a named external query, a simple column match
 * or a caller-supplied search) and passes it to the DAO support object, which returns a list or a
 * single match.
 */
package blackboard.platform.term.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.term.TermSearch;
import blackboard.platform.term.Term;

import java.util.List;

public class TermDAO extends SimpleCachedDAO<Term> {

    /**
     * Private, so instances come only from get(); each one is wired to the shared TermCache
     * instance and uses "Term" as its permission target.
     */
    private TermDAO() {
        super(Term.class, TermCache.getInstance());
        getDAOSupport().setPermissionTarget("Term");
    }

    /**
     * Builds a new DAO on every call rather than handing out a shared one.
     */
    public static TermDAO get() {
        return new TermDAO();
    }

    public DbObjectMap getMap() {
        return AnnotationMappingFactory.getMap(Term.class);
    }

    public List<Term> loadTerms(boolean onlyAvailable) {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("core/term/term.load_terms_with_course_counts");
        // The flag is bound as a variable of the named query; the map and TermResultHandler then
        // turn each row into a Term.
        query.setVariable("onlyAvailable", onlyAvailable);
        query.addMap(getMap());
        query.setResultHandler(new TermResultHandler());
        return getDAOSupport().loadList(query);
    }

    public List<Term> loadByName(String name) {
        SimpleSelectQuery q = new SimpleSelectQuery(getMap());
        q.addWhere("name", name);
        return getDAOSupport().loadList(q);
    }

    public Term loadBySourcedidId(String sourcedidId) throws KeyNotFoundException, PersistenceRuntimeException {
        SimpleSelectQuery q = new SimpleSelectQuery(getMap());
        q.addWhere("sourcedidId", sourcedidId);
        // load expects one match and declares KeyNotFoundException when there is none, which
        // TermManagerImpl turns into a null result.
        return getDAOSupport().load(q);
    }

    public List<Term> loadByTermSearch(TermSearch termSearch) {
        return getDAOSupport().loadList(termSearch.getQuery());
    }

    @Override
    public void persist(Term term) throws PersistenceRuntimeException {
        // Clean terms are skipped and nothing is written; TermManagerImpl.saveTerm checks the same
        // flag before stamping the modified date.
        if (term.getIsDirty()) {
            super.persist(term);
        }
    }
}
