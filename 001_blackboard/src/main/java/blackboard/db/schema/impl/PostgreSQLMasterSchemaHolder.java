/*
 * Holds one static PostgreSQLMasterSchema reference, set by its constructor, so each new instance
 * replaces the last.
 */
package blackboard.db.schema.impl;

/**
 * Holds the most recently created PostgreSQLMasterSchema.
 */
public class PostgreSQLMasterSchemaHolder {
    private static PostgreSQLMasterSchema INSTANCE;

    public static void setInstance(final PostgreSQLMasterSchema inst){
        INSTANCE = inst;
    }
    
    public static PostgreSQLMasterSchema getInstance(){
        // Returns null until a PostgreSQLMasterSchema is constructed.
        return INSTANCE;
    }
}
