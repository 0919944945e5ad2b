package blackboard.data.course.convert;

/**
 * A message can be classified by how concerned someone should be to see it.
 *
 */
public enum UltraConversionRiskClassification {
  /**
   * Ordered from least to most concern; the default for unclassified messages is None.
   */
  None,
  Low,
  Medium,
  High;
}
