/*
 * Picks the highest or lowest result among a listed set of columns or sub-formulas. Each element
 * is evaluated in list order with the caller's ancestor set. A corrupt element makes the whole
 * result corrupt at once, and exempt elements are dropped. Null-score elements are dropped in
 * running mode and counted as zero otherwise. The final choice among what remains is made by
 * Result.max or Result.min, and the id set is the union of the elements' sets.
 */
package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaxMinGrading
implements CumulativeGrading, RunningBareElementGrading
{
  private final boolean _max;
  private final List<CumulativeGrading> _elements;
  private final boolean _running;
  
  public MaxMinGrading(List<CumulativeGrading> elements, boolean max, boolean running)
  {
    this._elements = elements;
    this._max = max;
    this._running = running;
  }
  

  public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException {
    // A null or empty element list contributes no ids.
    if ((_elements == null) || (_elements.size() <= 0)) {
      return null;
    }
    Set<Id> idSet = new HashSet<Id>();
    for (CumulativeGrading element : _elements) {
      Set<Id> set = element.getCumulativeItemIdSet(bookData, previousItemIds);
      if (null != set) {
        idSet.addAll(set);
      }
    }
    return idSet;
  }
  
  public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
    throws CyclicDependencyException
  {
    List<Result> results = new ArrayList<Result>();
    for (CumulativeGrading element : _elements) {
      Result result = element.evaluate(studentId, bookData, previousItemIds);
      // Null results, such as from excluded or failing elements, are skipped without affecting the
      // others.
      if (result != null)
      {

        if (result.isCorrupt()) {
          return Result.CORRUPT;
        }
        if (((result.isNullScore()) && (_running)) || (result.isExempt())) {
          continue;
        }
        if (result.isNullScore()) {
          // Sets the score to zero on the returned result object itself, so a non-running minimum
          // treats an ungraded element as 0.
          result.setScore(BigDecimal.ZERO);
        }
        results.add(result);
      }
    }
    
    // When no element survives the filters, the result is null rather than zero.
    if (results.size() == 0) {
      return null;
    }
    // A single survivor is returned as is, without going through the max/min comparison.
    if (results.size() == 1) {
      return results.get(0);
    }
    if (_max) {
      return Result.max(results);
    }
    return Result.min(results);
  }
  

  public String toLocaleString(BookData bookData)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    
    // An empty list is described by its own message instead of a header with no columns.
    if (_elements.isEmpty()) {
      return bundle.getString("formula.empty");
    }
    String header = "formula.0.minimum";
    if ((_max) && (_running)) {
      header = "formula.0.running_maximum";
    }
    if ((_max) && (!_running)) {
      header = "formula.0.maximum";
    }
    if ((!_max) && (_running)) {
      header = "formula.0.running_minimum";
    }
    header = bundle.getString(header);
    
    StringBuilder sb = new StringBuilder();
    for (CumulativeGrading element : _elements) {
      sb.append(element.toLocaleString(bookData)).append(", ");
    }
    String elementsStr = sb.toString();
    // Strips the trailing ", " separator, e.g. "A, B, " becomes "A, B".
    if (elementsStr.length() > 0) {
      elementsStr = elementsStr.substring(0, elementsStr.length() - 2);
    }
    return bundle.getString("formula.selected", new String[] { header, elementsStr });
  }
  



  public List<CumulativeGrading> getElements()
  {
    return this._elements;
  }
  
  public boolean isRunning() {
    return this._running;
  }
}
