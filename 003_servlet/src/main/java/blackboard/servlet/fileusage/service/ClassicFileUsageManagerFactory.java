package blackboard.servlet.fileusage.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.servlet.fileusage.service.impl.FileUsageManagerImpl;

/**
 * Factory class for retrieving the file usage manager interface implementation
 *
 */
public class ClassicFileUsageManagerFactory {

    public static ClassicFileUsageManager getInstance() {
        // The implementation is wrapped through the transaction interface factory, and a new
        // instance is created on each call.
        return TransactionInterfaceFactory.getInstance(ClassicFileUsageManager.class,
                new FileUsageManagerImpl());
    }
}
