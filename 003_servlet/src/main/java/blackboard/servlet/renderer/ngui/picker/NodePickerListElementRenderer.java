/*
 * Renders one node entry of a node picker list from "picker/nodePickerListElement.vm". It passes
 * the node's bean, the picker name, the type and the display flags, and adds a name suffix chosen
 * from the node's status.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.picker.NodePickerView;

import java.io.IOException;
import java.io.Writer;

public class NodePickerListElementRenderer extends BaseRenderer {

    private final String _pickerName;
    private final String _type;
    private final NodePickerView _currNode;
    private boolean _isPrimary;
    private boolean _disableRadioButton;
    private boolean _hideElement;

    public NodePickerListElementRenderer(String pickerName, String type, NodePickerView currNode, boolean isPrimary,
            boolean disableRadioButton, boolean hideElement) {

        _pickerName = pickerName;
        _type = type;
        _currNode = currNode;
        _isPrimary = isPrimary;
        _disableRadioButton = disableRadioButton;
        _hideElement = hideElement;

    }

    @Override
    public void render(Writer w) throws IOException {
        RendererTemplate template = RendererTemplateFactory.getInstance()
                .loadTemplate("picker/nodePickerListElement.vm");

        template.setParameter("pickerName", _pickerName);
        template.setParameter("type", _type);
        // Only the wrapped node bean reaches the template, not the NodePickerView; a null node
        // throws NullPointerException here.
        template.setParameter("currNode", _currNode.getNodeBean());
        template.setParameter("isPrimary", _isPrimary);
        template.setParameter("disableRadioButton", _disableRadioButton);
        template.setParameter("hideElement", _hideElement);

        // Status picks the suffix: Existing gives "_EXISTING", Deleted gives "_EXISTING_TO_DELETE"
        // and Added gives "_NEW_NODE_TO_ADD".
        switch (_currNode.getStatus()) {
            case Existing:
                template.setParameter("nodeNameSuffix", "_EXISTING");
                break;
            case Deleted:
                template.setParameter("nodeNameSuffix", "_EXISTING_TO_DELETE");
                // For a deleted node, isPrimary is set a second time, to false, after the
                // constructor value was set above.
                template.setParameter("isPrimary", false);
                break;
            case Added:
                template.setParameter("nodeNameSuffix", "_NEW_NODE_TO_ADD");
                break;
            // Any other status falls back to the same suffix as Existing.
            default:
                template.setParameter("nodeNameSuffix", "_EXISTING");
        }
        template.evaluate(w);
    }

}
