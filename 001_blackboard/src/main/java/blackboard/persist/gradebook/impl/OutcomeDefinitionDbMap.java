/*
 * Builds, once when the class is first loaded, a static object map that ties OutcomeDefinition
 * properties to columns of the gradebook_main table. Each addMapping call pairs a property name
 * with a column and a converter for the value's type: ids, strings, integers, decimals, booleans,
 * calendars and enums. Two enum properties are stored as short code strings through explicit
 * bindings, and a third uses the full value list of a Java enum. The persister in this package
 * passes MAP to doPersist when it saves an outcome definition.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.gradebook2.GradableItem;

/**
 * The DbObjectMap to persist and load OutcomeDefinition objects
 */
@Deprecated
public class OutcomeDefinitionDbMap
{
  /** The map */
  public static final DbObjectMap MAP;

  /**
   * MAP is assigned only in this static block, which runs once at class initialisation, so every
   * mapping is in place before any code can read MAP.
   */
  static
  {
    // The data type for the ASI object key is made here from a class-name string and is used only
    // by the asiObjectId mapping below.
    DataType ASI_OBJECT_DATA_TYPE = new DataType("blackboard.data.qti.asi.AsiObject");

    // In each mapping, the first argument names an OutcomeDefinition property and the column
    // argument names a gradebook_main column. Property names are used exactly as written, so
    // underscored ones such as display_title and deleted_ind stay underscored.
    MAP = new DbBbObjectMap(OutcomeDefinition.class, "gradebook_main");
    
    // The id mapping is the only one here built with Use.OUTPUT and Use.NONE instead of INPUT
    // twice, and the only IdMapping with a true last flag.
    MAP.addMapping(new IdMapping("id", OutcomeDefinition.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("asiObjectId", ASI_OBJECT_DATA_TYPE, "qti_asi_data_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("contentId", Content.DATA_TYPE, "course_contents_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    // Each key mapping carries the data type of the object it refers to, so loaded ids come back
    // typed. scaleId and secondaryScaleId share the OutcomeDefinitionScale type but read different
    // columns.
    MAP.addMapping(new IdMapping("categoryId", OutcomeDefinitionCategory.DATA_TYPE, "gradebook_type_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("scaleId", OutcomeDefinitionScale.DATA_TYPE, "gradebook_translator_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("secondaryScaleId", OutcomeDefinitionScale.DATA_TYPE, "secondary_translator_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    // Title, display title, description and the two LTI strings at the end pass an extra true flag
    // that the other string mappings leave out.
    MAP.addMapping(new StringMapping("title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("display_title", "display_title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    
    MAP.addMapping(new IntegerMapping("position", "position", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("date", "due_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("linkId", "linkrefid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    // possible and tool_computed_points are the only decimal mappings given the extra 15 and true
    // arguments; weight uses the shorter constructor.
    MAP.addMapping(new BigDecimalMapping("possible", "possible", Mapping.Use.INPUT, Mapping.Use.INPUT, false, 15, true));
    
    MAP.addMapping(new BigDecimalMapping("weight", "weight", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isVisible", "visible_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("isHideAttempt", "hide_attempt_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("ignoreUnscoredAttempts", "ignore_unscored_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    // Calculation column mapping
    BbEnumMapping calculationTypeMapping = new BbEnumMapping("calculationType", "calculated_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false); 
    // Each calculation type is stored as a one-letter code in calculated_ind. Rows already written
    // hold these letters, so changing a binding would stop those rows from mapping back to the
    // same constant.
    calculationTypeMapping.bind(OutcomeDefinition.CalculationType.TOTAL, "T");
    calculationTypeMapping.bind(OutcomeDefinition.CalculationType.WEIGHTED_TOTAL, "W");
    calculationTypeMapping.bind(OutcomeDefinition.CalculationType.NON_CALCULATED, "N");
    MAP.addMapping(calculationTypeMapping);
    
    MAP.addMapping(new BooleanMapping("isScorable", "scorable_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("dateCreated", "date_added", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("dateModified", "date_modified", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    MAP.addMapping(new StringMapping("handlerUrl", "ext_atmpt_handler_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("analysisUrl", "ext_asmt_analysis_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    // External grade support - allows for an external tool to provide the score
    MAP.addMapping(new StringMapping("scoreProviderHandle", "score_provider_handle", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // The aggregation model is stored as a digit string from 1 to 5, one per bound constant. This
    // mapping takes an extra true flag that the calculation type mapping lacks.
    BbEnumMapping AGGREGATION_MODEL = new BbEnumMapping("aggregationModel", "aggregation_model", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true);

    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.LAST, "1");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.HIGHEST, "2");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.LOWEST, "3");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.FIRST, "4");
    AGGREGATION_MODEL.bind(OutcomeDefinition.AggregationModel.AVERAGE, "5");
    // DEFAULT is registered through setDefault, separately from the five code bindings above.
    AGGREGATION_MODEL.setDefault(OutcomeDefinition.AggregationModel.DEFAULT);

    MAP.addMapping(AGGREGATION_MODEL);

    MAP.addMapping(new BooleanMapping("deleted_ind", "deleted_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("multiple_attempts", "multiple_attempts", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    MAP.addMapping(new BooleanMapping("showStatsToStudents", "stat_visible_to_stu_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BigDecimalMapping("tool_computed_points", "tool_computed_points", Mapping.Use.INPUT, Mapping.Use.INPUT, false, 15, true));
    MAP.addMapping(new IntegerMapping("grading_decimal_places", "grading_decimal_places", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    
    MAP.addMapping(new BooleanMapping("delegated_grading_ind", "delegated_grading_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("anonymous_grading_ind", "anonymous_grading_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("anon_grading_release_date", "anon_grading_release_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    // Unlike the two BbEnumMapping fields, this one takes the whole
    // AnonymousGradingReleaseCriteria value array rather than explicit code bindings, and its
    // constructor has no trailing flag.
    JavaEnumMapping ANON_GRADING_RELEASE_CRITERIA = new JavaEnumMapping("anon_grading_rel_crit", "anon_grading_rel_crit", Mapping.Use.INPUT, Mapping.Use.INPUT, GradableItem.AnonymousGradingReleaseCriteria.values());
    MAP.addMapping(ANON_GRADING_RELEASE_CRITERIA);

    // The LTI domain key is typed with BasicLTIDomainConfig's data type. Here the property name is
    // the same as the column name, unlike the other id mappings.
    MAP.addMapping(new IdMapping("lti_domain_pk1", BasicLTIDomainConfig.DATA_TYPE, "lti_domain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("lti_tag", "lti_tag", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("lti_res_id", "lti_res_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
  }
}
