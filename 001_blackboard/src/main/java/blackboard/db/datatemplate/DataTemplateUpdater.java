package blackboard.db.datatemplate;

import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.MiscUtil;
import blackboard.db.schema.SequenceDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Loads the template data of schema folders into their tables, and removes it again.
 * <p>
 * A schema folder's <code>data</code> subfolder holds one file per table, named
 * <code>&lt;table&gt;.txt</code>: its first line names the columns, separated by tabs, and each
 * further line is a row in the same layout (<code>\N</code> for null). The first column is the
 * row's key: {@link #update()} inserts the rows whose key the table does not hold yet (a table
 * with a <code>pk1</code> column and a <code>&lt;table&gt;_seq</code> sequence gets
 * <code>pk1</code> from the sequence when the template does not set it), and
 * {@link #removeAllData()} deletes the rows with the keys of the templates. Values may hold
 * <code>@@property@@</code> placeholders, replaced from the configuration.
 */
public class DataTemplateUpdater
{
  public static final String DATA_DIR = "data";
  public static final String TEMPLATE_EXT = ".txt";
  private static final String NULL_VALUE = "\\N";
  private static final String KEY_COLUMN = "pk1";
  private static final Pattern IDENTIFIER = Pattern.compile( "[A-Za-z_][A-Za-z0-9_]*" );

  private final List<File> _schemaDirs;
  private final DbSchema _dbSchema;
  private final Properties _props;
  private final DbSchemaLogger _logger;

  public DataTemplateUpdater( List<File> schemaDirs, DbSchema dbSchema, Properties props, DbSchemaLogger logger )
  {
    _schemaDirs = schemaDirs;
    _dbSchema = dbSchema;
    _props = props;
    _logger = logger;
  }

  /**
   * Inserts the template rows that are not in their tables yet.
   */
  public void update() throws SQLException, IOException
  {
    for ( File file : getTemplateFiles() )
    {
      Template template = read( file );
      // These stay empty unless a sequence supplies the key, so the statements below then omit it.
      String keyColumn = "";
      String keyValue = "";
      String sequence = getKeySequence( template );
      if ( null != sequence )
      {
        keyColumn = KEY_COLUMN + ", ";
        keyValue = _dbSchema.getDbType().getDML().sequenceNextVal( sequence ) + ", ";
      }
      // With table foo, columns a and b, and sequence foo_seq, this gives INSERT INTO foo (pk1, a,
      // b) VALUES (<next value of foo_seq>, ?, ?).
      String insert = "INSERT INTO " + template.table + " (" + keyColumn + String.join( ", ", template.columns )
                      + ") VALUES (" + keyValue + String.join( ", ", Collections.nCopies( template.columns.size(), "?" ) ) + ")";
      // Presence is checked per row by the first column, so a second run inserts nothing twice.
      String exists = "SELECT 1 FROM " + template.table + " WHERE " + template.columns.get( 0 ) + " = ?";
      Connection con = _dbSchema.getConnection();
      int inserted = 0;
      try ( PreparedStatement existsStmt = con.prepareStatement( exists );
            PreparedStatement insertStmt = con.prepareStatement( insert ) )
      {
        for ( List<String> row : template.rows )
        {
          bind( existsStmt, 1, row.get( 0 ) );
          boolean present;
          try ( ResultSet rs = existsStmt.executeQuery() )
          {
            present = rs.next();
          }
          if ( !present )
          {
            // Placeholders follow the template's column order. The sequence value is part of the
            // SQL text and takes no placeholder.
            for ( int i = 0; i < row.size(); i++ )
            {
              bind( insertStmt, i + 1, row.get( i ) );
            }
            insertStmt.executeUpdate();
            inserted++;
          }
        }
      }
      _logger.logDebug( "data template " + file.getName() + ": " + inserted + " row(s) inserted into " + template.table );
    }
  }

  /**
   * Deletes the rows whose keys the templates hold.
   */
  public void removeAllData() throws SQLException, IOException
  {
    for ( File file : getTemplateFiles() )
    {
      Template template = read( file );
      // Only rows matching a template key are deleted. Other rows of the table stay.
      String delete = "DELETE FROM " + template.table + " WHERE " + template.columns.get( 0 ) + " = ?";
      try ( PreparedStatement stmt = _dbSchema.getConnection().prepareStatement( delete ) )
      {
        for ( List<String> row : template.rows )
        {
          bind( stmt, 1, row.get( 0 ) );
          stmt.executeUpdate();
        }
      }
      _logger.logDebug( "data template " + file.getName() + ": rows removed from " + template.table );
    }
  }

  /**
   * @return the sequence that gives the rows of the template their key (the table's
   *         <code>pk1</code>, from <code>&lt;table&gt;_seq</code>), or null when the template sets
   *         the key itself or the table takes its key otherwise
   */
  private String getKeySequence( Template template ) throws SQLException
  {
    String sequence = template.table + SequenceDefinition.SEQUENCE_SUFFIX;
    // A template that sets pk1 itself, or a database without sequences, needs no generated key.
    if ( template.columns.contains( KEY_COLUMN ) || !_dbSchema.getDbType().getDML().supportsSequences() )
    {
      return null;
    }
    // the schema's cache may predate the tables that this update created: read the table afresh
    boolean cacheEnabled = _dbSchema.isCacheEnabled();
    _dbSchema.setCacheEnabled( false );
    try
    {
      boolean keyed = null != _dbSchema.getTableDefinitionByName( template.table ).getColumnDefinition( KEY_COLUMN )
                      && _dbSchema.entityExists( sequence, DbSchema.EntityType.Sequence );
      return keyed ? sequence : null;
    }
    finally
    {
      // The caller's cache setting is restored even when the lookup throws.
      _dbSchema.setCacheEnabled( cacheEnabled );
    }
  }

  private List<File> getTemplateFiles()
  {
    List<File> files = new ArrayList<>();
    for ( File schemaDir : _schemaDirs )
    {
      // A schema folder without a data subfolder yields null and contributes no files.
      File[] templates = new File( schemaDir, DATA_DIR ).listFiles( ( d, n ) -> n.endsWith( TEMPLATE_EXT ) );
      if ( null != templates )
      {
        // Within each folder, templates load in file name order. The folders keep the given order.
        Arrays.sort( templates );
        files.addAll( Arrays.asList( templates ) );
      }
    }
    return files;
  }

  /** Values go to the database untyped, so that it converts them to the column's type. */
  private static void bind( PreparedStatement stmt, int index, String value ) throws SQLException
  {
    if ( null == value )
    {
      stmt.setNull( index, Types.OTHER );
    }
    else
    {
      stmt.setObject( index, value, Types.OTHER );
    }
  }

  private Template read( File file ) throws IOException
  {
    String name = file.getName();
    Template template = new Template();
    // Table and column names go into the SQL unquoted, so both must match IDENTIFIER.
    template.table = checkIdentifier( name.substring( 0, name.length() - TEMPLATE_EXT.length() ), file );
    List<String> lines = Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 );
    for ( String line : lines )
    {
      // Blank lines are skipped anywhere, so the column line is the first non-blank line.
      if ( line.trim().isEmpty() )
      {
        continue;
      }
      // The limit -1 keeps trailing empty values, so a row ending in a tab still has one value per
      // column.
      List<String> values = new ArrayList<>( Arrays.asList( line.split( "\t", -1 ) ) );
      if ( null == template.columns )
      {
        for ( String column : values )
        {
          checkIdentifier( column.trim(), file );
        }
        values.replaceAll( String::trim );
        template.columns = values;
        continue;
      }
      if ( values.size() != template.columns.size() )
      {
        throw new IOException( file + ": row has " + values.size() + " values for " + template.columns.size()
                               + " columns: " + line );
      }
      // Only the exact text \N becomes null. Row values are not trimmed, and every other value
      // gets its property placeholders replaced.
      values.replaceAll( v -> NULL_VALUE.equals( v ) ? null : MiscUtil.replaceProperties( v, _props ) );
      template.rows.add( values );
    }
    if ( null == template.columns )
    {
      // An empty or all-blank file has no column line and is rejected.
      throw new IOException( file + " names no columns" );
    }
    return template;
  }

  private static String checkIdentifier( String name, File file ) throws IOException
  {
    if ( !IDENTIFIER.matcher( name ).matches() )
    {
      throw new IOException( file + ": not a table or column name: " + name );
    }
    return name;
  }

  private static class Template
  {
    String table;
    List<String> columns;
    List<List<String>> rows = new ArrayList<>();
  }
}
