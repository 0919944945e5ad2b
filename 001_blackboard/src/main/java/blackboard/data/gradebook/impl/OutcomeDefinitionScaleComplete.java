/*
 * Renders a "complete" outcome as a checkmark image for HTML or as a localized label for text.
 * Neither output depends on the grade, score or points possible. The float overloads convert their
 * numbers to BigDecimal and delegate to the BigDecimal overrides. Each override looks up the
 * "gradebook" bundle through the shared BundleManager on every call.
 */
package blackboard.data.gradebook.impl;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.CdnUtil;

import java.math.BigDecimal;

/**
 * Complete outcome definition scale.
 * Done or not done.
 */
@Deprecated
public class OutcomeDefinitionScaleComplete extends OutcomeDefinitionScale
{
    private static final long serialVersionUID = -6904253378851556289L;

    /**
     * Fetched once when the class loads and shared by every instance; the bundle itself is not
     * cached.
     */
    private static final BundleManager _bundleManager = BundleManagerFactory.getInstance();

    /**
     * @deprecated please use getHTMLGradeBigDecimal
     */
    @Deprecated
    public String getHTMLGrade(String grade, float score, float pointsPossible)
    {
        return getHTMLGradeBigDecimal(grade, BigDecimal.valueOf(score), BigDecimal.valueOf(pointsPossible));
    }

    @Override
    public String getHTMLGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
        String complete = bundle.getString("gradebook.complete");
        // The alt text is the same localized label that the text form returns, so both forms show
        // one word. The icon path is resolved through CdnUtil.
        return "<img src=\"" + CdnUtil.getCdnURL("/images/ci/icons/checkmark_ia.gif") + "\" border=\"0\" alt=\"" + complete + "\">";
    }

    /**
     * @deprecated please use getTextGradeBigDecimal
     */
    @Deprecated
    public String getTextGrade(String grade, float score, float pointsPossible)
    {
        return getTextGradeBigDecimal(grade, BigDecimal.valueOf(score), BigDecimal.valueOf(pointsPossible));
    }

    @Override
    public String getTextGradeBigDecimal(String grade, BigDecimal scoreBD, BigDecimal pointsPossibleBD)
    {
        BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
        return bundle.getString("gradebook.complete");
    }
}
