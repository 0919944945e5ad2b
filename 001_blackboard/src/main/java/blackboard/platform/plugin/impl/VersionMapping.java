/*
 * Lets the persistence layer store a Version in five columns and read it back, through either a
 * query result or the out parameters of a stored procedure. Every method relies on the same fixed
 * order held in _columns: major, minor, patch, pre-release and build metadata. The first three are
 * integers and the last two are strings. A null Version is written as five NULLs, and a NULL major
 * column reads back as null.
 */
package blackboard.platform.plugin.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.platform.plugin.Version;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps a {@link Version} onto five columns: major, minor and patch numbers, pre-release and build
 * metadata. A null major number reads back as no version.
 */
public class VersionMapping extends AbstractMapping
{
  /**
   * Order matters: the read and write methods address the columns by their index here and by
   * offsets from the start position.
   */
  private final String[] _columns;

  public VersionMapping(String strName, String majorColumn, String minorColumn, String patchColumn,
                        String preReleaseColumn, String buildMetadataColumn, Use eInsertUse, Use eUpdateUse,
                        boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _columns = new String[] { majorColumn, minorColumn, patchColumn, preReleaseColumn, buildMetadataColumn };
  }

  @Override
  public String[] getColumns()
  {
    // Returns a copy so a caller cannot reorder or replace the stored column names.
    return _columns.clone();
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException,
      PersistenceException
  {
    int major = rst.getInt(MappingUtils.buildColumnAlias(strTableAlias, _columns[0]));
    // getInt gives 0 for SQL NULL, so wasNull must be checked right after the major read, before
    // any other column. Null minor or patch columns read as 0: a row (2, NULL, 5, NULL, NULL)
    // becomes Version(2, 0, 5, null, null).
    if (rst.wasNull())
    {
      return null;
    }
    int minor = rst.getInt(MappingUtils.buildColumnAlias(strTableAlias, _columns[1]));
    int patch = rst.getInt(MappingUtils.buildColumnAlias(strTableAlias, _columns[2]));
    String preRelease = rst.getString(MappingUtils.buildColumnAlias(strTableAlias, _columns[3]));
    String buildMetadata = rst.getString(MappingUtils.buildColumnAlias(strTableAlias, _columns[4]));
    return new Version(major, minor, patch, preRelease, buildMetadata);
  }

  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException,
      PersistenceException
  {
    // Reads out parameters nStartPos to nStartPos + 4, in the same order as registerOutParameter
    // registers them.
    int major = stmt.getInt(nStartPos);
    if (stmt.wasNull())
    {
      return null;
    }
    return new Version(major, stmt.getInt(nStartPos + 1), stmt.getInt(nStartPos + 2), stmt.getString(nStartPos + 3),
                       stmt.getString(nStartPos + 4));
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException,
      PersistenceException
  {
    Version version = (Version) obj;
    if (version == null)
    {
      for (int i = 0; i < 3; i++)
      {
        stmt.setNull(nStartPos + i, Types.INTEGER);
      }
      stmt.setNull(nStartPos + 3, Types.VARCHAR);
      stmt.setNull(nStartPos + 4, Types.VARCHAR);
    }
    else
    {
      stmt.setInt(nStartPos, version.getMajor());
      stmt.setInt(nStartPos + 1, version.getMinor());
      stmt.setInt(nStartPos + 2, version.getPatch());
      stmt.setString(nStartPos + 3, version.getPreRelease());
      stmt.setString(nStartPos + 4, version.getBuildMetadata());
    }
    // Five parameter positions used, so the next mapping writes from nStartPos + 5.
    return 5;
  }

  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    // Same types and order as marshall: three INTEGER, then two VARCHAR.
    for (int i = 0; i < 3; i++)
    {
      stmt.registerOutParameter(nStartPos + i, Types.INTEGER);
    }
    stmt.registerOutParameter(nStartPos + 3, Types.VARCHAR);
    stmt.registerOutParameter(nStartPos + 4, Types.VARCHAR);
  }
}
