/*
 * Defines the single shared mapping between QueueTask properties and the columns of the
 * queued_tasks table, filled once in a static initializer. The loader and the search class refer
 * to the property names registered here, and they either clone this map or filter it when they
 * need fewer columns.
 */
package blackboard.platform.queue.persist.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.queue.data.QueueTask;

public class QueueTaskDbMap
{
	/**
	 * A static instance shared by all queries, so code that needs fewer columns must copy or
	 * filter it instead of changing it.
	 */
	public static final DbObjectMap	MAP = new DbBbObjectMap(QueueTask.class, "queued_tasks");

	static
	{
		// The property "id" maps to pk1 and is tagged with the QueueTask data type. The loader's
		// id lookups and the status lookup's row handler depend on this.
		MAP.addMapping(new IdMapping("id", QueueTask.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
		MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
		MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));

		MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		
		MAP.addMapping(new StringMapping("Type", "task_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false, false));

		MAP.addMapping(new StringMapping("ConcurrencyGroup", "concurrency_group", Mapping.Use.INPUT, Mapping.Use.INPUT, false, false));

		// Maps the status column to the Status enum over all of its values, so where clauses in
		// the loader pass enum values, not strings.
		MAP.addMapping(new JavaEnumMapping<QueueTask.Status>("Status", "status", Mapping.Use.INPUT, Mapping.Use.INPUT, QueueTask.Status.values()));

		// The user and course keys are mapped as Ids with their own data types, so loaded ids
		// carry the right type.
		MAP.addMapping(new IdMapping("InitiatorUserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("EntryNode", "entry_node", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new StringMapping("ProcessNode", "process_node", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		MAP.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

		// Arguments and Results are CLOB columns. The light and full list loads drop one or both
		// of them, and the search field list leaves out Results.
		MAP.addMapping(new ClobMapping("Arguments", "arguments", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new ClobMapping("Results", "results", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
		MAP.addMapping(new IntegerMapping("Progress", "progress", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
		MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "course_main_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
	}
}
