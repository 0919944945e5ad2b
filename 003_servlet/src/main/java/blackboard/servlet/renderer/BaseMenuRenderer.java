package blackboard.servlet.renderer;

/**
 * Base of the renderers of a page's side menu (the course menu, or a custom menu a page tag
 * supplies); the page puts the menu beside its content.
 */
public abstract class BaseMenuRenderer extends BaseRenderer
{
}
