package blackboard.data.message.dao;

import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapDelegate;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.OrderBy;
import blackboard.util.ExceptionUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class CourseMessageDAO extends SimpleDAO<CourseMessage>
{
  private static final String CONVERSATION_METADATA_ID = "conversationMetadataId";
  private static final String COURSE_MESSAGE_ID = "courseMessageId";
  private static final String FOLDER_ID = "folderId";
  private static final String SYSTEM_LABEL = "systemLabel";
  private static final String IS_SYSTEM_FOLDER = "isSystemFolder";
  private static final String USER_ID = "userId";
  private static final String COURSE_ID = "courseId";
  private static final String IS_ORDERING_BY_DESC = "isOrderingByDesc";

  private CourseMessageDAO()
  {
    super (CourseMessage.class, null);
  }

  /**
   * Loads a {@link CourseMessage} for the given user id and the given course message Id.
   *
   * @param userId Id of the user who has a participant record for the given course message.
   * @param messageId Id of the course message.
   * @return the target course message
   * @throws KeyNotFoundException if the course message is not found.
   */
  public CourseMessage loadByUserIdAndByMessageId(Id userId, Id messageId) throws PersistenceException, KeyNotFoundException
  {
    return loadByUserIdAndByMessageId(userId, messageId, null);
  }

  /**
   * Loads a {@link CourseMessage} for the given user id and the given course message Id from the given folder.
   *
   * @param userId Id of the user who has a participant record for the given course message.
   * @param messageId Id of the course message.
   * @param messageFolder optional to get message from specific folder - either a system folder or a custom folder for the user.
   * @return the target course message
   * @throws KeyNotFoundException if the course message is not found.
   */
  public CourseMessage loadByUserIdAndByMessageId(Id userId, Id messageId, final MessageFolder messageFolder) throws PersistenceException, KeyNotFoundException
  {
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("message/message/message.load.by.id", getMap());
    query.addMap(CourseMessageParticipantDAO.get().getMap());

    query.setValue("id", messageId);
    query.setValue(USER_ID, userId);

    // Without a folder, the message is matched by id and user alone, in whatever folder the
    // participant has it.
    if (messageFolder != null)
    {
      query.setVariable("includeFolderSpecificWhereClause", true);
      addFolderToQuery(messageFolder, query);
    }
    else
    {
      query.setVariable("includeFolderSpecificWhereClause", false);
    }

    query.setRowTransformer(new CourseMessageWithParticipantInfoRowTransformer());

    // Only the first matching row is returned. An empty result becomes KeyNotFoundException so
    // that callers never receive null.
    List<CourseMessage> result = getDAOSupport().loadList (query);

    if (!result.isEmpty())
    {
      return result.get(0);
    }
    else
    {
      throw new KeyNotFoundException("Not found: " + messageId);
    }
  }

  /**
   * Not supported, because participants and their read/folder status are kept in {@link CourseMessageParticipant}.
   * Use {@link #loadByUserIdAndByMessageId(Id, Id)} instead.
   */
  @Override
  public CourseMessage loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    throw new UnsupportedOperationException ("Not supported.");
  }

  @Override
  public void persist(CourseMessage messageObj) throws PersistenceRuntimeException
  {
    // Only new messages may be stored. A message that already has an id is rejected, matching
    // update below.
    if (!PersistUtil.willRequireInsert(messageObj.getId()))
    {
      throw new UnsupportedOperationException("Course Messages cannot be updated. " + messageObj.getId().toExternalString());
    }

    // A caller-supplied sent date is kept. The current time is used only when none is set.
    if(messageObj.getSentDate() == null) {
      messageObj.setSentDate(Calendar.getInstance());
    }
    super.persist(messageObj);
  }

  @Override
  public void update(CourseMessage messageObj) throws PersistenceRuntimeException
  {
    throw new UnsupportedOperationException("Course Messages cannot be updated. " + messageObj.getId().toExternalString());
  }

  @Override
  public List<CourseMessage> loadByIds(List<Id> ids) throws PersistenceRuntimeException
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public List<CourseMessage> loadAll() throws PersistenceRuntimeException
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * A new DAO is created on every call, so no state is shared between callers.
   */
  public static CourseMessageDAO get()
  {
    return new CourseMessageDAO();
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * Loads the CourseMessage by Folder, Course and User
   *
   * @param folder the folder of the messages
   * @return list of CourseMessage objects
   * @throws PersistenceException Indicates that an error occurred in the Persistence Framework
   */
  public List<CourseMessage> loadMessages(MessageFolder folder) throws PersistenceException
  {
    return loadMessages (folder, -1, false);
  }

  /**
   * Loads the CourseMessage by Folder, Course and User
   *
   * @param folder            the folder of the messages
   * @param maxResultSize     max limit of the return.
   *                          Use -1 here or another integer less than 1 in order to avoid limiting the result size.
   * @param orderDescending   defines ordering: true -> descending ordering, false -> default ordering
   * @return list of CourseMessage objects
   * @throws PersistenceException Indicates that an error occurred in the Persistence Framework
   */
  public List<CourseMessage> loadMessages(MessageFolder folder,
                                          int maxResultSize,
                                          boolean orderDescending) throws PersistenceException
  {
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("message/message/load.messages.by.folder", getMap());
    query.addMap(CourseMessageParticipantDAO.get().getMap());

    // The ordering variable is set only for descending order, so the query template's default
    // ordering applies otherwise.
    if (orderDescending)
    {
      query.setVariable(IS_ORDERING_BY_DESC, orderDescending);
    }

    // The course and user both come from the folder's message box, so the box must have a course
    // and an owner.
    query.setValue(COURSE_ID, folder.getMessageBox().getCourse().getId());
    query.setValue(USER_ID, folder.getMessageBox().getOwner().getId());

    // Values of zero or less leave the result unlimited.
    if (maxResultSize > 0)
    {
      query.getHelper().setMaxResults(maxResultSize);
    }

    addFolderToQuery(folder, query);

    query.setRowTransformer(new CourseMessageWithParticipantInfoRowTransformer());
    return getDAOSupport().loadList (query);
  }

  private void addFolderToQuery(MessageFolder folder, ExternalSelectQuery query) throws PersistenceException
  {
    query.setVariable(IS_SYSTEM_FOLDER, folder.getIsSystemFolder());
    // A system folder is matched by its label, and a custom folder by the id built from its name.
    if (folder.getIsSystemFolder())
    {
      final MessageBox.FolderType folderType = MessageBox.FolderType.getByDirectoryName(folder.getName());
      String systemLabel;
      // Any system folder other than Inbox is treated as Sent.
      if (folderType.equals(MessageBox.FolderType.Inbox))
      {
        systemLabel = "message.inbox";
      }
      else
      {
        systemLabel = "message.sent";
      }
      query.setValue(SYSTEM_LABEL,  new StringWrapper (systemLabel, false));
    }
    else
    {
      // For a custom folder, the folder name holds the folder id string.
      query.setValue(FOLDER_ID, Id.generateId(CourseMessageFolder.DATA_TYPE, folder.getName()));
    }
  }


  /**
   * Loads a list of {@link CourseMessage}'s in a conversation for a given course Id and user Id.
   *
   * @param courseId The Id of the course where the conversation occurred.
   * @param userId   The Id of the user involved in the conversation.
   * @return A list of messages.
   */
  public List<CourseMessage> loadConversationMessages(Id courseId, Id userId )
  {
    return loadConversationMessages(courseId, userId, null);
  }


  /**
   * Loads a list of {@link CourseMessage}'s in a conversation by conversationId, for the given course Id and user Id.
   *
   * @param courseId The Id of the course where the conversation occurred.
   * @param userId   The Id of the user involved in the conversation.
   * @param conversationId conversation meta data id; if not valid, messages of all conversations are loaded
   * @return A list of messages.
   */
  public List<CourseMessage> loadConversationMessages(Id courseId, Id userId, Id conversationId)
  {
    final ExternalSelectQuery query =
            ExternalQueryFactory.getInstance().loadSelect("message/message/load.conversation_messages.by.user.and.course", getMap());
    query.addMap(CourseMessageParticipantDAO.get().getMap());
    query.setValue(USER_ID, userId);
    query.setValue(COURSE_ID, courseId);
    // An invalid or null conversation id disables the conversation filter, and all of the user's
    // conversations in the course are loaded.
    if (PkId.isValid(conversationId))
    {
      query.setVariable("isByConversationId", true);
      query.setValue(CONVERSATION_METADATA_ID, conversationId);
    }
    else
    {
      query.setVariable("isByConversationId", false);
    }

    query.setRowTransformer(new CourseMessageWithParticipantInfoRowTransformer());
    List<CourseMessage> courseMessages = getDAOSupport().loadList (query);

    return courseMessages;
  }

  /**
   *
   * @param messageId               courseMessageId
   * @param currentFolderId         folderId before the update, could be a UUID of a custom folder or "inbox"/"sent" label of one of the system folders
   * @param folderId                folderId to update after the update, same rules as for currentFolderId apply
   * @param ownerUserId             the user to whom the message has been delivered and whose folder is changed
   * @throws PersistenceException Indicates that an error occurred in the Persistence Framework
   */
  public void updateFolderId(final Id messageId, String currentFolderId, String folderId, final Id ownerUserId) throws PersistenceException
  {
    final ExternalModificationQuery query =
            ExternalQueryFactory.getInstance().loadModify("message/message/move.message.to.another.folder", getMap());

    // The target folder id is built from the string, whether it is a custom folder id or a system
    // label.
    query.setValue(FOLDER_ID, Id.generateId(CourseMessageFolder.DATA_TYPE, folderId));
    query.setValue(COURSE_MESSAGE_ID, messageId);
    query.setValue(USER_ID, ownerUserId);
    // The current folder string decides whether the old folder is matched as a system label or as
    // a custom folder id. Anything not recognised as a custom folder counts as a system one.
    MessageBox.FolderType folderType = MessageBox.FolderType.getByDirectoryName(currentFolderId);
    final boolean isSystemFolder = !MessageBox.FolderType.Custom.equals(folderType);
    CourseMessageParticipantDAO.populateFolderQueryValues(query, isSystemFolder, currentFolderId);

    getDAOSupport().execute(query);
  }

  private static class CourseMessageWithParticipantInfoRowTransformer implements RowTransformer
  {
    @Override
    public Object transformRow(final List<Object> objects)
    {
      final CourseMessage courseMessage = (CourseMessage) objects.get(0);
      final CourseMessageParticipant participant = (CourseMessageParticipant) objects.get(1);

      // copy the participant's read state and folder onto the message
      courseMessage.setHasBeenRead(participant.isRead());
      courseMessage.setParticipantFolderId(participant.getCourseMessageFolderId());

      return courseMessage;
    }
  }

  /**
   * The message id is bound and the modify query is executed. Whether anything is deleted depends
   * on the participant check inside the query.
   */
  public void deleteMessageIfHasNoParticipants(final Message message)
  {
    final ExternalModificationQuery query =
            ExternalQueryFactory.getInstance().loadModify("message/message/delete.message.no.participants");
    query.setValue(COURSE_MESSAGE_ID, message.getId());
    getDAOSupport().execute(query);
  }

  /**
   * Loads all {@link CourseMessage} of the given course
   *
   * @param courseId The Id of the course where to load from.
   * @return A list of {@link CourseMessage}, sorted by the sent date ascending.
   */
  public List<CourseMessage> loadAllMessagesByCourseId(Id courseId) {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    // The sort is ascending by sent date only, so messages with the same date have no fixed order.
    q.addOrderBy("sentDate");

    return getDAOSupport().loadList(q);
  }

  /**
   * Loads a list of {@link CourseMessage}'s by conversations (by conversationId), for a given user Id, ordered by sent date and id ascending.
   *
   * @param userId user Id to filter on
   * @param conversationIds conversation meta data ids; if none is given, messages of all conversations are loaded
   * @param withSender Flag to indicate if the query should join with the {@link blackboard.data.user.User} table to get the User object of the sender.
   *                   If it is set to false, the sender is not loaded by this query.
   * @return A list of {@link CourseMessage} object. If the withSender is set to true, also populates the sender field with corresponding {@link blackboard.data.user.User} object.
   */
  public List<CourseMessage> loadCourseMessagesByUserAndConversation(Id userId, boolean withSender, Id... conversationIds) {
    String primaryAlias = "cm";

    CourseMessageWithParticipantInfoRowTransformer participantTransformer =
        new CourseMessageWithParticipantInfoRowTransformer();

    // This counter is shared by every row of one call, so the returned messages must not outlive a
    // second run of the same query objects. Each call builds fresh ones.
    AtomicInteger rowIndex = new AtomicInteger(0);
    List<User> senders = new ArrayList<>();

    // unmarshaller to track the index of each row and populate the sender object
    // at the targeted row
    DbUnmarshaller messageUnmarshaller = new DbBbObjectMapUnmarshaller(
        new DbObjectMapDelegate(getDAOSupport().getMap()) {
          @Override
          public Object newObjectInstance(
              ResultSet rst, String strTableAlias)
              throws SQLException, PersistenceException {

            // track the incoming row
            int index = rowIndex.getAndIncrement();

            return new CourseMessage() {

              // insert the sender object at the target row
              @Override
              public User getSenderUser() {
                // When withSender is false the senders list stays empty, so the stored sender is
                // returned instead of indexing into it.
                return withSender ? senders.get(index) : super.getSenderUser();
              }
            };
          }
        },
        primaryAlias
    );

    SimpleJoinQuery query = new SimpleJoinQuery(
        new DbObjectMapDelegate(getDAOSupport().getMap()) {
          @Override
          public DbUnmarshaller getUnmarshaller(String tableAlias) {
            return messageUnmarshaller;
          }
        },
        primaryAlias
    ) {
      @Override
      protected Object transformRow(List<Object> objects) {
        // The sender is appended in row order so that senders.get(index) in the message subclass
        // returns this row's user. The row list is read as message at 0, participant at 1 and,
        // only when withSender is set, user at 2.
        if (withSender) senders.add((User) objects.get(2));
        return participantTransformer.transformRow(objects);
      }
    };
    // More than one object is produced per row: message, participant and optionally user.
    query.setSingleObject(false);

    // add the CourseMessageParticipant table map as an inner join
    SimpleJoinQuery.Join participantJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        AnnotationMappingFactory.getMap(CourseMessageParticipant.class),
        "cmp",
        "courseMessageId",
        "id",
        true);
    // This filter restricts the participant join to the given user, so each message appears at
    // most once per participant record of that user, carrying that user's read state and folder.
    participantJoin.getCriteria()
        .add(participantJoin.getCriteria().equal("userId", userId));

    // join the User table on senderUserId, reusing one User object per user id
    if (withSender) {
      // The cache is keyed by the sender id on the row, so several messages from one sender share
      // a single User instance. For example, 5 rows from 2 senders yield 2 User objects.
      Map<Id, User> users = new HashMap<>();
      String aliasUser = "u";
      DbObjectMap userMap = UserDbMap.MAP;
      IdMapping userIdMapping = (IdMapping) userMap.getMapping("id");
      DbUnmarshaller userUnmarshaller = UserDbMap.MAP.getUnmarshaller(aliasUser);

      SimpleJoinQuery.Join senderJoin = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter,
          new DbObjectMapDelegate(userMap) {
        @Override
        public DbUnmarshaller getUnmarshaller(String tableAlias) {
          return new DbUnmarshaller() {
            ResultSet _rst;
            Container _container;
            @Override
            public void init(Container container, ResultSet rst) {
              // The wrapped unmarshaller must be initialised on every init. Otherwise a cache miss
              // in unmarshall would read a stale result set.
              userUnmarshaller.init(container, rst);
              _rst = rst;
              _container = container;
            }

            @Override
            public Object unmarshall() throws SQLException, PersistenceException {
              Id userIdOnRow = (Id) userIdMapping.unmarshall(_container, _rst, aliasUser);
              // The full User is unmarshalled only the first time its id is seen. Later rows reuse
              // the cached object without reading the user columns.
              return users.computeIfAbsent(userIdOnRow,
                  ExceptionUtil.uncheckedMapper(id -> (User) userUnmarshaller.unmarshall()));
            }
          };
        }
      }, "u", "id", "senderUserId", true);
      // This condition sits on the left outer join, not on the main criteria. A sender row that
      // fails it leaves the user columns empty, and the message is still returned.
      senderJoin.getCriteria().add(senderJoin.getCriteria().equal("RowStatus", 0));
    }

    // filter results to match the given conversation ids
    Object[] convs = Arrays.stream(conversationIds).filter(Objects::nonNull).toArray();
    if (convs.length > 0)
      query.getCriteria().add(
          query.getCriteria().in("conversationMetadataId", convs));

    // order by `sentDate` then `id` ascending
    OrderBy order = query.getOrderBy();
    // The id is a tie-breaker, so messages with equal sent dates still come back in a stable
    // order.
    order.add(order.ascending("sentDate"));
    order.add(order.ascending("id"));

    // execute the query
    return getDAOSupport().loadList(query);
  }
}
