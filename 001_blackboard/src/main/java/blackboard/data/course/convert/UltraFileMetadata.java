package blackboard.data.course.convert;

import blackboard.platform.rest.documentation.BaseSelfDocumentingType;
import blackboard.platform.rest.documentation.SelfDocumenting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Unknown JSON fields are skipped on read, and properties are written in alphabetical order.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder(alphabetic=true)
public class UltraFileMetadata extends BaseSelfDocumentingType {
  private String _alternativeText;
  private String _linkName;
  private String _mimeType;

  /**
   * @return the _alternativeText
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getAlternativeText() {
    return _alternativeText;
  }

  /**
   * @param alternativeText the _alternativeText to set
   */
  public void setAlternativeText(String alternativeText) {
    _alternativeText = alternativeText;
  }

  /**
   * @return the _linkName
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getLinkName() {
    return _linkName;
  }

  /**
   * @param linkName the _linkName to set
   */
  public void setLinkName(String linkName) {
    _linkName = linkName;
  }

  /**
   * @return the _mimeType
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getMimeType() {
    return _mimeType;
  }

  /**
   * @param mimeType the _mimeType to set
   */
  public void setMimeType(String mimeType) {
    _mimeType = mimeType;
  }

  /**
   * A convenience method for visualizing the metadata as JSON.
   *
   * @return String that is the JSON representation of this object.
   * @throws JsonProcessingException
   */
  @JsonIgnore // don't include this into JSON object
  public String toJSON() throws JsonProcessingException {
    // A new mapper is built on each call, so this is meant for occasional output; output is
    // compact and sorted to match the class-level ordering.
    ObjectMapper om = new ObjectMapper();
    om.configure(SerializationFeature.INDENT_OUTPUT, false);
    om.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
    om.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
    return om.writeValueAsString(this);
  }

  @Override
  public SelfDocumenting getSampleObject(String sampleType, Integer intention) {
    // Only the "full" sample fills fields; any other type returns null. The sample overwrites this
    // instance's own fields, so it should be called on a throwaway object.
    if ("full".equals(sampleType)) {
      _alternativeText = "";
      _linkName = "link";
      _mimeType = "image/gif";
      return this;
    }

    return null;
  }
}
