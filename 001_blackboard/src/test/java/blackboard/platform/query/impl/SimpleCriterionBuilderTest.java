/*
 * Saves three terms whose names share a per-run prefix, then runs two select queries built from
 * Criteria and ordering builders over the term mapping. Each query goes through the database
 * persistence manager, and its results are reduced to name suffixes for comparison. The terms are
 * removed after the class.
 */
package blackboard.platform.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;
import blackboard.platform.term.TermManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Criteria and orderings become the WHERE and ORDER BY of a select over the term table.
 */
class SimpleCriterionBuilderTest
{
  /**
   * A nanoTime suffix makes the prefix unique to this run, so terms from other runs never match
   * the LIKE patterns.
   */
  private static final String PREFIX = "crit" + System.nanoTime();
  private static final List<Term> TERMS = new ArrayList<>();

  @BeforeAll
  static void makeTerms() throws Exception
  {
    PlatformTestSupport.start();
    TermManager mgr = TermManagerFactory.getInstance();
    for ( String suffix : new String[] { "-alpha", "-Beta", "-gamma" } )
    {
      Term t = new Term();
      t.setName( PREFIX + suffix );
      // Only -gamma is unavailable, which the isFalsy criterion below singles out.
      t.setIsAvailable( !suffix.equals( "-gamma" ) );
      mgr.saveTerm( t );
      TERMS.add( t );
    }
  }

  @AfterAll
  static void removeTerms()
  {
    TERMS.forEach( t -> TermManagerFactory.getInstance().removeTerm( t.getId() ) );
  }

  private static List<String> names( SimpleSelectQuery query ) throws Exception
  {
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery( query );
    List<String> names = new ArrayList<>();
    for ( Object o : query.getResults() )
    {
      // Cutting the prefix leaves just the suffixes to compare, for example "-Beta".
      names.add( ( (Term) o ).getName().substring( PREFIX.length() ) );
    }
    return names;
  }

  @Test
  void likeInNotAndOrderByLowerCase() throws Exception
  {
    DbObjectMap map = AnnotationMappingFactory.getMap( Term.class );

    SimpleSelectQuery query = new SimpleSelectQuery( map );
    Criteria c = query.getCriteria();
    // The pattern is upper-cased but still matches the mixed-case names, so the true flag makes
    // the match ignore case.
    c.add( c.like( "name", PREFIX.toUpperCase() + "%", true ) );
    // NOT IN excludes -gamma, leaving -alpha and -Beta.
    c.add( c.not( c.in( "name", PREFIX + "-gamma" ) ) );
    // Descending on lower-cased names puts "-beta" before "-alpha"; on raw names 'B' (66) sorts
    // below 'a' (97), so -alpha would come first.
    query.getOrderBy().add( new LowerCaseOrderBuilder( map.getAliasTableName() ).descending( "name" ) );
    assertEquals( List.of( "-Beta", "-alpha" ), names( query ) );

    SimpleSelectQuery orQuery = new SimpleSelectQuery( map );
    Criteria o = orQuery.getCriteria();
    // With false the match keeps case; the prefix is lower case, so all three terms match.
    o.add( o.like( "name", PREFIX + "%", false ) );
    // The OR keeps -alpha, matched by "-ALPHA" ignoring case, and -gamma, whose isAvailable is
    // false; -Beta matches neither.
    o.add( o.or( o.equal( "name", PREFIX + "-ALPHA", true ), o.isFalsy( "isAvailable" ) ) );
    // A plain ascending sort on raw names puts "-alpha" before "-gamma".
    orQuery.getOrderBy().add( orQuery.getOrderBy().ascending( "name" ) );
    assertEquals( List.of( "-alpha", "-gamma" ), names( orQuery ) );
  }
}
