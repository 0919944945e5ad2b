package blackboard.platform.gradebook2.lti;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.SimpleOAuthValidator;

/**
 * The LTI 1.1 outcomes endpoint of gradable content: a tool's signed POX request (replaceResult,
 * readResult, deleteResult) goes to {@link LTI11GradableContentRequestHandler}, which answers it.
 */
public class LTI11GradeServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  @Override
  protected void doPost( HttpServletRequest req, HttpServletResponse res ) throws IOException
  {
    // A new handler, resolver and validator are built for each request. Only POST is handled;
    // other methods get the HttpServlet default answer.
    new LTI11GradableContentRequestHandler( new LTIDomainSourcedIdResolver(), req, res, new SimpleOAuthValidator() ).handle();
  }
}
