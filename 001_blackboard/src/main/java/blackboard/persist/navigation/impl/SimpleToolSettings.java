package blackboard.persist.navigation.impl;

import blackboard.data.navigation.ToolSettings.Type;

/**
 * One requested availability change of a tool: which kind of tool, its identifier and whether it
 * should be available. The manager groups a list of these into mass updates.
 */
public class SimpleToolSettings
{
  private final Type _type;
  private final String _toolIdentifier;
  private final boolean _available;

  /**
   * There are no null checks, so the type and identifier may be null. The fields never change
   * after construction.
   */
  public SimpleToolSettings(Type type, String toolIdentifier, boolean available)
  {
    _type = type;
    _toolIdentifier = toolIdentifier;
    _available = available;
  }

  /** @return the kind of tool (course tool, organization tool, content handler) */
  public Type getType()
  {
    return _type;
  }

  /** @return the tool's handle */
  public String getToolIdentifier()
  {
    return _toolIdentifier;
  }

  /**
   * True asks for the tool to be made available, false for it to be made unavailable.
   */
  public boolean isAvailable()
  {
    return _available;
  }
}
