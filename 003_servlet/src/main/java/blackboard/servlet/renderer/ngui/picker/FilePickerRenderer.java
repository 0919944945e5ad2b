/*
 * Renders a file attachment picker from "picker/filePicker.vm" in one of several modes. A full
 * constructor takes the mode and every option, a second one is used for read-only list display,
 * and two more fix the mode to an inline single local file or an inline single content-system
 * file. render sends only the parameters that matter for the mode in _mode. In every mode it then
 * adds a cloud-browse key when cloud browsing is on, and it picks a browse key from whether the
 * content system is enabled and what kind of course is in context. Fields a constructor does not
 * set keep Java defaults (false or null).
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.data.ngui.FilePickerFile;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.picker.FilePickerTag;
import blackboard.util.StringUtil;

import java.io.Writer;

public class FilePickerRenderer extends BaseRenderer {

    private final FilePickerTag.Mode _mode;
    private final String _baseElementName;
    private boolean _allowMultipleFiles;
    private boolean _showLinkTitle;
    private boolean _showSpecialAction;
    private boolean _showAddMetadata;
    private boolean _showPermissionOptions;
    private boolean _isRequired;
    private boolean _showCS;
    private boolean _showLocal;
    private boolean _showCloud;
    private boolean _isEditableField;
    private String _listHtml;
    private boolean _overrideLocalBehavior;
    private boolean _copyToPrivateDoc;
    private String _attachLabel;
    private String _selectedLabel;
    private String _currentLabel;
    private String _doNotAttachLabel;
    private String _noFilesAttachedLabel;
    private FilePickerFile _currentlyAttachedFile;
    private String _helpText;
    private String _searchingPath;
    private boolean _allowMultipleLocalFileUpload;
    private boolean _showDropbox;
    private boolean _showHTMLFileTypeWarning;

    /**
     * Used for the general modes; render sends this full parameter set for any mode other than the
     * two inline modes and READ_ONLY. It does not set _noFilesAttachedLabel.
     */
    public FilePickerRenderer(FilePickerTag.Mode mode, String baseElementName, boolean allowMultipleFiles,
            boolean showLinkTitle, boolean showSpecialAction, boolean isRequired, boolean showCS, boolean showLocal,
            boolean showCloud, String listHtml, boolean overrideLocalBehavior, String attachLabel,
            String selectedLabel, String currentLabel, String doNotAttachLabel, boolean showAddMetadata,
            boolean showPermissionOptions, FilePickerFile currentlyAttachedFile, boolean copyToPrivateDoc,
            String helpText, String searchingPath, boolean allowMultipleLocalFileUpload, boolean showDropbox,
            boolean showHTMLFileTypeWarning) {
        _mode = mode;
        _baseElementName = baseElementName;
        _allowMultipleFiles = allowMultipleFiles;
        _showLinkTitle = showLinkTitle;
        _showSpecialAction = showSpecialAction;
        _showAddMetadata = showAddMetadata;
        _showPermissionOptions = showPermissionOptions;
        _isRequired = isRequired;
        _showCS = showCS;
        _showLocal = showLocal;
        _showCloud = showCloud;
        _listHtml = listHtml;
        _overrideLocalBehavior = overrideLocalBehavior;
        _attachLabel = attachLabel;
        _selectedLabel = selectedLabel;
        _currentLabel = currentLabel;
        _doNotAttachLabel = doNotAttachLabel;
        _currentlyAttachedFile = currentlyAttachedFile;
        _copyToPrivateDoc = copyToPrivateDoc;
        _helpText = helpText;
        _searchingPath = searchingPath;
        _allowMultipleLocalFileUpload = allowMultipleLocalFileUpload;
        _showDropbox = showDropbox;
        _showHTMLFileTypeWarning = showHTMLFileTypeWarning;
    }

    /**
     * render reads listHtml, currentLabel and noFilesAttachedLabel only in the READ_ONLY branch;
     * every flag set by the other constructors stays false and the other labels stay null.
     */
    public FilePickerRenderer(FilePickerTag.Mode mode, String baseElementName, String listHtml, String currentLabel,
            String noFilesAttachedLabel) {
        _mode = mode;
        _baseElementName = baseElementName;
        _listHtml = listHtml;
        _currentLabel = currentLabel;
        _noFilesAttachedLabel = noFilesAttachedLabel;
    }

    /*
     * Constructor for inline picker for attaching 1 local file
     */
    public FilePickerRenderer(String baseElementName, FilePickerFile currentlyAttachedFile, boolean isRequired) {
        // The mode is fixed here, so render takes the local-file branch, which reads only the
        // element name, the attached file and isRequired.
        _mode = FilePickerTag.Mode.INLINE_SINGLE_LOCAL_FILE_ONLY;
        _baseElementName = baseElementName;
        _isRequired = isRequired;
        _currentlyAttachedFile = currentlyAttachedFile;
    }

    /*
     * Constructor for inline picker for attaching 1 content system file
     */
    public FilePickerRenderer(String baseElementName, boolean isEditableField, boolean showAddMetadata,
            String searchingPath) {
        // The mode is fixed here, so render takes the content-system branch, which reads the
        // element name, the editable and metadata flags, and the searching path.
        _mode = FilePickerTag.Mode.INLINE_SINGLE_CS_FILE_ONLY;
        _baseElementName = baseElementName;
        _isEditableField = isEditableField;
        _showAddMetadata = showAddMetadata;
        _searchingPath = searchingPath;
    }

    @Override
    public void render(Writer w) {
        RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("picker/filePicker.vm");

        // The template receives the enum constant name, for example "READ_ONLY"; a null mode
        // throws NullPointerException here.
        template.setParameter("mode", _mode.name());
        // Sent in every mode, but only the full constructor can make it true.
        template.setParameter("copyToPrivateDoc", _copyToPrivateDoc);

        if (_mode == FilePickerTag.Mode.INLINE_SINGLE_LOCAL_FILE_ONLY) {
            template.setParameter("baseElementName", _baseElementName);
            // A null file leaves the parameter unset rather than passing null.
            if (_currentlyAttachedFile != null) {
                template.setParameter("currentlyAttachedFile", _currentlyAttachedFile);
            }
            template.setParameter("isRequired", _isRequired);

        } else if (_mode == FilePickerTag.Mode.INLINE_SINGLE_CS_FILE_ONLY) {
            template.setParameter("baseElementName", _baseElementName);
            template.setParameter("isEditableField", _isEditableField);
            template.setParameter("showAddMetadata", _showAddMetadata);
            // A null or empty searching path is turned into "", so the template always gets a
            // string here.
            if ((null != _searchingPath) && (!_searchingPath.isEmpty()))
                template.setParameter("searchingPath", _searchingPath);
            else
                template.setParameter("searchingPath", "");

        } else if (_mode == FilePickerTag.Mode.READ_ONLY) {
            template.setParameter("baseElementName", _baseElementName);
            template.setParameter("listHtml", _listHtml);
            template.setParameter("currentLabel", _currentLabel);
            template.setParameter("noFilesAttachedLabel", _noFilesAttachedLabel);
        } else {
            template.setParameter("baseElementName", _baseElementName);
            template.setParameter("allowMultipleFiles", _allowMultipleFiles);
            template.setParameter("showLinkTitle", _showLinkTitle);
            template.setParameter("showSpecialAction", _showSpecialAction);
            template.setParameter("showAddMetadata", _showAddMetadata);
            template.setParameter("showPermissionOptions", _showPermissionOptions);
            template.setParameter("isRequired", _isRequired);
            template.setParameter("showCS", _showCS);
            template.setParameter("showLocal", _showLocal);
            template.setParameter("showCloud", _showCloud);
            template.setParameter("listHtml", _listHtml);
            template.setParameter("overrideLocalBehavior", _overrideLocalBehavior);
            template.setParameter("attachLabel", _attachLabel);
            template.setParameter("selectedLabel", _selectedLabel);
            template.setParameter("currentLabel", _currentLabel);
            template.setParameter("doNotAttachLabel", _doNotAttachLabel);
            template.setParameter("helpText", _helpText);
            template.setParameter("allowMultipleLocalFileUpload", _allowMultipleLocalFileUpload);
            template.setParameter("showHTMLFileTypeWarning", _showHTMLFileTypeWarning);
            // The help id is derived from the element name only when help text exists; for example
            // base name "attach" gives "help_attach".
            if (StringUtil.notEmpty(_helpText)) {
                template.setParameter("helpId", "help_" + _baseElementName);
            }
            if (_currentlyAttachedFile != null) {
                template.setParameter("currentlyAttachedFile", _currentlyAttachedFile);
            }
            template.setParameter("showDropbox", _showDropbox);
        }

        // Only the full constructor can set _showCloud, so the other constructors never add this
        // key.
        if (_showCloud) {
            template.setParameter("cloud_browse", "filePicker.browse.cloud");
        }
        // With the content system disabled and a course in context, an organization gets
        // "filePicker.browse.org" and a regular course gets "filePicker.browse.fm"; in every other
        // case, including an enabled content system, the key is "filePicker.browse.cs".
        if ((!(ContentSystemServiceExFactory.getInstance().isContentSystemEnabled()))
                && ContextManagerFactory.getInstance().getContext().hasCourseContext()) {
            if (ContextManagerFactory.getInstance().getContext().getCourse().isOrganization())
                template.setParameter("cs_browse", "filePicker.browse.org");
            else
                template.setParameter("cs_browse", "filePicker.browse.fm");
        } else
            template.setParameter("cs_browse", "filePicker.browse.cs");

        template.evaluate(w);
    }

}
