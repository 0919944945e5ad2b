package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.UnmarshallingPostProcessing;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Completes a Content item read through {@link ContentDbMap#MAP}. Unmarshalling writes the Url
 * attribute directly, so a row whose web_url_host was never filled (rows written before the column
 * was kept) gets its host derived here the way Content.setUrl derives it. The item then counts as
 * unchanged again.
 */
public class ContentUnmarshallingPostProcessing implements UnmarshallingPostProcessing
{
  @Override
  public void unmarshallingPostProcessing(Object target, Container container, ResultSet rst) throws SQLException,
      PersistenceException
  {
    // Other targets pass through untouched.
    if (!(target instanceof Content))
    {
      return;
    }
    Content content = (Content) target;
    // Nothing to derive without a URL, and a host already stored is kept.
    if (content.getUrl().isEmpty() || !content.getUrlHost().isEmpty())
    {
      return;
    }
    // setUrl marks the item dirty. Restoring the old flag keeps a plain load from looking like an
    // edit.
    boolean wasDirty = content.getIsDirty();
    content.setUrl(content.getUrl());
    content.setIsDirty(wasDirty);
  }
}
