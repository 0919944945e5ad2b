/*
 * Persists two sample objects tagged with a per-run key through SimpleDAO and reloads one by id.
 * It then runs a PostgreSQL full-text query over name and description, which must match only the
 * object whose text contains fruit.
 */
package blackboard.platform.fulltextsearch.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.test.PlatformTestSupport;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sample objects of the full-text search are stored through their annotation mapping and found
 * by a word of their description.
 */
class FTSampleObjectTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void sampleObjectsAreStoredAndFoundByText() throws Exception
  {
    // The run key limits the query to this run's rows, so rows left by earlier runs cannot match.
    String run = "R" + System.nanoTime();
    SimpleDAO<FTSampleObject> dao = new SimpleDAO<>(FTSampleObject.class);
    // The asserts below read back the second and third arguments as description and size.
    FTSampleObject pear = new FTSampleObject("Pear", "a green fruit", 3, run);
    dao.persist(pear);
    dao.persist(new FTSampleObject("Stone", "a grey rock", 9, run));

    FTSampleObject loaded = dao.loadById(pear.getId());
    assertEquals("a green fruit", loaded.getDescription());
    assertEquals(3, loaded.getSize());

    // The simple configuration splits text into words without language rules, and coalesce keeps a
    // null column from making the whole text null; plainto_tsquery turns the search word into a
    // query, so Pear matches fruit and Stone does not.
    try (JdbcQueryHelper q = new JdbcQueryHelper("SELECT name FROM ft_sample_object WHERE test_run_key = ? AND "
        + "to_tsvector('simple', coalesce(name, '') || ' ' || coalesce(description, '')) @@ plainto_tsquery('simple', ?)"))
    {
      q.setString(1, run).setString(2, "fruit");
      ResultSet rs = q.executeQuery();
      rs.next();
      assertEquals("Pear", rs.getString(1));
      // Exactly one row matched.
      assertEquals(false, rs.next());
    }
  }
}
