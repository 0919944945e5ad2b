package blackboard.db.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table definition parsed from a table element; ordering, equality and hashCode use only the table
 * name.
 */
public class TableDefinition extends AbstractAvailableSchemaElement implements Comparable<TableDefinition> {

	@Override
	public String getElementName() {
		return XML_TABLE;
	}

	/**
	 * Accepts the table element from the XML Document and returns a TableDefinition. If this method
	 * is being called to parse a defaults table, then the name of the defaults table should be
	 * passed in through the defaultsTable parameter.
	 *
	 * @param element
	 * @param defaultsTable
	 * @return TableDefinition with all objects loaded.
	 */
	protected static TableDefinition  parse(Element element, String defaultsTable) {
		String tableName = element.getAttribute(XML_NAME);
		validateIdentifier(tableName);

		boolean isDefaultsTable = (null != defaultsTable);
		
		TableDefinition tableDefinition = null;
		if(isDefaultsTable) {
			StringBuilder sb = new StringBuilder("This table contains the default values for the \"");
			sb.append(tableName);
			sb.append("\" table.");
			
			// The defaults table takes its name from the parameter and records the XML name as
			// parent, which isDefaultsTable and getDefaultsTableName depend on.
			tableDefinition = new TableDefinition(defaultsTable);
			tableDefinition.setParentTable(tableName);
			tableDefinition.setComment(sb.toString());
		}else {
			tableDefinition = new TableDefinition(tableName);
			tableDefinition.setDefaultsTable(element);
			tableDefinition.setComment(element);
		}
        tableDefinition.setAvailability(parseTypes(element));
        
		// The column list must be mutable because a defaults table appends its version column
		// before the columns are indexed by name.
		List<ColumnDefinition> columnDefinitions = SchemaXmlParser.getColumnDefinitions(element, tableDefinition);
		if(isDefaultsTable){
			columnDefinitions.add(new DefaultTableVersionColumn(defaultsTable));
		}
		// Setting the columns rebuilds the lowercase name map, so this call must come after the
		// version column is appended.
		tableDefinition.setColumnDefinitions(columnDefinitions);

		// validate any identity columns have good sequence names
		for(ColumnDefinition columnDefinition : columnDefinitions) {
			if(columnDefinition.isIdentity()) {
				SequenceDefinition seq = columnDefinition.getSequence();
				if(null != seq) {
					validateIdentifier(seq.getSequenceName());
				}
			}
		}

		// Extract primary key from the XML and add it to the table
		Node pkDef = element.getElementsByTagName("primary-key").item(0);
		if (pkDef instanceof Element) {
			PrimaryKeyConstraint pkConst = PrimaryKeyConstraint.parse((Element) pkDef, tableDefinition);
			tableDefinition.setPrimaryKeyConstraint(pkConst);
		}

		// get all unique constraints, foreign keys and indexes from the XML
		List<UniqueConstraint> uqConsts = SchemaXmlParser.getUniqueConstraints(element, tableDefinition);
		tableDefinition.setUniqueConstraints(uqConsts);
		
		// A defaults table gets no foreign keys or indexes, only columns, primary key and unique
		// constraints.
		if(!isDefaultsTable) {
			List<ForeignKeyConstraint> fkConsts = SchemaXmlParser.getForeignKeyConstraints(element, tableDefinition);
			tableDefinition.setForeignKeyConstraints(fkConsts);
			
			List<IndexDefinition> indexes = SchemaXmlParser.getIndexDefinitions(element, tableDefinition);
			tableDefinition.setIndexDefinitions(indexes);			
		}
		return tableDefinition;
	}



	public TableDefinition(String tableName) {
		_tableName = tableName;
	}
	
	public String getTableName() {
		return _tableName;
	}
	
	public String getDefaultsTable() {
		return _defaultsTable;
	}
	
	public boolean isDefaultsTable() {
		return (null != _parentTable);
	}

	private void setParentTable(String parentTable) {
		_parentTable = parentTable;
	}
	
	public boolean hasDefaultsTable() {
		return (null != _defaultsTable);
	}

	public void setDefaultsTable(Element element) {
		if(element.hasAttribute(XML_DEFAULTS_TABLE )) {
			_defaultsTable = element.getAttribute(XML_DEFAULTS_TABLE);
		}
	}

