package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.SecurityUtil;
import blackboard.servlet.data.CaretBean;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * CaretTag allows for properties of a Caret to be specified. Primarily it is
 * used to add CaretBean objects to the enclosing CaretBeanContainer for proper
 * rendering.
 * 
 */
public class CaretTag extends BodyTagSupport
{
  private String _href;
  private String _title;
  private String _description;
  private String _inheritDescription;
  private String _target;
  private String _subGroup;
  private String _navItem;

  /**
   * Sets the hyperlink reference
   * 
   * @param href
   */
  public void setHref(String href)
  {
    _href = href;
  }


  public String getNavItem()
  {
    return _navItem;
  }


  public void setNavItem(String navItem)
  {
    _navItem = navItem;
  }

  /**
   * Gets the hyperlink reference
   * 
   * @return String
   */
  public String getHref()
  {
    return _href;
  }

  /**
   * Sets the title of the article that this Caret represents
   * 
   * @param title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * Gets the title of the article that this Caret represents
   * 
   * @return String
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * Sets the description of which this caret represents
   * 
   * @param description
   */
  public void setDescription(String description)
  {
    _description = description;
  }

  /**
   * Gets the description of which this caret represents
   * 
   * @return String
   */
  public String getDescription()
  {
    // Returns the combined description built in doEndTag (attribute followed by body), not the
    // value passed to setDescription.
    return _inheritDescription;
  }

  /**
   * Gets the link target
   * @return the target
   */
  public String getTarget() 
  {
    return _target;
  }
  
  /**
   * Sets the link target
   * @param s
   */
  public void setTarget(String s) 
  {
    _target = s;
  }

  /**
   * Initializes the tag to make sure that it is enclosed in a
   * CaretBeanContainer so it can finalize the caret beans.
   * 
   * @return int the evaluation rules
   * @throws JspTagException
   */
  public int doStartTag() throws JspTagException
  {
    // Checked here so a missing container fails before the body is evaluated; doEndTag looks it up
    // again and uses it without a null check.
    CaretBeanContainer cList = (CaretBeanContainer) findAncestorWithClass(this,
        CaretBeanContainer.class);
    if (cList == null)
    {
      throw new JspTagException("CaretTag must have enclosing CaretBeanContainer.");
    }

    return EVAL_BODY_BUFFERED;
  }

  /**
   * Create the bean containing all the caret properties and inform the parent
   * caret tag of the presence of this object
   * 
   * @return int the evaluation rules
   * @throws JspTagException
   */
  public int doEndTag() throws JspTagException
  {
    boolean hasEntitlement = true;
    if (_navItem != null)
    {
      try{
        NavigationItemControl nic = NavigationItemControl.createInstance(_navItem);
        // The entitlement only decides whether a bean is added below; the visibility check that
        // follows can still skip the caret.
        hasEntitlement = SecurityUtil.userHasEntitlement(nic.getNavigationItem().getEntitlementUid());
        if(!nic.isNavItemAvailable()||!nic.getNavigationItem().getIsVisible()){
          // don't render nav items that
          // aren't supposed to be
          // visible or available
          reset();
          return SKIP_BODY;
        }

        // Explicit attributes win; the nav item only fills in values left empty.
        if(StringUtil.isEmpty(_title)){
          setTitle(nic.getLabel());
        }
        if(StringUtil.isEmpty(_href)){
          setHref(nic.getUrl());
        }
        if(StringUtil.isEmpty(_description)){
          setDescription(nic.getDescription());
        }
        if (StringUtil.isEmpty(_target)) {
          setTarget(nic.getTarget());
        }
        if (StringUtil.isEmpty(_subGroup)) {
          setSubGroup(nic.getNavigationItem().getSubGroup());
        }
      }catch(PersistenceException e)
      {
        throw new JspTagException(e);
      }
    }

    BodyContent bc = getBodyContent();
    if(bc != null)
    {
      // The body is appended after any description attribute, so a description of "A" and a body
      // of "B" give "AB".
      _inheritDescription = this.getBodyContent().getString();
    }
    else
    {
      _inheritDescription = "";
    }

    // If the tags 'getDescription()' property is not empty.
    if(StringUtil.notEmpty(_description))
    {
      // Stick the property where the body content should show up.
      _inheritDescription = _description + _inheritDescription;
    }


    // Once again, find out if this caret is nested within a container.
    CaretBeanContainer parentTag = (CaretBeanContainer) findAncestorWithClass(this,
        CaretBeanContainer.class);

    //create a CaretBean with the suppled properties and tell the parent tag
    // about it....
    if(hasEntitlement) parentTag.addCaretBean(new CaretBean(_title, _inheritDescription, _href, _target, null, _subGroup, null));

    // reset this tag back to its original state to enable reuse
    reset();

    return EVAL_PAGE;
  }

  /**
   * Reset this tag back to its original state
   */
  private void reset()
  {
    _href = null;
    _title = null;
    _description = null;
    _inheritDescription = null;
    _target = null;
    _subGroup = null;
    _navItem = null;
  }
  
  public String getSubGroup() {
      return _subGroup;
  }
  
  public void setSubGroup(String group) {
      _subGroup = group;
  }   

}
