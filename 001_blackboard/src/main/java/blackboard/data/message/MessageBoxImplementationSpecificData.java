package blackboard.data.message;

/**
 * Data that one message box persistence keeps on the boxes it initialises (see
 * {@link MessageBox#setImplementationSpecificData}).
 */
public interface MessageBoxImplementationSpecificData
{
}
