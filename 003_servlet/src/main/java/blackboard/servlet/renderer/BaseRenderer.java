package blackboard.servlet.renderer;

/**
 * Base of the renderers: subclasses write their markup in {@link #render(java.io.Writer)};
 * {@link #render()} returns it as a string.
 */
public abstract class BaseRenderer implements Renderer
{
}
