package blackboard.persist.impl.config;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bindings of the persistence manager: for each loader and persister type (the
 * <code>TYPE</code> constant of its interface) the class that implements it.
 * <p>
 * The bindings come from {@value #BINDINGS_FILE} under the platform's home folder (or, when that
 * file is missing, the same path on the class path), in properties format
 * (<code>TYPE=implementation class</code>); further files can be added. A binding
 * <code>TYPE.dbtype</code> (e.g. <code>UserDbLoader.pgsql</code>) serves stores of that database
 * type before the plain <code>TYPE</code>.
 */
public final class PersistenceManagerConfig
{
  /** Path of the bindings file, relative to the home folder. */
  public static final String BINDINGS_FILE = "config/internal/persistence-bindings.properties";

  /**
   * Lookups run without the lock while addBindings may write, hence the concurrent map.
   */
  private static final Map<String, String> BINDINGS = new ConcurrentHashMap<>();
  private static volatile boolean _initialized = false;

  private PersistenceManagerConfig()
  {
  }

  /**
   * Reads the bindings file, once.
   */
  public static synchronized void init()
  {
    // Being synchronized together with this flag means the bindings are read once.
    if ( _initialized )
    {
      return;
    }
    try
    {
      File file = null;
      try
      {
        // If the configuration service fails, file stays null and only the class path is searched.
        file = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir(), BINDINGS_FILE );
      }
      catch ( RuntimeException e )
      {
        // no configuration service: only the class path is searched
      }
      // The home folder file wins; the class path is used only when that file is missing.
      if ( file != null && file.exists() )
      {
        addBindingsFromFile( file.getAbsolutePath() );
      }
      else
      {
        InputStream in = PersistenceManagerConfig.class.getClassLoader().getResourceAsStream( BINDINGS_FILE );
        if ( in == null )
        {
          // A missing resource is only logged. Initialisation still counts as done, so it is not
          // searched again.
          LogServiceFactory.getInstance().logWarning( "No persistence bindings found (" + BINDINGS_FILE + ")" );
        }
        else
        {
          addBindingsFromInputStream( in );
        }
      }
      // This is reached only when reading succeeded.
      _initialized = true;
    }
    catch ( InitializationException e )
    {
      // The error is logged, not thrown. _initialized stays false, so the next init tries again.
      LogServiceFactory.getInstance().logError( "Could not read the persistence bindings", e );
    }
  }

  /**
   * @return the bound types
   */
  public static Set<String> getBindings()
  {
    Set<String> types = new LinkedHashSet<>();
    for ( String key : BINDINGS.keySet() )
    {
      int dot = key.indexOf( '.' );
      // The database suffix is stripped: "UserDbLoader.pgsql" becomes "UserDbLoader", and the set
      // removes duplicates.
      types.add( dot < 0 ? key : key.substring( 0, dot ) );
    }
    return Collections.unmodifiableSet( types );
  }

  /**
   * @param type the loader or persister type
   * @param appVersion the version of the store, whose database type may select a binding
   * @return a new instance of the bound class
   * @throws PersistenceException if the type is not bound or its class cannot be created
   */
  public static Object getBoundImplementation( String type, AppVersion appVersion ) throws PersistenceException
  {
    String className = null;
    if ( appVersion != null && appVersion.getType() != null )
    {
      // The database type is lower-cased, so "PGSQL" looks up "TYPE.pgsql". Keys are
      // case-sensitive, so files must use lower-case suffixes.
      className = BINDINGS.get( type + "." + appVersion.getType().toLowerCase() );
    }
    if ( className == null )
    {
      // Without a database-specific binding, the plain type is used.
      className = BINDINGS.get( type );
    }
    if ( className == null )
    {
      throw new PersistenceException( "No implementation bound for " + type );
    }
    try
    {
      Class<?> implClass = Class.forName( className, true, PersistenceManagerConfig.class.getClassLoader() );
      // Each call creates a new instance, which needs an accessible no-argument constructor.
      return implClass.getDeclaredConstructor().newInstance();
    }
    catch ( ReflectiveOperationException | LinkageError e )
    {
      throw new PersistenceException( "Cannot create " + className + " for " + type, e );
    }
  }

  /**
   * Adds the bindings of a file: properties format, or the XML properties format when the name
   * ends with ".xml". Later bindings replace earlier ones of the same type.
   */
  public static void addBindingsFromFile( String filePath ) throws InitializationException
  {
    try ( InputStream in = new FileInputStream( filePath ) )
    {
      // The ".xml" test ignores case.
      addBindings( in, filePath.toLowerCase().endsWith( ".xml" ) );
    }
    catch ( IOException e )
    {
      throw new InitializationException( "Cannot read persistence bindings " + filePath, e );
    }
  }

  /**
   * Adds the bindings of a stream in properties format (or the XML properties format when it
   * starts with '&lt;'); the stream is closed.
   */
  public static void addBindingsFromInputStream( InputStream in ) throws InitializationException
  {
    // mark and reset need mark support, so other streams are buffered.
    try ( InputStream stream = in.markSupported() ? in : new java.io.BufferedInputStream( in ) )
    {
      stream.mark( 1 );
      int first = stream.read();
      stream.reset();
      // Peeking at one byte picks the format. An empty stream reads -1 and loads as empty
      // properties.
      addBindings( stream, first == '<' );
    }
    catch ( IOException e )
    {
      throw new InitializationException( "Cannot read persistence bindings", e );
    }
  }

  private static void addBindings( InputStream in, boolean xml ) throws IOException
  {
    Properties props = new Properties();
    if ( xml )
    {
      props.loadFromXML( in );
    }
    else
    {
      props.load( in );
    }
    for ( String key : props.stringPropertyNames() )
    {
      // Values are trimmed, and empty ones are skipped, so they never erase an earlier binding.
      String value = props.getProperty( key ).trim();
      if ( !value.isEmpty() )
      {
        // A later binding of the same type replaces the earlier one.
        BINDINGS.put( key.trim(), value );
      }
    }
  }
}
