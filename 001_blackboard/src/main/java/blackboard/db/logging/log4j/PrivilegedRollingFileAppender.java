/*
 * Wraps every write of the daily rolling file appender in AccessController.doPrivileged, so the
 * file output is checked against this class's own permissions rather than those of every caller on
 * the stack.
 */
package blackboard.db.logging.log4j;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class PrivilegedRollingFileAppender extends DailyRollingFileAppender
{
    @Override
    protected void subAppend(final LoggingEvent event)
    {
        AccessController.doPrivileged(
        (PrivilegedAction<Object>) () ->
        {
            PrivilegedRollingFileAppender.super.subAppend(event);
            return null;
        }
        );
    }
}
