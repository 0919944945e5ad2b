/*
 * Renders a language selector from "picker/localePicker.vm". The constructor stores the target
 * URL, list size, inline and read-only flags, the option list and a script. render looks up its
 * labels in the "navigation" bundle, reads the current locale's name and an inverse alignment
 * value, and passes these to the template together with the stored settings. The Ultra UI flag is
 * read once, when the instance is built.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.servlet.data.LocalePickerOption;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.util.TagUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class LocalePickerRenderer extends BaseRenderer {

    private final String _targetUrl;
    private final boolean _hasOptionsMoreThanOne;
    private final int _iSize;
    private final boolean _isInline;
    private final boolean _isReadOnly;
    /**
     * Evaluated during field initialization, so the flag reflects the Ultra UI setting at
     * construction time, not at render time; the factory result is cast to UltraUiManager to make
     * the call.
     */
    private final boolean _ultraIsEnabled = ((UltraUiManager) (UltraUiManager.Factory.getInstance())).isUltraUiEnabled();
    private List<LocalePickerOption> _optionList;
    private final String _script;

    public LocalePickerRenderer(String targetUrl, final boolean hasOptionsMoreThanOne, final int iSize,
            final boolean isInline, final List<LocalePickerOption> optionList, final String script,
            final boolean isReadOnly) {
        _targetUrl = targetUrl;
        _hasOptionsMoreThanOne = hasOptionsMoreThanOne;
        _iSize = iSize;
        _isInline = isInline;
        // A null option list is replaced by an empty ArrayList, so the template always receives a
        // list.
        if (optionList == null) {
            _optionList = new ArrayList<LocalePickerOption>();
        } else {
            _optionList = optionList;
        }
        _script = script;
        _isReadOnly = isReadOnly;
    }

    @Override
    public void render(Writer w) {
        // The alignment is the inverse of the current relative alignment, as computed by TagUtil.
        final String align = TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.INVERSE);
        final String currentLanguageText = LocalizationUtil.getBundleString("navigation", "portal.locale.current");
        String chooseLanguageLabel = LocalizationUtil.getBundleString("navigation", "portal.locale.label");

        String availableLanguagesLabel;
        // Inline pickers use the "gateway.available.languages" label; otherwise the
        // choose-language text is reused, so both label parameters then carry the same string.
        if (_isInline) {
            availableLanguagesLabel = LocalizationUtil.getBundleString("navigation", "gateway.available.languages");
        } else {
            availableLanguagesLabel = chooseLanguageLabel;
        }

        final String selectLanguageLabel = LocalizationUtil.getBundleString("navigation", "gateway.select.language");
        final String noLocaleLabel = LocalizationUtil.getBundleString("navigation", "no.locale.label");
        // Only the current locale's name reaches the template, as "bbLocale".
        BbLocale bbLocale = LocaleManagerFactory.getInstance().getLocale();

        RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("picker/localePicker.vm");
        template.setParameter("bbLocale", bbLocale.getName());
        template.setParameter("targetUrl", _targetUrl);
        template.setParameter("hasOptionsMoreThanOne", _hasOptionsMoreThanOne);
        // The size given to the constructor goes to the template as "selectSize".
        template.setParameter("selectSize", _iSize);
        template.setParameter("isInline", _isInline);
        template.setParameter("chooseLanguageLabel", chooseLanguageLabel);
        template.setParameter("availableLanguagesLabel", availableLanguagesLabel);
        template.setParameter("selectLanguageLabel", selectLanguageLabel);
        template.setParameter("currentLanguageText", currentLanguageText);
        template.setParameter("noLocaleLabel", noLocaleLabel);
        template.setParameter("optionList", _optionList);
        template.setParameter("script", _script);
        template.setParameter("align", align);
        template.setParameter("isReadOnly", _isReadOnly);
        template.setParameter("ultraIsEnabled", _ultraIsEnabled);

        template.evaluate(w);
    }

}
