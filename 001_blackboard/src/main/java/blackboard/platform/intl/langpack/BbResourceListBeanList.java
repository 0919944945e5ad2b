package blackboard.platform.intl.langpack;

import blackboard.base.FilteringIterator;
import blackboard.base.ListFilter;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The list class used to create a List of BbResourceListBean objects for the
 * bundle specified as its constructor argument. This class is intended to
 * create the list of keys for the bundle name and to create a subset of that
 * list using the ListFilter class or one of its extensions.
 * 
 *  
 */
public class BbResourceListBeanList extends ArrayList<BbResourceListBean>
{

  private static final long serialVersionUID = 1922514492117605498L;

  public BbResourceListBeanList()
  {
    super();
  }

  public BbResourceListBeanList(String editBundleName, String editLocaleCode)
  {
    this(editBundleName, editLocaleCode, null);
  }

  public BbResourceListBeanList(String editBundleName, String editLocaleCode,
                        String referenceLocaleCode)
  {
    // Each list element is built from one line of the master-locale bundle file, so the master
    // file sets the order and the set of keys.
    LocaleManager mgr = LocaleManagerFactory.getInstance();
    BbLocale masterLocale = null;
    BbLocale editLocale = null;
    BbLocale referenceLocale = null;

    try {
      masterLocale = mgr.getMasterLocale();
      editLocale = mgr.getLocale(editLocaleCode);
    }
    catch (Exception e) {
      // Any failure to resolve the master or edit locale leaves this list empty rather than
      // throwing.
      LogServiceFactory.getInstance().logError("Failed to get locale", e);
      return;
    }

    try {
      // A missing or unknown reference locale code falls back to the master locale, so reference
      // text is always there when the list is built.
      referenceLocale = mgr.getLocale(referenceLocaleCode);
    }
    catch (BbLocaleNotFoundException e) {
      // No valid reference locale given, so fall back to the master locale
      referenceLocale = masterLocale;
    }

    if (null != masterLocale && null != editLocale) {
      BbResourceBundleBean masterBundleBean = new BbResourceBundleBean(
          editBundleName, masterLocale.getLocale());
      BbResourceBundle referenceBundle = masterBundleBean
          .getResourceBundle(referenceLocale);
      BbResourceBundle editBundle = masterBundleBean
          .getResourceBundle(editLocale);

      List<String> masterLineList = masterBundleBean.getLineList();
      for (String line : masterLineList) {
        this.add(new BbResourceListBean(line, referenceBundle, editBundle));
      }
    }
  }

  public void updateEditText (Properties editProps)
  {
    BbResourceListBean bean;
    String resKey;

    // Goes through the overriding iterator, which uses the no-op filter, so every element is
    // visited; comment lines are skipped because they have no key.
    for (java.util.Iterator iterator = this.iterator(); iterator.hasNext();) {
      bean = (BbResourceListBean) iterator.next();
      if (!bean.isComment()) {
        resKey = bean.getKey();
        // Only keys present in the given properties are replaced; the others keep the text loaded
        // from the edit bundle.
        if (editProps.containsKey (resKey)) {
          bean.setEditText(editProps.getProperty (resKey));
        }
      }
    }
  }

  /**
   * @return an Iterator over the BbResourceListBeanList elements
   */
  private FilteringIterator<BbResourceListBean> getFilteringIterator()
  {
    // Built with a null filter, in contrast to the public iterator, which passes ListFilter.NOOP.
    return new Iterator(super.iterator(), null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.List#iterator()
   */
  @Override
  public FilteringIterator<BbResourceListBean> iterator()
  {
    // Overridden so callers get a FilteringIterator over the underlying list with the no-op
    // filter.
    return new Iterator(super.iterator(), ListFilter.NOOP);
  }

  /**
   * Utility method to return a subList containing elements of this
   * BbResourceListBeanList that passed the filter. The returned subList is
   * of type BbResourceListBeanList.
   * 
   * @param filter - the ListFilter object to find matching elements
   * @return BbResourceListBeanList
   */
  public BbResourceListBeanList getFilteredSubList (ListFilter filter)
  {
    BbResourceListBeanList sublist = new BbResourceListBeanList();
    BbResourceListBean next;
    FilteringIterator<BbResourceListBean> itr = getFilteringIterator();
    while (itr.hasNext()) {
      next = itr.next();
      // The filter decides here through passesFilters, and matching elements are shared, not
      // copied, into the new sublist.
      if (filter.passesFilters(next)) sublist.add(next);
    }
    return sublist;
  }

  private final static class Iterator extends FilteringIterator<BbResourceListBean>
  {
    protected Iterator(java.util.Iterator<BbResourceListBean> itr, ListFilter filter)
    {
      super(itr, filter);
    }
  }

}
