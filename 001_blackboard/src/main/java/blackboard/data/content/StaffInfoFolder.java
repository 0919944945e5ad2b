/*
 * Adds an in-memory child list to a staff information entry and sets its folder flag. The list is
 * transient, so getChildren recreates it empty when it is null, as after Java deserialization, and
 * addContent and removeAllChildren both go through that getter.
 */
package blackboard.data.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of staff information entries.
 */
public class StaffInfoFolder extends StaffInfo implements Folder<StaffInfo>
{
  private static final long serialVersionUID = -8066185740651327513L;

  private transient List<StaffInfo> _children = new ArrayList<StaffInfo>();

  public StaffInfoFolder()
  {
    super();
    setIsFolder( true );
  }

  @Override
  public List<StaffInfo> getChildren()
  {
    if ( _children == null )
    {
      _children = new ArrayList<StaffInfo>();
    }
    return _children;
  }

  @Override
  public void addContent( StaffInfo child )
  {
    getChildren().add( child );
  }

  @Override
  public void removeAllChildren()
  {
    getChildren().clear();
  }
}
