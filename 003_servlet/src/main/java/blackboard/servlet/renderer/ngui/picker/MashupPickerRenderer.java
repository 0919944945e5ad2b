/*
 * Renders a mashup picker menu from "picker/mashupPicker.vm", passing the list of action menu
 * items and, when one is present, an id.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.servlet.data.ngui.ActionMenuItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class MashupPickerRenderer extends BaseRenderer {

    private String _id;
    private List<ActionMenuItem> _mashupItems;

    public MashupPickerRenderer(String id, List<ActionMenuItem> mashupItems) {
        _id = id;
        _mashupItems = mashupItems;
    }

    @Override
    public void render(Writer w) throws IOException {
        RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("picker/mashupPicker.vm");
        template.setParameter("mashupItems", _mashupItems);
        // The id is passed only when StringUtil.notEmpty accepts it; otherwise the template gets
        // no id parameter at all.
        if (StringUtil.notEmpty(_id)) {
            template.setParameter("id", _id);
        }
        template.evaluate(w);
    }

}
