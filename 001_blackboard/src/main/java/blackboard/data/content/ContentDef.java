/*
 * Gathers the string names of content properties as constants, so callers refer to a property
 * through one shared spelling instead of retyping a literal, on top of whatever BbObjectDef
 * declares. Fields of an interface are implicitly static, so each constant is read as
 * ContentDef.TITLE without any instance.
 */
package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/** 
 * Content definition
 * 
 */
@PublicAPI
public interface ContentDef extends BbObjectDef
{
	public final String ALLOW_GUESTS = "AllowGuests";

	public final String ALLOW_OBSERVERS = "AllowObservers";

	public final String CONTENT_HANDLER = "ContentHandler";

	public final String COPY_FROM_ID = "CopyFromId";

	public final String ASSOCIATED_LINKS = "AssociatedLinks";

	/**
	 * This is the same CourseId spelling the category membership classes use for their course
	 * link.
	 */
	public final String COURSE_ID = "CourseId";

	public final String CUSTOM = "Custom";

	public final String DATA_VERSION = "DataVersion";

	public final String DESCRIPTION = "Description";

	public final String END_DATE = "EndDate";

	public final String EXTENDED_DATA = "ExtendedData";

	public final String FOLDER_TYPE = "FolderType";

	public final String IS_AVAILABLE = "IsAvailable";

	public final String IS_DESCRIBED = "IsDescribed";

	/**
	 * The constant name and its value differ: the key is "Folder" without the Is prefix, so code
	 * matching on the string must use that value.
	 */
	public final String IS_FOLDER = "Folder";

	public final String IS_FROM_CARTRIDGE = "IsFromCartridge";

	public final String IS_GROUP_CONTENT = "IsGroupContent";

	public final String IS_LESSON = "IsLesson";

	/**
	 * Likewise this key drops the Is prefix and reads "PartiallyVisible".
	 */
	public final String IS_PARTIALLY_VISIBLE = "PartiallyVisible";

	public final String IS_REVIEWABLE = "IsReviewable";

	public final String IS_SAMPLE_CONTENT = "IsSampleContent";

	public final String IS_SEQUENTIAL = "IsSequential";

	public final String IS_TRACKED = "IsTracked";

	public final String LAUNCH_IN_NEW_WINDOW = "LaunchInNewWindow";

	public final String LINK_REF = "LinkRef";

	public final String MAIN_DATA = "MainData";

	public final String METADATA = "Metadata";

	public final String OFFLINE_NAME = "OfflineName";

	public final String OFFLINE_PATH = "OfflinePath";

	public final String PARENT_ID = "ParentId";

	public final String POSITION = "Position";

	public final String RENDER_TYPE = "RenderType";

	public final String START_DATE = "StartDate";

	/**
	 * STATUS maps to "ContentStatus", not "Status"; changing either side changes which key callers
	 * address.
	 */
	public final String STATUS = "ContentStatus";

	public final String TEXT_FORMAT = "TextFormat";

	public final String TITLE = "Title";

	public final String TITLE_COLOR = "TitleColor";

	public final String URL = "Url";

	public final String URL_HOST = "UrlHost";

	public final String VIEW_MODE = "ViewMode";

	public final String VISIBILITY = "Visibility";
	
	public final String ASSOCIATED_GRADABLE_ITEM = "AssociatedGradableItem";
	
	public final String ASSOCIATED_GROUP_ASSIGNMENTS = "AssociatedGroupAssignments";

}
