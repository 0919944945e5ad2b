/*
 * Maps ContentStatus properties to columns of course_contents_reviewed and exposes the single
 * static MAP that loaders and persisters filter. The static block must finish setting up FN_MAP
 * before MAP is built, since the constructor adds FN_MAP to the new map; static initializers run
 * in textual order, so FN_MAP is created first. PassesRule is the result of the
 * content_is_available function rather than a stored column.
 */
package blackboard.persist.content.impl;

import blackboard.data.BbAttribute;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.FunctionMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;

public final class ContentStatusDbMap extends DbBbObjectMap
{
    static ContentStatusDbMap MAP;

    /**
     * The function mapping yields the PassesRule property from a call to content_is_available.
     */
    static FunctionMapping FN_MAP = new FunctionMapping("PassesRule", "content_is_available",
                                                        Mapping.Use.NONE, Mapping.Use.NONE);

    static {
        FN_MAP.addLiteralParameter("pk1"); // content.pk1
        // The user id is the only bound parameter; the others are passed as literal column names
        // or expressions.
        FN_MAP.addBoundParameter("users_pk1", BbAttribute.Type.ID); // UserId
        FN_MAP.addLiteralParameter("available_ind"); // content.available_ind
        FN_MAP.addLiteralParameter("partially_visible_ind"); // content.partially_visible_ind
        FN_MAP.addLiteralParameter("cnthndlr_handle"); // content.cnthndlr_handle
        FN_MAP.addLiteralParameter("web_url_host"); // content.web_url_host
        FN_MAP.addLiteralParameter("start_date"); // content.start_date
        FN_MAP.addLiteralParameter("end_date"); // content.end_date
        // Passes the JDBC escape for the current time as literal text.
        FN_MAP.addLiteralParameter("{fn now()}"); // now()
        FN_MAP.setResultType(BbAttribute.Type.BOOLEAN);

        MAP = new ContentStatusDbMap();
    }

    private ContentStatusDbMap()
    {
        super(ContentStatus.class, "course_contents_reviewed");

        addMapping(FN_MAP);
        // The id maps to pk1 and, unlike the other mappings, passes true as its last argument.
        addMapping(new IdMapping("id", ContentStatus.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // Reads a select column aliased AvailGroup, such as the one the course-and-user query
        // produces.
        addMapping(new BooleanMapping("AvailGroup", "AvailGroup", Mapping.Use.NONE, Mapping.Use.NONE, false));
        addMapping(new CalendarMapping("ReviewedDate", "review_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
        // The state column is matched against the ContentStatus.State constants.
        addMapping(new JavaEnumMapping("State", "state", Mapping.Use.INPUT, Mapping.Use.INPUT, ContentStatus.State.values()));
    }
}
