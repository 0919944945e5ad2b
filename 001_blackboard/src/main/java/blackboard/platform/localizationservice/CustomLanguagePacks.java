/*
 * Bean pairing a list of CustomLanguagePack results with a Paging object; setters keep the given
 * references and both fields start null.
 */
package blackboard.platform.localizationservice;

import java.util.List;

public class CustomLanguagePacks
{
  private List<CustomLanguagePack> _results;
  private Paging _paging;

  public List<CustomLanguagePack> getResults()
  {
    return _results;
  }

  public void setResults(List<CustomLanguagePack> results)
  {
    _results = results;
  }

  public Paging getPaging()
  {
    return _paging;
  }

  public void setPaging(Paging paging)
  {
    _paging = paging;
  }

}
