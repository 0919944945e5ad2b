package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ETLStatus;

/**
 * Runs the extract-transform-load procedure that refreshes the statistics tables, and tells how
 * its last runs went.
 */
public interface ETLManager
{
  /** Refreshes both activity and non-activity data. */
  void run();

  /**
   * @param refreshActivityData refresh the activity accumulator data
   * @param refreshNonActivityData refresh the other data
   */
  void run( boolean refreshActivityData, boolean refreshNonActivityData );

  /**
   * Tells how the last runs of the procedure went.
   */
  ETLStatus getStatus();
}
