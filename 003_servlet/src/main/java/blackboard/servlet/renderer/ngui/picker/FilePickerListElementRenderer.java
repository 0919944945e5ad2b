/*
 * Renders one entry of a file picker list by passing the picker name, read-only flag, type, file
 * item and row id unchanged to "picker/filePickerListElement.vm" and evaluating that template into
 * the writer.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.servlet.data.ngui.FilePickerFile;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

public class FilePickerListElementRenderer extends BaseRenderer {

    private final String _pickerName;
    private final boolean _isModeReadOnly;
    private final FilePickerFile _item;
    private final String _type;
    private final String _rowId;

    public FilePickerListElementRenderer(String pickerName, boolean isModeReadOnly, String type, FilePickerFile item,
            String rowId) {
        _pickerName = pickerName;
        _isModeReadOnly = isModeReadOnly;
        _item = item;
        _type = type;
        _rowId = rowId;
    }

    @Override
    public void render(Writer w) {
        RendererTemplate template = RendererTemplateFactory.getInstance()
                .loadTemplate("picker/filePickerListElement.vm");

        template.setParameter("pickerName", _pickerName);
        template.setParameter("isModeReadOnly", _isModeReadOnly);
        template.setParameter("type", _type);
        // The FilePickerFile object itself is handed to the template, not a string built from it.
        template.setParameter("item", _item);
        template.setParameter("rowId", _rowId);

        template.evaluate(w);
    }

}
