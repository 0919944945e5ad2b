package blackboard.platform.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A multipart/form-data request after its body has been read (see UploadUtil.processUpload): the
 * form fields are answered as request parameters, after the parameters of the wrapped request, and
 * the uploaded files are kept as local files by form field.
 */
public class MultipartRequest extends HttpServletRequestWrapper
{
  /**
   * Linked maps keep the form's field order, and each value list keeps the order of repeated
   * values.
   */
  private final Map<String, List<String>> _parameters = new LinkedHashMap<>();
  private final Map<String, File> _files = new LinkedHashMap<>();
  private final Map<String, String> _fileNames = new LinkedHashMap<>();

  public MultipartRequest(HttpServletRequest request)
  {
    super(request);
  }

  /**
   * Adds a value of a form field.
   */
  public void addParameter(String name, String value)
  {
    _parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  /**
   * Records an uploaded file.
   *
   * @param field form field of the file
   * @param fileName the client's file name
   * @param file the local copy
   */
  public void addFile(String field, String fileName, File file)
  {
    // A second file in the same field replaces the first; both maps always hold the same keys.
    _files.put(field, file);
    _fileNames.put(field, fileName);
  }

  @Override
  public String getParameter(String name)
  {
    // A parameter of the wrapped request wins over a form field of the same name.
    String value = super.getParameter(name);
    if (value != null)
    {
      return value;
    }
    List<String> values = _parameters.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public String[] getParameterValues(String name)
  {
    List<String> all = new ArrayList<>();
    // Wrapped values come first, then form values; null when neither has any, as the servlet API
    // expects.
    String[] own = super.getParameterValues(name);
    if (own != null)
    {
      Collections.addAll(all, own);
    }
    List<String> values = _parameters.get(name);
    if (values != null)
    {
      all.addAll(values);
    }
    return all.isEmpty() ? null : all.toArray(new String[0]);
  }

  @Override
  public Enumeration<String> getParameterNames()
  {
    // Names of the wrapped request come first; form field names already there are not added twice.
    List<String> names = new ArrayList<>(Collections.list(super.getParameterNames()));
    for (String name : _parameters.keySet())
    {
      if (!names.contains(name))
      {
        names.add(name);
      }
    }
    return Collections.enumeration(names);
  }

  @Override
  public Map<String, String[]> getParameterMap()
  {
    Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
    for (String name : _parameters.keySet())
    {
      // Form fields replace the wrapped entries with the combined values of getParameterValues.
      map.put(name, getParameterValues(name));
    }
    return Collections.unmodifiableMap(map);
  }

  /**
   * @return the local copy of the file uploaded in the form field, or null
   */
  public File getFileFromParameterName(String field)
  {
    return _files.get(field);
  }

  /**
   * @return the client's name of the file uploaded in the form field, or null
   */
  public String getFileNameFromParameterName(String field)
  {
    return _fileNames.get(field);
  }

  /**
   * @return the form fields that carried files
   */
  public List<String> getFileParameterNames()
  {
    // Returns a copy, so callers cannot change the recorded fields.
    return new ArrayList<>(_files.keySet());
  }

  /**
   * @param trimParameterName true to look the field up by its name with surrounding whitespace
   *          removed, false to look it up exactly as given
   * @return the local copy of the file uploaded in the form field, or null
   */
  public File getFileFromParameterName(String field, boolean trimParameterName)
  {
    // A null field gives null rather than failing on trim().
    if (field == null)
    {
      return null;
    }
    return _files.get(trimParameterName ? field.trim() : field);
  }
}
