package blackboard.platform.plugin;

/**
 * The content handlers that the platform itself provides, with their handles (the value stored in
 * a content item's ContentHandler attribute).
 */
public enum ContentHandlerInfo
{
  /**
   * Handles must stay unique and unchanged: fromExternalHandle returns the first constant that
   * matches, and stored content items carry these strings.
   */
  Item("resource/x-bb-document"),
  Folder("resource/x-bb-folder"),
  CourseLink("resource/x-bb-courselink"),
  ExternalLink("resource/x-bb-externallink"),
  Tools("resource/x-bb-toollink"),
  Assignment("resource/x-bb-assignment"),
  UltraAssignment("resource/x-bb-assessment-ultraassignment"),
  Test("resource/x-bb-asmt-test-link"),
  Survey("resource/x-bb-asmt-survey-link"),
  DiscussionBoard("resource/x-bb-forumlink"),
  Groups("resource/x-bb-groupslink"),
  Blog("resource/x-bb-blog"),
  Journal("resource/x-bb-journal"),
  Wiki("resource/x-bb-wiki"),
  LearningUnit("resource/x-bb-lesson"),
  LessonPlan("resource/x-bb-lessonplan"),
  Syllabus("resource/x-bb-syllabus"),
  ContentFile("resource/x-bb-file"),
  Audio("resource/x-bb-audio"),
  Image("resource/x-bb-image"),
  Video("resource/x-bb-video"),
  BlankPage("resource/x-bb-blankpage"),
  BasicLTI("resource/x-bb-blti-link"),
  Chat("resource/x-bb-chat"),
  VirtualClassroom("resource/x-bb-vclassroom"),
  Attendance("resource/x-bb-attendance"),
  Scorm("resource/x-bb-scorm"),
  RusticiScorm("resource/x-bb-rustici-scorm"),
  SelfAndPeerAssessment("resource/x-bb-selfpeer"),
  IMS("resource/x-bb-ims"),
  NLN("resource/x-bb-nln"),
  SafeAssign("resource/x-bb-safeassign");

  private final String _handle;

  ContentHandlerInfo(String handle)
  {
    _handle = handle;
  }

  /**
   * @return the handle stored with content items of this handler
   */
  public String getHandle()
  {
    return _handle;
  }

  /**
   * @param handle a stored content handler handle
   * @return the platform handler with that handle, or null when the handle belongs to no platform
   *         handler (for example one of a plug-in)
   */
  public static ContentHandlerInfo fromExternalHandle(String handle)
  {
    // values() returns a fresh copy of the constants on each call, scanned in declaration order.
    for (ContentHandlerInfo info : values())
    {
      // Comparing from the constant's side lets a null handle through: it matches nothing and the
      // method returns null. Matching is exact and case-sensitive.
      if (info._handle.equals(handle))
      {
        return info;
      }
    }
    return null;
  }
}
