/*
 * Takes one term through the TermManager from the factory. The term is saved with a nanoTime-based
 * name, then loaded by id, by name and from the full list. A second save with the same name is
 * refused, and the term is gone after removal.
 */
package blackboard.platform.term.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintRuntimeException;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;
import blackboard.platform.term.TermManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TermManagerImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void termIsSavedLoadedListedAndRemoved() throws Exception
  {
    TermManager mgr = TermManagerFactory.getInstance();
    String name = "Spring " + System.nanoTime();
    Term term = new Term();
    term.setName( name );
    term.setIsAvailable( true );
    mgr.saveTerm( term );

    assertEquals( name, mgr.loadTerm( term.getId() ).getName() );
    // Only the first match is checked; the unique name makes it the only one.
    assertEquals( term.getId(), mgr.loadTermsByName( name ).get( 0 ).getId() );
    assertTrue( mgr.loadTerms( true ).stream().anyMatch( t -> t.getId().equals( term.getId() ) ) );

    Term clash = new Term();
    clash.setName( name );
    // The clash has the same name, so the save breaks a uniqueness constraint and throws the
    // runtime exception rather than a checked one.
    assertThrows( PersistenceConstraintRuntimeException.class, () -> mgr.saveTerm( clash ) );

    mgr.removeTerm( term.getId() );
    assertThrows( KeyNotFoundException.class, () -> mgr.loadTerm( term.getId() ) );
  }
}
