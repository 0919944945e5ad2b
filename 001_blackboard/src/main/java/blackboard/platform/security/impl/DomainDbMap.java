package blackboard.platform.security.impl;

import blackboard.data.BbAttribute;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainStatistics;

/**
 * Maps {@link Domain}s to the domain table: the full map, a lightweight map (identity and flags
 * only, for membership lookups) and a statistics map (adds the collection sizes, counted by the
 * database function domain_coll_count and the number of administrators).
 */
public final class DomainDbMap
{
  /** Full domain map. */
  public static final DbObjectMap MAP = new DbBbObjectMap(Domain.class, "domain");

  /** Identity, title and flags only. */
  public static final DbObjectMap LIGHTWEIGHT_MAP = new DbBbObjectMap(Domain.class, "domain");

  /** Full map plus the sizes of the domain's collections. */
  public static final DbObjectMap STATISTICS_MAP = new DbBbObjectMap(DomainStatistics.class, "domain");

  static
  {
    addCommon(MAP);
    MAP.addMapping(new StringMapping("description", "description", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("homeUrl", "home_url", Use.INPUT, Use.INPUT, false));

    // The lightweight map has no description or home URL, so domains it loads leave them unset.
    addCommon(LIGHTWEIGHT_MAP);

    addCommon(STATISTICS_MAP);
    // Mapped with Use.NONE in both positions, so saving through the statistics map never writes
    // these columns.
    STATISTICS_MAP.addMapping(new StringMapping("description", "description", Use.NONE, Use.NONE, false));
    STATISTICS_MAP.addMapping(new StringMapping("homeUrl", "home_url", Use.NONE, Use.NONE, false));
    // Each count runs in SQL. For example, userCount becomes domain_coll_count(pk1, 'U').
    STATISTICS_MAP.addMapping(countMapping("userCount", "U"));
    STATISTICS_MAP.addMapping(countMapping("courseCount", "C"));
    STATISTICS_MAP.addMapping(countMapping("organizationCount", "O"));
    STATISTICS_MAP.addMapping(countMapping("tabCount", "T"));
    STATISTICS_MAP.addMapping(countMapping("moduleCount", "M"));
    FunctionMapping admins = new FunctionMapping("adminCount", "domain_admin_count", Use.NONE, Use.NONE);
    // The column name is passed as SQL text, so the count is computed for each row's domain.
    admins.addLiteralParameter("pk1");
    admins.setResultType(BbAttribute.Type.INTEGER);
    STATISTICS_MAP.addMapping(admins);
  }

  private DomainDbMap()
  {
  }

  private static void addCommon(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", Domain.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    map.addMapping(new StringMapping("batchUid", "batch_uid", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("title", "title", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("isDefault", "default_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("isManual", "manual_ind", Use.INPUT, Use.INPUT, false));
  }

  /**
   * @param collectionType the DomainCollection.Type code counted
   */
  private static FunctionMapping countMapping(String name, String collectionType)
  {
    FunctionMapping count = new FunctionMapping(name, "domain_coll_count", Use.NONE, Use.NONE);
    count.addLiteralParameter("pk1");
    // Wrapped in quotes to form a SQL string literal. The code must therefore not contain a quote.
    count.addLiteralParameter("'" + collectionType + "'");
    count.setResultType(BbAttribute.Type.INTEGER);
    return count;
  }
}
