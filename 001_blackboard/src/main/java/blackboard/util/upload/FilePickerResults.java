package blackboard.util.upload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The files a user chose in a file picker, in the order chosen.
 */
public class FilePickerResults
{
  private final List<FileUpload> _files = new ArrayList<>();

  public void addFile(FileUpload file)
  {
    _files.add(file);
  }

  /**
   * @return the chosen files; empty when none
   */
  public List<FileUpload> getFiles()
  {
    // A read-only view: files are added only through addFile, and later additions show in views
    // already handed out.
    return Collections.unmodifiableList(_files);
  }
}
