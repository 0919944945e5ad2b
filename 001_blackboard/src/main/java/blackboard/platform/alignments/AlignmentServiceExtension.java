package blackboard.platform.alignments;

import blackboard.persist.DataType;

/**
 * Extension (point blackboard.platform.alignmentServiceExtension) for content that can be aligned
 * to standards: names the content types it knows and translates their labels.
 */
public interface AlignmentServiceExtension
{
  /** @return the content data types this extension handles */
  DataType[] getSupportedDataTypes();

  /** @return the label of the content type in the current locale, or null when unknown */
  String translateContentType( DataType type );
}
