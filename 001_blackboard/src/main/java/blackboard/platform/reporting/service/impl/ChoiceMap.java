package blackboard.platform.reporting.service.impl;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;

/**
 * The choices of a selection parameter, value to label, in the report's order. A choice without
 * a label is shown by its value.
 */
public class ChoiceMap extends LinkedHashMap<String, String>
{
  private static final long serialVersionUID = 1L;

  @SuppressWarnings( "rawtypes" )
  public ChoiceMap( Collection choices )
  {
    // A null collection leaves the map empty.
    if ( choices != null )
    {
      for ( Object o : choices )
      {
        IParameterSelectionChoice choice = (IParameterSelectionChoice) o;
        // A null value becomes the key "null".
        String value = String.valueOf( choice.getValue() );
        String label = choice.getLabel();
        // A repeated value keeps its first place in the order but takes the later label.
        put( value, label == null ? value : label );
      }
    }
  }
}
