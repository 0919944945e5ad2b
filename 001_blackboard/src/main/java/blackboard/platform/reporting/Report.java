package blackboard.platform.reporting;

/**
 * A report run: its output format is chosen from these.
 */
public interface Report
{
  /** Output formats of a report. */
  public enum Format
  {
    /**
     * Renaming a constant changes the text that name() returns and valueOf() accepts.
     */
    PDF, HTML, Excel, Word
  }
}
