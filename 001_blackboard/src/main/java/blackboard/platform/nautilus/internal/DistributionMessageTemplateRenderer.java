package blackboard.platform.nautilus.internal;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.Resolver;

import java.io.StringWriter;

/**
 * Responsible for body template rendering of Nautilus notification email distributions.
 *
 */
public class DistributionMessageTemplateRenderer
{
  private Resolver _resolver;
  private TemplateFactory _templateFactory;
  private static final String TEMPLATE_PATH = "notification/";

  public DistributionMessageTemplateRenderer(Resolver resolver)
  {
    this._resolver = resolver;
    this._templateFactory = TemplateFactory.getInstance();
  }

  /**
   * Render the message to HTML.  Then iterate through all the attributes and resolve all macros.
   *
   * @param message The SimpleMessage object whose properties will be rendered
   * @param notificationInfo of the message
   * @return String representing the rendered body
   */
  public String render(SimpleMessage message, NotificationDistributionInfo notificationInfo)
  {
    // The anonymous or regular body is chosen before the template branch, but a named body
    // template other than the digest ignores it.
    String body = getBody(message, notificationInfo);
    Template emailTemplate = _templateFactory.loadTemplate(TEMPLATE_PATH + "emailTemplate.vm");

    addHeaderFooterParameters(emailTemplate);

    if(!StringUtil.isEmpty(message.getBodyTemplate()))
    {
      // The digest template gets the resolved body as a single parameter instead of per-attribute
      // parameters.
      if(message.getBodyTemplate().equals("standardDigestBodyTemplate"))
      {
        emailTemplate.setParameter("digestBody", _resolver.resolve(body));
      }
      else
      {
        addBodyTemplateParameters(emailTemplate, message, notificationInfo.isAnonymousOwner());

        if(message.getBodyTemplate().equals("standardBodyTemplate"))
        {
          addStandardBodyTemplateParameters(emailTemplate);
        }
      }
    }
    else
    {
      emailTemplate.setParameter("body", _resolver.resolve(body));
    }

    StringWriter writer = new StringWriter();
    emailTemplate.evaluate(writer);

    return writer.toString();
  }

  /**
   * Add parameters common to the rendering of email header, body wrapper and footer.
   *
   * @param emailTemplate template wrapping email header, body and footer
   */
  private void addHeaderFooterParameters(Template emailTemplate)
  {
    emailTemplate.setParameter("blackboardLogoPath",
        UrlUtil.calculateFullUrl("/images/ci/misc/ultra/emails/blackboard-logo.png"));
    emailTemplate.setParameter("blackboardLogoAltText",
        LocalizationUtil.getBundleString("common", "product.companyname"));
    emailTemplate.setParameter("settingsLink", getSettingsLink());
  }

  /**
   * Set the body template path and the resolved message attributes as template parameters.
   *
   * @param emailTemplate template wrapping email header, body and footer
   * @param message the message that an eventual email is being created from
   * @param isAnonymous whether the notification owner is anonymous
   */
  private void addBodyTemplateParameters(Template emailTemplate, SimpleMessage message,
      boolean isAnonymous)
  {
    // Use the appropriate template as specified by the message
    emailTemplate.setParameter("bodyTemplatePath", getFullBodyTemplatePath(message.getBodyTemplate()));

    // Resolve all nautilus macros and build the message body if there was a bodyTemplate
    for (String key : message.getAttributeKeys()) {
      // When the owner is anonymous, the ".anon" variant is published under its base key, e.g.
      // "body.anon" becomes "body".
      if (isAnonymous && key.endsWith(".anon")) {
        // if the owner is anonymous, use the anon version and strip the ".anon"
        emailTemplate.setParameter(key.substring(0, key.length() - ".anon".length()),
            _resolver.resolve(message.getAttribute(key)));
      }
      else if ((isAnonymous && message.hasKey(key + ".anon"))) {
        // if the owner is anonymous and there is an anonymous version, skip this key in favour of it
      }
      else {
        // The bodyTemplate key itself is also published, resolved as an ordinary attribute.
        emailTemplate.setParameter(key, _resolver.resolve(message.getAttribute(key)));
      }
    }
  }

  /**
   * Add parameters specific to the rendering of the standard body template.
   *
   * @param emailTemplate template wrapping email header, body and footer
   */
  private void addStandardBodyTemplateParameters(Template emailTemplate)
  {
    emailTemplate.setParameter("courseNameAndId", getCourseNameAndId());
    emailTemplate.setParameter("actionLinkUrl", getActionLink());
  }

  /**
   * Get the full path of the body template in a the form of a vm file.
   *
   * @param templateName the name of the templated to render
   * @return String representing the path to the specified template file
   */
  private String getFullBodyTemplatePath(String templateName)
  {
    // For example, "standardBodyTemplate" maps to "notification/standardBodyTemplate.vm".
    return TEMPLATE_PATH + templateName + ".vm";
  }

  /**
   * Retrieve the appropriate body for the message depending on whether or not the owner is anonymous.
   * If the owner is anonymous, the anonymous body is used.
   *
   * @param message the message whose formatted text attributes will be used to build the email body
   * @param notificationInfo
   * @return String containing the message body
   */
  private String getBody(SimpleMessage message, NotificationDistributionInfo notificationInfo)
  {
    if (notificationInfo.isAnonymousOwner())
    {
      return message.getAnonymousBody();
    }
    else
    {
      return message.getBody();
    }
  }

  /**
   * Retrieves the macro for the settings link string
   *
   * @return the settings link macro
   */
  private String getSettingsLink()
  {
    String settingsLinkResource = LocalizationUtil.getBundleString("nautilus_messages",
        "nautilus.email.distributor.settings");

    return _resolver.resolve(settingsLinkResource);
  }

  /**
   * Retrieves the action link macro
   *
   * @return the action link macro
   */
  private String getActionLink()
  {
    // This resolves through the nautilus resolver's url method, which builds the login redirect
    // link.
    return _resolver.resolve("@X@nautilus.url@X@");
  }

  /**
   * Retrieves the course name and ID string for the given resolver.
   * @return the course name and id string for the given resolver.
   */
  private String getCourseNameAndId()
  {
    String courseHeaderResource = LocalizationUtil.getBundleString(
        "nautilus_messages",
        "nautilus.email.distributor.courseNameAndId"
    );

    return _resolver.resolve(courseHeaderResource);
  }
}
