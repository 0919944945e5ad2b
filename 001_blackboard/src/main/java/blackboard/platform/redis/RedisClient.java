/*
 * Mutable holder for the values of one client as reported by the Redis CLIENT LIST command, with a
 * getter and setter pair for each field and a reflective toString for logging. It declares no
 * constructor, so a new instance holds zero in every long field and null in every String field
 * until the setters fill it in. The setters store values exactly as given, with no range, sign or
 * null checks, so any parsing or validation has to happen before they are called.
 */
package blackboard.platform.redis;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * POJO for the {@code CLIENT LIST} redis command.
 */
public class RedisClient
{
  /**
   * The address is kept as one plain String and is not split into host and port here.
   */
  private String _address;
  private long _fileDescriptor;
  private long _age;
  private long _idle;
  /**
   * The flags are stored as a single unparsed String rather than as a set of separate values.
   */
  private String _flag;
  private long _db;
  private long _subscription;
  private long _matchingSubscription;
  private long _multi;
  private long _queryBuffer;
  private long _queryBufferFree;
  private long _outputBufferLength;
  private long _outputListLength;
  private long _outputMemory;
  /**
   * Events and cmd are kept as raw Strings, like address and flag, so callers must interpret them
   * themselves.
   */
  private String _events;
  private String _cmd;

  public String getAddress()
  {
    return _address;
  }

  public void setAddress(String address)
  {
    _address = address;
  }

  public long getFileDescriptor()
  {
    return _fileDescriptor;
  }

  public void setFileDescriptor(long fileDescriptor)
  {
    _fileDescriptor = fileDescriptor;
  }

  public long getAge()
  {
    return _age;
  }

  public void setAge(long age)
  {
    _age = age;
  }

  public long getIdle()
  {
    return _idle;
  }

  public void setIdle(long idle)
  {
    _idle = idle;
  }

  public String getFlag()
  {
    return _flag;
  }

  public void setFlag(String flag)
  {
    _flag = flag;
  }

  public long getDb()
  {
    return _db;
  }

  public void setDb(long db)
  {
    _db = db;
  }

  public long getSubscription()
  {
    return _subscription;
  }

  public void setSubscription(long subscription)
  {
    _subscription = subscription;
  }

  public long getMatchingSubscription()
  {
    return _matchingSubscription;
  }

  public void setMatchingSubscription(long matchingSubscription)
  {
    _matchingSubscription = matchingSubscription;
  }

  public long getMulti()
  {
    return _multi;
  }

  public void setMulti(long multi)
  {
    _multi = multi;
  }

  public long getQueryBuffer()
  {
    return _queryBuffer;
  }

  public void setQueryBuffer(long queryBuffer)
  {
    _queryBuffer = queryBuffer;
  }

  public long getQueryBufferFree()
  {
    return _queryBufferFree;
  }

  public void setQueryBufferFree(long queryBufferFree)
  {
    _queryBufferFree = queryBufferFree;
  }

  public long getOutputBufferLength()
  {
    return _outputBufferLength;
  }

  public void setOutputBufferLength(long outputBufferLength)
  {
    _outputBufferLength = outputBufferLength;
  }

  public long getOutputListLength()
  {
    return _outputListLength;
  }

  public void setOutputListLength(long outputListLength)
  {
    _outputListLength = outputListLength;
  }

  public long getOutputMemory()
  {
    return _outputMemory;
  }

  public void setOutputMemory(long outputMemory)
  {
    _outputMemory = outputMemory;
  }

  public String getEvents()
  {
    return _events;
  }

  public void setEvents(String events)
  {
    _events = events;
  }

  public String getCmd()
  {
    return _cmd;
  }

  public void setCmd(String cmd)
  {
    _cmd = cmd;
  }

  /**
   * reflectionToString reads every field by reflection, so a field added to this class shows up in
   * the output without any change to this method.
   */
  @Override
  public String toString()
  {
    return ToStringBuilder.reflectionToString(this);
  }
}
