/*
 * Builds, at class load, the mapping between OutcomeDefinitionCategory properties and the
 * gradebook_type table, kept in the shared MAP. It maps the row key, the owning course, a title
 * and description, a weight, three indicator flags, and creation and modification dates.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * DB Object mapping for the OutcomeDefinitionCategory class
 *
 */
@Deprecated
public class OutcomeDefinitionCategoryDbMap
{
	/**
	 * Declared above the static block, which fills it in textual order.
	 */
	public static final DbObjectMap MAP = new DbBbObjectMap(OutcomeDefinitionCategory.class, "gradebook_type");
	
	static
	{
		MAP.addMapping(new IdMapping("id", OutcomeDefinitionCategory.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));

		MAP.addMapping(new IdMapping("courseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
		
		// The title property is stored in the column called name.
		MAP.addMapping(new StringMapping("title", "name", Use.INPUT, Use.INPUT, false, true));
		// The description goes through a CLOB mapping, unlike the title's string mapping.
		MAP.addMapping(new ClobMapping("description", "description", Use.INPUT, Use.INPUT, false, true));
		
		MAP.addMapping(new BigDecimalMapping("weight", "weight", Use.INPUT, Use.INPUT, false));
		// All three booleans map to columns ending in _ind.
		MAP.addMapping(new BooleanMapping("isUserDefined", "user_defined_ind", Use.INPUT, Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("isCalculated", "calculated_ind", Use.INPUT, Use.INPUT, false));
		MAP.addMapping(new BooleanMapping("isScorable", "scorable_ind", Use.INPUT, Use.INPUT, false));
		
		// The dateCreated property is stored in date_added.
		MAP.addMapping(new CalendarMapping("dateCreated", "date_added", Use.INPUT, Use.INPUT, false));
		MAP.addMapping(new CalendarMapping("dateModified", "date_modified", Use.INPUT, Use.INPUT, false));
	}
}
