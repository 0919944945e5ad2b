package blackboard.db.schema;

import blackboard.data.registry.SystemRegistryUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File and version helpers of the schema updater: reading entity and script files, splitting
 * scripts into statements, and finding the release that the schema is upgraded from.
 */
public final class MiscUtil
{
  /** The registry key under which the database records the release it was last brought to. */
  private static final String RELEASE_NUMBER_KEY = SystemRegistryUtil.SystemInfoRegistryKey.release_number.name();

  /** A @@property@@ placeholder of a template. */
  private static final Pattern PLACEHOLDER = Pattern.compile( "@@([A-Za-z0-9_.\\-]+)@@" );

  private MiscUtil()
  {
  }

  /**
   * @param dbSchema the schema being updated
   * @param identifier the database identifier of the installation
   * @return the release recorded in the schema's system registry, or null for a fresh schema
   *         (no registry table or no recorded release)
   */
  static String getUpgradeFromBbVersion( DbSchema dbSchema, String identifier ) throws SQLException
  {
    // Checked first because querying a missing registry table would fail; a fresh schema yields
    // null.
    if ( !dbSchema.entityExists( "system_registry", DbSchema.EntityType.Table ) )
    {
      return null;
    }
    // The key goes in as a bind parameter, not spliced into the SQL.
    return dbSchema.executeSingleValueQuery( "SELECT registry_value FROM system_registry WHERE registry_key = ?",
                                             Collections.singletonList( RELEASE_NUMBER_KEY ) );
  }

  /**
   * @return the whole content of the file, read as UTF-8
   */
  static String readStringFromFile( File file ) throws IOException
  {
    return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
  }

  /**
   * Reads a script and splits it into its statements. A template script (see
   * {@link DbSchemaUpdater#isSqlTemplate(String)}) first gets its runtime placeholders and then its
   * @@property@@ placeholders (from the configuration) replaced.
   *
   * @return the statements of the script, without their terminating semicolons
   */
  static List<String> readSqlFromFile( DbSchemaUpdater updater, File sqlFile, Properties props ) throws IOException
  {
    String sql = readStringFromFile( sqlFile );
    // The file name is lower-cased so the template suffix matches whatever its case.
    if ( DbSchemaUpdater.isSqlTemplate( sqlFile.getName().toLowerCase() ) )
    {
      // Runtime placeholders go first, so @@key@@ text they insert is still replaced from the
      // properties.
      sql = replaceProperties( updater.substituteDynamicParams( sql ), props );
    }
    return splitStatements( sql );
  }

  /**
   * Replaces each @@key@@ whose key the properties hold by its value; other placeholders stay.
   */
  public static String replaceProperties( String text, Properties props )
  {
    Matcher m = PLACEHOLDER.matcher( text );
    StringBuffer sb = new StringBuffer();
    while ( m.find() )
    {
      String value = props.getProperty( m.group( 1 ) );
      // quoteReplacement keeps "$" and "\" in values literal. An unknown key keeps its
      // placeholder: with db.name=bb, "@@db.name@@ @@x@@" becomes "bb @@x@@".
      m.appendReplacement( sb, Matcher.quoteReplacement( null == value ? m.group() : value ) );
    }
    m.appendTail( sb );
    return sb.toString();
  }

  /**
   * Splits a script at the semicolons that are outside quoted strings, dollar-quoted bodies and
   * comments. Empty statements are dropped.
   */
  static List<String> splitStatements( String script )
  {
    List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    String dollarTag = null;
    boolean inQuote = false;
    int i = 0;
    int len = script.length();
    // The state checks come in order: inside a dollar body or a quote, comment markers, "$" and
    // ";" are plain text.
    while ( i < len )
    {
      char c = script.charAt( i );
      if ( null != dollarTag )
      {
        // Everything, quotes and semicolons included, is copied until the same tag closes the
        // body.
        if ( script.startsWith( dollarTag, i ) )
        {
          current.append( dollarTag );
          i += dollarTag.length();
          dollarTag = null;
          continue;
        }
      }
      else if ( inQuote )
      {
        // A doubled quote closes and reopens at once, so 'a''b' stays one literal.
        if ( c == '\'' )
        {
          inQuote = false;
        }
      }
      else if ( c == '/' && script.startsWith( "/*", i ) )
      {
        // Block comments stay in the statement; an unclosed one runs to the end of the script.
        int end = script.indexOf( "*/", i + 2 );
        int stop = end < 0 ? len : end + 2;
        current.append( script, i, stop );
        i = stop;
        continue;
      }
      else if ( c == '\'' )
      {
        inQuote = true;
      }
      else if ( c == '-' && script.startsWith( "--", i ) )
      {
        int eol = script.indexOf( '\n', i );
        // The line comment is dropped but its newline kept, so the next line does not run into
        // preceding text.
        i = eol < 0 ? len : eol;
        continue;
      }
      else if ( c == '$' )
      {
        int end = script.indexOf( '$', i + 1 );
        // Only "$$" or "$tag$" with word characters opens a body; "$1 ... $" is ordinary text.
        if ( end > 0 && script.substring( i + 1, end ).matches( "[A-Za-z0-9_]*" ) )
        {
          dollarTag = script.substring( i, end + 1 );
          current.append( dollarTag );
          i = end + 1;
          continue;
        }
      }
      else if ( c == ';' )
      {
        // The semicolon itself is not kept.
        addStatement( statements, current );
        current.setLength( 0 );
        i++;
        continue;
      }
      current.append( c );
      i++;
    }
    // A last statement without a semicolon is still returned.
    addStatement( statements, current );
    return statements;
  }

  private static void addStatement( List<String> statements, StringBuilder statement )
  {
    String sql = statement.toString().trim();
    // Blank pieces are dropped: "a; ;b" gives "a" and "b".
    if ( !sql.isEmpty() )
    {
      statements.add( sql );
    }
  }
}