	public List<ColumnDefinition> getColumnDefinitions() {
		return _columnDefinitions;
	}

	public List<ForeignKeyConstraint> getForeignKeyConstraints() {
		return _foreignKeyConstraints;
	}
	public List<IndexDefinition> getIndexDefinitions() {
		return _indexDefinitions;
	}
	public PrimaryKeyConstraint getPrimaryKeyConstraint() {
		return _primaryKeyConstraint;
	}

	public List<UniqueConstraint> getUniqueConstraints() {
		return _uniqueConstraints;
	}

	public void setTableName(String tableName) {
		_tableName = tableName;
	}
	
	public void setPrimaryKeyConstraint(PrimaryKeyConstraint pkConstraint) {
		_primaryKeyConstraint = pkConstraint;
	}

	public void setUniqueConstraints(List<UniqueConstraint> uniqueConstraints) {
		_uniqueConstraints = uniqueConstraints;
	}

	public void setForeignKeyConstraints(
			List<ForeignKeyConstraint> foreignKeyConstraints) {
		_foreignKeyConstraints = foreignKeyConstraints;
	}

	public void setIndexDefinitions(List<IndexDefinition> definitions) {
		_indexDefinitions = definitions;
		
	}
	
	/**
	 * Names are lowercased as keys, so lookups are case-insensitive and a later column whose name
	 * differs only in case replaces the earlier one.
	 */
	public void setColumnDefinitions(List<ColumnDefinition> colDefs) {
		_columnDefinitions = colDefs;
		
		_columnDefinitionByName = new HashMap<String, ColumnDefinition>();
		for(ColumnDefinition colDef: _columnDefinitions) {
			_columnDefinitionByName.put( colDef.getColumnName().toLowerCase(), colDef);
		}
	}
	
	public ColumnDefinition getColumnDefinition(String columnName) {
		// A null name throws NullPointerException; an unknown name returns null.
		return _columnDefinitionByName.get(columnName.toLowerCase());
	}

	/**
	 * Implements compareTo so that TableDefinition objects can be sorted easily
	 * using the TableDefinition.getTableName() field for comparison.
	 */
	@Override
	public int compareTo(TableDefinition o) {
		// A null table name on either side throws NullPointerException.
		return getTableName().compareTo(o.getTableName());
	}

	/**
	 * Implements equals so that TableDefinitions objects can be compared 
	 * easily using the TableDefinition.getTableName() field for comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TableDefinition) {
			// Equality uses only the table name, as hashCode does.
			return (0 == compareTo((TableDefinition) obj));
		} else {
			return false;
		}
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_tableName == null) ? 0 : _tableName.hashCode());
		return result;
	}
	
	/**
	 * Renames objects prefixed with the parent table, e.g. parent "users", table "users_def":
	 * "users_pk" becomes "users_def_pk". replaceFirst treats the parent name as a regular
	 * expression.
	 */
	protected String getDefaultsTableName(String name) {
		if(null != _parentTable && name.startsWith(_parentTable + "_")) {
			return name.replaceFirst(_parentTable, _tableName);
		}
		return name;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TableDefinition [tableName=").append(_tableName).append("]");
		return sb.toString();
	}

	private String _tableName = null;
	private String _defaultsTable = null; // name of the defaults table that holds the default values for this table, if any
    private String _parentTable = null; // for a defaults table, the table whose defaults it holds

	private List<ColumnDefinition> _columnDefinitions = new ArrayList<ColumnDefinition>();
	private List<ForeignKeyConstraint> _foreignKeyConstraints = new ArrayList<ForeignKeyConstraint>();
	private List<UniqueConstraint> _uniqueConstraints = new ArrayList<UniqueConstraint>();
	private List<IndexDefinition> _indexDefinitions = new ArrayList<IndexDefinition>();
	private PrimaryKeyConstraint _primaryKeyConstraint = null;

	private Map<String, ColumnDefinition> _columnDefinitionByName = new HashMap<String, ColumnDefinition>();	
	
	private static final String XML_NAME = "name";
	protected static final String XML_DEFAULTS_TABLE = "defaults-table";
	protected static final String XML_TABLE = "table";

}
