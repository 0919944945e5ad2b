package blackboard.platform.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The metadata that BbML (the rich text format of the Ultra editor) carries in a leading HTML
 * comment, as JSON: the version of the editor that wrote the text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BbMLMetadata
{
  /**
   * Shared by every instance and never configured after creation.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Jackson reaches this through the getter and setter, so the JSON property is bbMLEditorVersion.
   */
  private Integer _bbMLEditorVersion;

  public Integer getBbMLEditorVersion()
  {
    return _bbMLEditorVersion;
  }

  public void setBbMLEditorVersion(Integer bbMLEditorVersion)
  {
    _bbMLEditorVersion = bbMLEditorVersion;
  }

  /**
   * @return the metadata as JSON
   */
  public String toJSON() throws JsonProcessingException
  {
    // A null version is written as a null property, not left out.
    return MAPPER.writeValueAsString(this);
  }

  /**
   * @param json metadata as JSON
   * @return the metadata
   * @throws IOException if the text is not metadata JSON
   */
  public static BbMLMetadata fromJSON(String json) throws IOException
  {
    // Unknown properties are ignored, so "{}" gives metadata with no version.
    return MAPPER.readValue(json, BbMLMetadata.class);
  }

  /**
   * @return true for null or metadata without any value
   */
  public static boolean isEmpty(BbMLMetadata metadata)
  {
    // Only the version counts, because it is the one value.
    return metadata == null || metadata._bbMLEditorVersion == null;
  }
}
