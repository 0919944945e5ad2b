package blackboard.db.schema;

import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.util.StringUtil;

import java.io.File;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Element;

/**
 * Definition of one schema element loaded from a file under a type-specific subdirectory; equality
 * and hashing use directory, name and element name.
 */
public class SchemaElementDefinition extends AbstractAvailableSchemaElement {
	
public enum ElementType {
	
	/**
	 * The parent element provides context for the dir element and includes special
	 * behavior like version comparison from the jvm-app in the update elements.
	 */
	PreUpdateSQL("pre-update", "sql-script", "/pre_update_sql"), PreUpdateJVMApp("pre-update", "jvm-app", "/pre_update_jvm_apps"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	
	StoredProcedure("stored-procedures", "stored-procedure", "/stored_procedures"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	Function("functions", "function", "/functions"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	Trigger("triggers", "trigger", "/triggers"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	Type("types", "type", "/types"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	Package("packages", "package", "/packages"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	PackageBodies("package-bodies", "packagebody", "/package_bodies"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	View("views", "view", "/views"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The parent element provides context for the dir element and includes special
	 * behavior like version comparison from the jvm-app in the update elements.
	 */
	PostSchemaUpdateSQL("post-schema-update", "sql-script", "/post_schema_update_sql"), PostUpdateSQL("post-update", "sql-script", "/post_update_sql"), PostUpdateJVMApp("post-update", "jvm-app", "/post_update_jvm_apps"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private String _parentElement;
	private String _elementName;
	private String _dirName;

	/**
	 * Each constant carries the parent XML element, the child element name and the subdirectory
	 * appended to the base directory, e.g. View resolves base "x" to "x/views".
	 */
	private ElementType(String parentElement, String elementName, String dirName) {
		_parentElement = parentElement;
		_elementName = elementName;
		_dirName = dirName;
	}
		
	public String getDirName() {
		return _dirName;
	}
	
	public String getElementName() {
		return _elementName;
	}

	public String getParentElement() {
		return _parentElement;
	}

}
	
 /**
  * A null base directory leaves the directory null, which later makes equals, hashCode and
  * toString fail with NullPointerException or hash the null.
  */
 public SchemaElementDefinition(String name, File dir, ElementType type) {
			
	 	_name = name;
	 	_type = type;
	 	if(null != dir) {
	 		_dir = new File(dir, type.getDirName());
	 	}
	}
 
	@Override
	public String getElementName() {
		return _type.getElementName();
	}
	
	public String getName() {
		return _name;
	}
	
	public File getDir() {
		return _dir;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if(o instanceof SchemaElementDefinition) {
			SchemaElementDefinition that = (SchemaElementDefinition)o;
			// Type is compared only through its element name, so PreUpdateSQL and PostUpdateSQL
			// with the same name differ here only by their directories.
			return (getDir().equals(that.getDir()) &&
					getName().equals(that.getName()) &&
					getElementName().equals(that.getElementName()));
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getDir()).append(getName()).append(getElementName()).hashCode();
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SchemaElementDefinition [");
		sb.append("dir=").append(_dir.getPath());
		sb.append(", name=").append(_name);
		sb.append("]");
		return sb.toString();
	}
	
    /**
     * Attribute checks run after construction and throw IllegalArgumentException when
     * minimumVersion or datawarehouse is used on a type that does not accept it.
     */
    protected static SchemaElementDefinition parse(Element element, File dir, ElementType type) {
        String filename = element.getAttribute(XML_NAME);
        SchemaElementDefinition schemaElement = new SchemaElementDefinition(filename, dir, type);
        schemaElement.setComment(element);
        schemaElement.setAvailability(parseTypes(element));
        schemaElement.setMinimumVersion(element,type);
        schemaElement.setReplicateToDW(element,type);
        schemaElement.setContinueWithException(element);
        
        return schemaElement;
    }

	private void setContinueWithException(Element element) {
		
		// A missing attribute yields an empty string from DOM, so only a case-insensitive "true"
		// enables continuing; anything else is false.
		_continueWithException = element.getAttribute(XML_CONTINUE_WITH_EXCEPTION).equalsIgnoreCase("true");
	}

	public boolean getContinueWithException(){
		return _continueWithException;
	}
    
    
    
    /**
     * Sets the minimum Version attribute when applicable and valid
	 * @param element 
	 * @param type 
     */
    private final void setMinimumVersion(Element element, ElementType type) {
        // Only pre/post update scripts and JVM apps accept minimumVersion; database object types
        // reject it, and an unparsable value also throws.
        if(element.hasAttribute(XML_MINIMUM_VERSION)) {
            switch(type){
                case PreUpdateSQL:
                case PostSchemaUpdateSQL:
                case PostUpdateSQL:
                case PreUpdateJVMApp:
                case PostUpdateJVMApp:
                    String minimumVersion = element.getAttribute(XML_MINIMUM_VERSION);
                    try {
                        _minimumVersion =  Version.getSemanticMin(minimumVersion);
                    } catch (VersionException ve) {
                        throw new IllegalArgumentException(String.format("Invalid minimumVersion %s provided",minimumVersion), ve);//$NON-NLS-1$
                    }
                    break;
                case StoredProcedure:	
                case Function:	
                case Trigger:
                case Type:
                case Package:	
                case PackageBodies:
                case View:
                    throw new IllegalArgumentException(String.format("Attribute minimumVersion is not supported for type %s", type));//$NON-NLS-1$
					default: break;
            }
        }   
	}
    
    
	/**
	 * Method determines if the provided version 
	 * meets the minimum version of this element
	 * @param dbVersion the version to check 
	 * @return true if no minimum version applies or the
	 * provided version is greater or equal to it
	 */
    public final boolean isApplicableForVersion(String dbVersion) {
        // With no minimum set, or an empty database version, the element always applies; an
        // unparsable version throws rather than returning false.
        if(null == _minimumVersion || StringUtil.isEmpty(dbVersion)) {
            return true;
        }else {
            try {
            	Version learnVersion = Version.getSemanticMin(dbVersion);
				return(learnVersion.greaterOrEqualTo(_minimumVersion));
            } catch (VersionException ve) {
                throw new IllegalArgumentException(String.format("Invalid Learn version %s provided",dbVersion), ve);//$NON-NLS-1$
            }
        }
    }
    
    private void setReplicateToDW(Element element, ElementType type) {
        // Only views and post-update SQL read the datawarehouse flag, where a missing attribute
        // gives false; any other type carrying it is rejected.
        if(type == ElementType.View || type == ElementType.PostUpdateSQL){
            _replicateToDataWarehouse = Boolean.valueOf(element.getAttribute(XML_DW));
        }else if(element.hasAttribute(XML_DW)){
            throw new IllegalArgumentException(String.format("Attribute dw is not supported for type %s",type));//$NON-NLS-1$
        }
	}
    
	public boolean getReplicateToDataWarehouse() {
		return _replicateToDataWarehouse;
	}
	
	private String _name;
	private File _dir;
	private ElementType _type;
    private Version _minimumVersion;
    private boolean _replicateToDataWarehouse;
    private boolean _continueWithException;
    
    
    private static final String XML_NAME = "name";             //$NON-NLS-1$
    private static final String XML_MINIMUM_VERSION = "minimumVersion";             //$NON-NLS-1$
    private static final String XML_DW = "datawarehouse";             //$NON-NLS-1$
    private static final String XML_CONTINUE_WITH_EXCEPTION = "continueWithException";             //$NON-NLS-1$
}
