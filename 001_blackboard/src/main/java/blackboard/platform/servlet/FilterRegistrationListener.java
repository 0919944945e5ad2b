/*
 * On web context startup, registers a series of servlet filters with the context, most mapped to
 * every path. Two of them are registered only when a configuration flag is set, and one only for
 * the root context. Each filter goes through registerFilter, which adds it by name and class and
 * then maps it to a URL pattern.
 */
package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import com.google.common.annotations.VisibleForTesting;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FilterRegistrationListener implements ServletContextListener {

  @Override
    public void contextInitialized(ServletContextEvent sce) {
      ConfigurationService configService = ConfigurationServiceFactory.getInstance();
      
      // Boolean.valueOf yields true only for the string "true" in any letter case, so a missing
      // property (null) or a value like "yes" leaves this filter unregistered.
      if (Boolean.valueOf(configService.getBbProperty("bbconfig.appserver.request.tracing.enabled"))){
        registerFilter(sce, "RequestTracingFilter", RequestTracingFilter.class, "/*");
      }
      registerFilter(sce, "RequestClassParamFilter", RequestClassParamFilter.class, "/*");
      registerFilter(sce, "RequestSecurityFilter", RequestSecurityFilter.class, "/*");
      if (Boolean.valueOf(configService.getBbProperty("bbconfig.cloud.router.enabled"))){
        registerFilter(sce, "CloudSessionFilter", CloudSessionFilter.class, "/*");
      }
      registerFilter(sce, "RequestSessionFilter", RequestSessionFilter.class, "/*");

      registerFilter(sce, "ContentIsolationFilter", ContentIsolationFilter.class, "/*");
      registerFilter(sce, "DirectRequestValidationFilter", DirectRequestValidationFilter.class, "/*");

      registerFilter(sce, "XssInputValidationFilter", XssInputValidationFilter.class, "/*");
      registerFilter(sce, "InvalidXmlServletFilter", InvalidXmlServletFilter.class, "/*");
      registerFilter(sce, "XssServletFilter", XssServletFilter.class, "/*");

      registerFilter(sce, "ContentTypeFilter", ContentTypeFilter.class, "/*");

      registerFilter(sce, "B2ContextFilter", B2ContextFilter.class, "/*");

      registerFilter(sce, "DevNonceFilter", DevNonceFilter.class, "/*");

      // WebDAV feature, only for the root context
      if (sce.getServletContext().getContextPath().equals("/") || sce.getServletContext().getContextPath().equals("")) {
        registerFilter(sce, "WebDAVResponseFilter", WebDAVResponseFilter.class, "/");
      }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    @VisibleForTesting
    void registerFilter(ServletContextEvent sce, String name, Class<? extends Filter> c, String pattern) {
        FilterRegistration.Dynamic rsf = sce.getServletContext().addFilter(name, c);
        // A null dispatcher set means REQUEST dispatches only. Passing false places this mapping
        // before any filter mappings declared in the deployment descriptor.
        rsf.addMappingForUrlPatterns(null, false, pattern);
    }
}
