package blackboard.servlet.helper;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ngui.EmbedOptions;
import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

/**
 * Builds EmbedOptions from the per-attachment request fields; every field is optional and is only
 * set when the input has something to parse.
 */
public class EmbedOptionsFactory 
{
	/**
	 * Returns null for a negative index without reading the request. Parameter names are base +
	 * field + index, so base "x" with index 2 reads "xalign2", "xwidth2", and so on.
	 */
	public static EmbedOptions generateEmbedOptions(MultipartRequest request, String baseElementName, int index)
	{
		EmbedOptions result = null;
		
		if(index >= 0)
		{
			EmbedOptionsInput input = new EmbedOptionsInput();
			input.setAlignmentStr(request.getParameter(baseElementName + "align" + index));
			input.setPlacementStr(request.getParameter(baseElementName + "placement" + index));
			input.setAltTextStr(request.getParameter(baseElementName + "alttext" + index));
			input.setIsNewWindow(request.getParameter(baseElementName + "newwin" + index));
			input.setWidth(request.getParameter(baseElementName + "width" + index));
			input.setHeight(request.getParameter(baseElementName + "height" + index));
			input.setIsLoop(request.getParameter(baseElementName + "loop" + index));
			input.setIsAutoplay(request.getParameter(baseElementName + "autostart" + index));
			input.setControls(request.getParameter(baseElementName + "controls" + index));
			input.setQuality(request.getParameter(baseElementName + "quality" + index));
			input.setUrl(request.getParameter(baseElementName + "url" + index));
			input.setBorder(request.getParameter(baseElementName + "border" + index));
			
			// All parsing happens in the input overload, so both entry points share the same
			// rules.
			result = generateEmbedOptions(input);
		}
		return result;
	}

	/**
	 * Enum names must match exactly; valueOf throws IllegalArgumentException on an unknown name,
	 * and that is not caught here. Bad numbers are only logged.
	 */
	public static EmbedOptions generateEmbedOptions(EmbedOptionsInput input) 
	{
		EmbedOptions result = null;
		
		result = new EmbedOptions();
		
		String alignment = input.getAlignmentStr();
		if(StringUtil.notEmpty(alignment))
		{
			// Null and empty are skipped, so the alignment stays at the EmbedOptions default.
			result.setAlignment(EmbedOptions.Alignment.valueOf(alignment));
		}
		
		String placement = input.getPlacementStr();
		if(StringUtil.notEmpty(placement))
		{
			result.setPlacement(EmbedOptions.Placement.valueOf(placement));
		}
		
		// we don't do any checking of the incoming string here, but it's going into an HTML
		// attribute so better filter it to be safe.
		result.setAltText(XSSUtil.filter(input.getAltTextStr()));
		
		// parseBoolean yields true only for "true" in any case; null, "on" or "1" give false.
		result.setNewWindow(Boolean.parseBoolean(input.getIsNewWindow()));
		
		String width = input.getWidth();
		if(StringUtil.notEmpty(width))
		{
			try
			{
				// Integer.valueOf accepts a leading sign, so "-5" passes and is stored as given.
				result.setWidth(Integer.valueOf(width));
			}
			catch(NumberFormatException e)
			{
				// if it isn't a number, just leave the value null
				LogServiceFactory.getInstance().logError("Not a valid width: " + width, e);
			}
		}
		
		String height = input.getHeight();
		if(StringUtil.notEmpty(height))
		{
			try
			{
				result.setHeight(Integer.valueOf(height));
			}
			catch(NumberFormatException e)
			{
				// if it isn't a number, just leave the value null
				LogServiceFactory.getInstance().logError("Not a valid height: " + height, e);
			}
		}
		
		result.setLoop(Boolean.parseBoolean(input.getIsLoop()));
		result.setAutoplay(Boolean.parseBoolean(input.getIsAutoplay()));
		
		String controls = input.getControls();
		if(StringUtil.notEmpty(controls))
		{
			result.setControls(EmbedOptions.Controls.valueOf(controls));
		}
		
		String quality = input.getQuality();
		if(StringUtil.notEmpty(quality))
		{
			result.setQuality(EmbedOptions.Quality.valueOf(quality));
		}
		
		// once again we don't do any checking on the url, but we filter it since we're going 
		// to need to write it as text into various places
		result.setUrl(XSSUtil.filter(input.getUrl()));
		
		String border = input.getBorder();
		if(StringUtil.notEmpty(border))
		{
			try
			{
				// parseInt gives a primitive here, unlike the boxed width and height.
				result.setBorder(Integer.parseInt(border));
			}
			catch(NumberFormatException e)
			{
				// if it isn't a number, just leave it undefined (but log something)
				LogServiceFactory.getInstance().logError("Not a valid border: " + border, e);
			}
		}
		return result;
	}
}
