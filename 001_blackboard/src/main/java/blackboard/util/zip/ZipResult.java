package blackboard.util.zip;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcome of an extraction: the files written, and the entries that failed with their error.
 * Extraction goes on after a failed entry, so both can be present.
 */
public class ZipResult
{
  private final List<File> _files = new ArrayList<>();
  /**
   * LinkedHashMap keeps failures in the order they happened; a second error for the same file
   * replaces the first but keeps its position.
   */
  private final Map<File, Exception> _errors = new LinkedHashMap<>();

  public void registerFile(File file)
  {
    _files.add(file);
  }

  public void registerError(File file, Exception error)
  {
    _errors.put(file, error);
  }

  /** @return the files written, in extraction order */
  public List<File> getFiles()
  {
    return Collections.unmodifiableList(_files);
  }

  /** @return the target file of each failed entry, with its error */
  public Map<File, Exception> getErrors()
  {
    return Collections.unmodifiableMap(_errors);
  }

  /** @return true when no entry failed */
  public boolean isSuccess()
  {
    // Success depends only on errors: an archive with no entries is a success with no files.
    return _errors.isEmpty();
  }
}
