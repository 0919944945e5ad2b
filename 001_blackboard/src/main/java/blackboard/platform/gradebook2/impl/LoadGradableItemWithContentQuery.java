/*
 * Loads gradable items with a left outer join to course content, and wraps the caller's row
 * handler so each item also gets its content and two lazy suppliers. One supplier checks whether
 * the item is the course's external grade column. The other, for calculated columns only, returns
 * the item's formula. Gradebook settings are memoized per course id. Formulas for every calculated
 * item id seen are loaded in one batch on the first formula request, so formulas should be asked
 * for only after all rows are handled.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookSettings;

import com.google.common.base.Functions;
import com.google.common.base.Suppliers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Queries gradable items.
 * Additionally joins the CourseContent.
 */
public class LoadGradableItemWithContentQuery extends SimpleJoinQuery
{

    protected final static String ALIAS_GRADABLE_ITEM = "gm";
    protected final static String ALIAS_COURSE_CONTENT = "cc";

    public LoadGradableItemWithContentQuery()
    {
        super(AnnotationMappingFactory.getMap(GradableItem.class), ALIAS_GRADABLE_ITEM);

        // Left outer join, so items with no linked content still come back, with null content
        // columns.
        addJoin(JoinType.LeftOuter, ContentDbMap.MAP, ALIAS_COURSE_CONTENT, "id",
            "courseContentId", true);
    }

    @Override
    public void setRowHandler(RowHandler handler)
    {
        // Shared by all rows of this query: each course's settings load at most once, and only if
        // some item's external-grade check is evaluated.
        Map<Id, Supplier<GradebookSettings>> settings = new HashMap<>();

        List<Id> calculationColumnIds = new LinkedList<Id>();
        // Memoized, so the batch load runs on the first get() and uses only the ids gathered by
        // then; ids added afterwards are not in the map and their formulas come back null.
        Supplier<Map<Id, CumulativeGradingFormula>> formulaSupplier = Suppliers.memoize(() ->
            CumulativeGradingFormulaDAO.get().loadByItemIds(calculationColumnIds).stream()
                .collect(Collectors.toMap(CumulativeGradingFormula::getItemId,
                    Functions.identity())));

        DbUnmarshaller contentUnmarshaller = ContentDbMap.MAP
            .getUnmarshaller(ALIAS_COURSE_CONTENT);

        RowHandler wrapper = (q, rst) ->
        {
            GradableItem item = (GradableItem)handler.processRow(q, rst);
            // The unmarshaller is re-initialised for every row before use; content is read only
            // when the item has a content id, since otherwise the joined columns are null.
            contentUnmarshaller.init(q.getContainer(), rst);
            if (item.getCourseContentId() != null)
            {
                Content content = (Content)contentUnmarshaller.unmarshall();
                item.setCourseContent(content);
            }

            Supplier<GradebookSettings> gs = settings.computeIfAbsent(item.getCourseId(),
                courseId -> Suppliers
                    .memoize(() -> GradebookSettingsDAO.get().getSettingsForCourse(courseId)));

            // True when the course settings' public item id equals this item's id; settings are
            // loaded only when this is first evaluated.
            item.overrideIsExternalGradeSupplier(
                () -> Objects.equals(gs.get().getPublicItemId(), item.getId()));

            // Only calculated columns are queued for the batch formula load and given a formula
            // supplier.
            if(!GradableItem.CalculationType.NON_CALCULATED.equals(item.getCalculatedInd()))
            {
                calculationColumnIds.add(item.getId());
                item.overrideFormulaSupplier(() -> formulaSupplier.get().get(item.getId()));
            }

            return item;
        };

        super.setRowHandler(wrapper);
    }
}
