package blackboard.servlet.helper;

/**
 * Data structure to hold inputs for the Embed Options of the file picker helper.
 * These fields can be null if left empty by the user so it's not all validated
 * or parsed from this class but rather by the EmbedOptionsFactory create an 
 * EmbedOptions instance. 
 */
public class EmbedOptionsInput 
{
	/**
	 * All fields stay raw strings so that missing input can be told apart from bad input until the
	 * factory parses it.
	 */
	private String _alignmentStr;
	private String _placementStr;
	private String _altTextStr;
	/**
	 * Read later with Boolean.parseBoolean, so any value other than "true" means false.
	 */
	private String _isNewWindow;
	/**
	 * Width, height and border are parsed as integers later; text that won't parse is logged and
	 * dropped.
	 */
	private String _width;
	private String _height;
	private String _isLoop;
	private String _isAutoplay;
	/**
	 * Controls, quality, alignment and placement must hold exact enum constant names, or parsing
	 * fails with an exception.
	 */
	private String _controls;
	private String _quality;
	private String _url;
	private String _border;
	/**
	 * Plain accessors with no validation; null is a normal value for every field.
	 */
	public String getAlignmentStr() {
		return _alignmentStr;
	}
	public void setAlignmentStr(String alignmentStr) {
		this._alignmentStr = alignmentStr;
	}
	public String getPlacementStr() {
		return _placementStr;
	}
	public void setPlacementStr(String placementStr) {
		this._placementStr = placementStr;
	}
	public String getAltTextStr() {
		return _altTextStr;
	}
	public void setAltTextStr(String altTextStr) {
		this._altTextStr = altTextStr;
	}
	public String getIsNewWindow() {
		return _isNewWindow;
	}
	public void setIsNewWindow(String isNewWindow) {
		this._isNewWindow = isNewWindow;
	}
	public String getWidth() {
		return _width;
	}
	public void setWidth(String width) {
		this._width = width;
	}
	public String getHeight() {
		return _height;
	}
	public void setHeight(String height) {
		this._height = height;
	}
	public String getIsLoop() {
		return _isLoop;
	}
	public void setIsLoop(String isLoop) {
		this._isLoop = isLoop;
	}
	public String getIsAutoplay() {
		return _isAutoplay;
	}
	public void setIsAutoplay(String isAutoplay) {
		this._isAutoplay = isAutoplay;
	}
	public String getControls() {
		return _controls;
	}
	public void setControls(String controls) {
		this._controls = controls;
	}
	public String getQuality() {
		return _quality;
	}
	public void setQuality(String quality) {
		this._quality = quality;
	}
	public String getUrl() {
		return _url;
	}
	public void setUrl(String url) {
		this._url = url;
	}
	public String getBorder() {
		return _border;
	}
	public void setBorder(String border) {
		this._border = border;
	}
}
