/*
 * Implements a conversion message whose fields are set once, tying a message key, status, category
 * and risk level to an optional subject object. The object's display name is found by reflection,
 * trying a series of no-argument getters and taking the first non-empty string, so any object type
 * can be attached without a shared naming interface. Equality and hashing use the category type,
 * message key, object id, status and risk level, which is what lets the report drop duplicates.
 */
package blackboard.data.course.convert.impl;

import blackboard.data.Identifiable;
import blackboard.data.course.convert.UltraConversionCategory;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionRiskClassification;
import blackboard.persist.Id;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.util.StringUtil;

import com.google.common.base.MoreObjects;

import java.lang.reflect.Method;
import java.util.Objects;

public class BaseUltraConversionMessage implements UltraConversionMessage {
  private final String _message;
  private final UltraConversionStatus _status;
  private final UltraConversionCategory _category;
  private final Identifiable _object;
  private final UltraConversionRiskClassification _riskClassification;

  public BaseUltraConversionMessage(String message, UltraConversionStatus status, UltraConversionCategory category, Identifiable object, UltraConversionRiskClassification riskClassification) {
    _message = message;
    _status = status;
    _category = category;
    _object = object;
    _riskClassification = riskClassification;
  }

  @Override
  public String getLocalizableMessage() {
    return _message;
  }

  @Override
  public UltraConversionStatus getStatus() {
    return _status;
  }

  @Override
  public UltraConversionCategory getCategory() {
    return _category;
  }

  @Override
  public Id getObjectId() {
    // A null object gives a null id, which equals and hashCode handle through Objects.
    return _object == null ? null : _object.getId();
  }

  /**
   * Returns the object's localizable title if it has one, otherwise null.
   *
   */
  @Override
  public LocalizableMessage getObjectLocalizableName() {
    try {
      if (_object == null) {
        return null;
      }
      // Any lookup or invocation failure yields null, such as a class with no public
      // getLocalizableTitle or one returning some other type.
      Method method = _object.getClass().getMethod("getLocalizableTitle");
      return (LocalizableMessage)method.invoke(_object);
    } catch(Exception e) {
      // never mind
    }
    return null;
  }

  @Override
  public String getObjectName() {
    if (_object != null) {
      // Getters are tried in order. An object whose getLabel returns empty and getTitle returns a
      // title yields the title; one with none of them yields null rather than an empty string.
      String name = reflectionCallStringGetter("getLabel");

      if (StringUtil.isEmpty(name)) {
        name = reflectionCallStringGetter("getTitle");
      }
      if (StringUtil.isEmpty(name)) {
        name = reflectionCallStringGetter("getName");
      }
      if (StringUtil.isEmpty(name)) {
        name = reflectionCallStringGetter("getSubject");
      }
      if (StringUtil.isEmpty(name)) {
        name = reflectionCallStringGetter("getQtiElementTitle");
      }
      if (StringUtil.notEmpty(name)) {
        return name;
      }
    }

    return null;
  }

  @Override
  public UltraConversionRiskClassification getRiskClassification() {
    return _riskClassification;
  }

  /**
   * getMethod finds only public no-argument methods; a missing method, a thrown exception or a
   * non-String result all give null.
   */
  private String reflectionCallStringGetter(String methodName) {
    try {
      Method method = _object.getClass().getMethod(methodName);
      return (String)method.invoke(_object);
    } catch(Exception e) {
      // never mind
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BaseUltraConversionMessage)) {
      return false;
    }
    BaseUltraConversionMessage message = (BaseUltraConversionMessage )o;
    // Only the object's id is compared, not the object itself, so messages about different
    // instances with the same id are equal; category key strings are ignored.
    return message.getCategory().getType().equals(_category.getType()) &&
        message.getLocalizableMessage().equals(_message) &&
        Objects.equals(message.getObjectId(), getObjectId()) &&
        message.getStatus().equals(_status) &&
        message.getRiskClassification().equals(getRiskClassification());
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + _category.getType().hashCode();
    result = 31 * result + _message.hashCode();
    result = 31 * result + Objects.hashCode(getObjectId());
    result = 31 * result + _status.hashCode();
    result = 31 * result + getRiskClassification().hashCode();
    return result;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("message", _message)
        .add("status", _status)
        .add("category", _category)
        .add("object", getObjectId())
        .add("riskClassification", _riskClassification)
        .toString();
  }
}
