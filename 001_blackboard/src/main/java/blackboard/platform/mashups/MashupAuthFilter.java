/*
 * A servlet auth filter whose hooks mark every request as needing authorization, give no data type
 * for any URI, and then authorize every request.
 */
package blackboard.platform.mashups;

import blackboard.persist.DataType;
import blackboard.platform.servlet.BaseAuthFilter;

import javax.servlet.http.HttpServletRequest;

public class MashupAuthFilter extends BaseAuthFilter
{
  @Override
  protected boolean requiresAuthorization(HttpServletRequest request)
  {
    return true;
  }

  @Override
  protected DataType getDataType(String requestUri)
  {
    return null;
  }

  @Override
  public boolean isAuthorized(HttpServletRequest req, String requestUri)
  {
    return true;
  }
}
