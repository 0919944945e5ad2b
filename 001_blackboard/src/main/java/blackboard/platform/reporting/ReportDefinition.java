package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A report that the system offers: its unique (persistent) name, display name and title, the
 * report package that holds its definition file, and the key of the provider that runs it.
 */
@Table( "report_def" )
public class ReportDefinition extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ReportDefinition.class );

  /**
   * Unlike name and title, this column is not marked multiByte.
   */
  @Column( "persistent_name" )
  private String _persistentName;

  /**
   * name and title are the multiByte columns, holding display text.
   */
  @Column( value = "name", multiByte = true )
  private String _name;

  @Column( value = "title", multiByte = true )
  private String _title;

  @Column( "package_name" )
  private String _packageName;

  /**
   * Stored as text; the report is run by whichever provider this key names.
   */
  @Column( "provider" )
  private String _provider;

  @Column( "definition_file" )
  private String _definitionFile;

  /** @return the unique name, such as blackboard.activities.course; report formats follow its prefix */
  public String getPersistentName()
  {
    return _persistentName;
  }

  public void setPersistentName( String persistentName )
  {
    _persistentName = persistentName;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  /** @return the name of the report package (a folder under the report definitions root) */
  public String getPackageName()
  {
    return _packageName;
  }

  public void setPackageName( String packageName )
  {
    _packageName = packageName;
  }

  /** @return the key of the report provider that runs this report, such as BIRT */
  public String getProvider()
  {
    return _provider;
  }

  public void setProvider( String provider )
  {
    _provider = provider;
  }

  /** @return the definition file, relative to the report package folder */
  public String getDefinitionFile()
  {
    return _definitionFile;
  }

  public void setDefinitionFile( String definitionFile )
  {
    _definitionFile = definitionFile;
  }

  @Override
  public String toString()
  {
    // Prints the persistent name, so it prints null until that name is set.
    return _persistentName;
  }
}
