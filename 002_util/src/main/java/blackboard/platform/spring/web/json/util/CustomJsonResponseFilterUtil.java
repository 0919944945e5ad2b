/*
 * Turns client field-selection strings into a map from each class's filter id to a
 * ResponseFilterField holding the property names to serialise for that class. The public entry
 * points split the input on commas and hand each token to parseFields, which applies it to every
 * @JsonSubTypes subtype before the declared type. doParseFields then sends a token to nested,
 * wildcard, negative or plain handling, depending on which features the FieldType enables. Nested
 * paths walk bean getters through java.beans introspection and unwrap collections, maps and arrays
 * to reach the element class. The result map and the negative-inclusion set are created per call
 * and passed down as parameters, so the object keeps no state between calls.
 */
package blackboard.platform.spring.web.json.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.spring.web.json.CustomJsonResponseFilterHelper.FieldType;
import blackboard.platform.spring.web.json.ResponseFilterField;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.util.CollectionUtils;

/**
 * A utility class to parse a JSON response filter input string on the server into
 *  a Map of Class types and the Set of fields in each type to be included in the response provided
 *  every field in such Set is present in instances of the entity Class. 
 */
public final class CustomJsonResponseFilterUtil
{
  /**
   * Used both with contains and with split; a comma has no regex meaning, so both treat it
   * literally.
   */
  private static final String FIELDS_SEPARATOR_REGEX = ",";

  private static final String NESTED_FIELDS_SEPARATOR = ".";

  /**
   * String.split takes a regex, where a bare dot matches any character; quoting makes it split
   * only on literal dots.
   */
  private static final String NESTED_FIELDS_SEPARATOR_REGEX = Pattern
      .quote(NESTED_FIELDS_SEPARATOR);

  /**
   * A nested token with exactly two segments ("address.city") is resolved directly; more segments
   * are peeled off one level at a time.
   */
  private static final int NESTED_FIELDS_PAIR = 2;

  /**
   * Compared by whole-token equality and never used as a pattern; "*" selects every bean property
   * of the class except "class".
   */
  private static final String WILDCARD_REGEX = "*";

  /**
   * Prefix meaning "all properties of this class except this one", e.g. "-email".
   */
  private static final String NEGATIVE_INCLUSION_REGEX = "-";

  /**
   * Returns factory instance for CustomJsonResponseFilterUtil.
   */
  public static IFactory<CustomJsonResponseFilterUtil> Factory = SingletonFactory
      .getFactory(CustomJsonResponseFilterUtil.class);

  /**
   * Parses a filter input string into the requested fields of the entity type class provided as
   * input.
   */

  public Map<String, ResponseFilterField> parseRequestedFields(Class<?> type, String fields)
  {
    return parseRequestedOrExpandFields(type, fields, FieldType.REQUESTED);
  }

  /**
   * Parses a filter input string into the expand fields of the entity type class provided as
   * input.
   */
  public Map<String, ResponseFilterField> parseExpandFields(Class<?> type, String fields)
  {
    return parseRequestedOrExpandFields(type, fields, FieldType.EXPAND);
  }

  private Map<String, ResponseFilterField> parseRequestedOrExpandFields(Class<?> type,
      String fields, FieldType fieldType)
  {
    // A null type or empty input yields null rather than an empty map, so callers must handle a
    // null result.
    if (null == type || StringUtil.isEmpty(fields))
    {
      return null;
    }
    // Only REQUESTED and EXPAND are accepted here; the override types go through
    // parseOverrideFields.
    if (null == fieldType
        || (FieldType.REQUESTED != fieldType && FieldType.EXPAND != fieldType))
    {
      String msg = String.format(
          "FieldType must be one of [%s, %s] instead of %s", FieldType.REQUESTED,
          FieldType.EXPAND, fieldType);
      throw new IllegalArgumentException(msg);
    }

    Map<String, ResponseFilterField> filterFieldsMap = new HashMap<String, ResponseFilterField>();
    // Holds the classes whose field set a "-" token has already seeded. It is shared across all
    // tokens of this call, so a second "-x" on the same class only removes x instead of re-adding
    // everything.
    Set<Class<?>> negativeInclusions = new HashSet<Class<?>>();

    if (!fields.contains(FIELDS_SEPARATOR_REGEX))
    {
      parseFields(type, fields, fieldType, filterFieldsMap, negativeInclusions);
    }
    else
    {
      // Split drops trailing empty strings, and inner empty tokens such as the one in "a,,b" are
      // skipped by parseFields.
      String[] fieldsArray = fields.split(FIELDS_SEPARATOR_REGEX);
      for (String field : fieldsArray)
      {
        parseFields(type, field, fieldType, filterFieldsMap, negativeInclusions);
      }
    }

    return filterFieldsMap;
  }

  /**
   * Parses two sets of filter fields - inclusions and exclusions - with the "final" result being
   * the fields of the entity type class provided as input.
   */
  public Map<String, ResponseFilterField> parseOverrideFields(Class<?> type,
      Set<String> inclusionFields, Set<String> exclusionFields)
  {
    Set<String> emptySet = Collections.emptySet();
    // Null sets are treated as empty, so only both being empty (or a null type) returns null.
    inclusionFields = null == inclusionFields ? emptySet : inclusionFields;
    exclusionFields = null == exclusionFields ? emptySet : exclusionFields;
    if (null == type
        || (CollectionUtils.isEmpty(inclusionFields) && CollectionUtils.isEmpty(exclusionFields)))
    {
      return null;
    }

    Map<String, ResponseFilterField> inclusionFilterFieldsMap = new HashMap<String, ResponseFilterField>();
    Map<String, ResponseFilterField> exclusionFilterFieldsMap = new HashMap<String, ResponseFilterField>();

    for (String field : inclusionFields)
    {
      // No negative-inclusion set is passed here, and handleNegativeInclusion reads it, so the
      // override field types must not enable negative inclusion.
      parseFields(type, field, FieldType.OVERRIDE_INCLUSION, inclusionFilterFieldsMap, null);
    }

    for (String field : exclusionFields)
    {
      parseFields(type, field, FieldType.OVERRIDE_EXCLUSION, exclusionFilterFieldsMap, null);
    }

    Map<String, ResponseFilterField> filterFieldsMap = new HashMap<String, ResponseFilterField>();

    // With inclusions only, they are used unchanged.
    if (CollectionUtils.isEmpty(exclusionFilterFieldsMap))
    {
      filterFieldsMap.putAll(inclusionFilterFieldsMap);
    }
    else if (CollectionUtils.isEmpty(inclusionFilterFieldsMap))
    {
      // With exclusions only, the result starts from all properties and subtracts the excluded
      // ones.
      filterFieldsMap.putAll(handleExclusion(type, exclusionFilterFieldsMap));
    }
    else
    {
      // With both present, each included class keeps its included names minus any excluded names
      // under the same filter id. Exclusions for classes without an inclusion entry are dropped.
      // Example: including {id,name,email} and excluding {email} on User gives {id,name}.
      for (Map.Entry<String, ResponseFilterField> entry : inclusionFilterFieldsMap.entrySet())
      {
        ResponseFilterField field = getFilterField(entry.getValue().getFilter(), filterFieldsMap);
        field.getFields().addAll(entry.getValue().getFields());

        if (exclusionFilterFieldsMap.containsKey(entry.getKey()))
        {
          Set<String> fieldsToExclude = exclusionFilterFieldsMap.get(entry.getKey()).getFields();
          field.getFields().removeAll(fieldsToExclude);
        }
      }
    }

    return filterFieldsMap;
  }

  private void parseFields(
      Class<?> type,
      String field,
      FieldType fieldType,
      Map<String, ResponseFilterField> filterFieldsMap,
      Set<Class<?>> negativeInclusions)
  {
    if (StringUtil.isEmpty(field))
    {
      return;
    }

    // Trimmed before dispatch, so " name" and "name" match the same property.
    field = field.trim();

    // Each token is applied to every listed subtype first and then to the declared type, so
    // polymorphic responses get a field set for each concrete class. A plain name is added to a
    // subtype's entry even if that subtype lacks the property.
    JsonSubTypes subtypes = type.getAnnotation(JsonSubTypes.class);

    if (subtypes != null)
    {
      JsonSubTypes.Type[] theTypes = subtypes.value();

      if (theTypes != null)
      {
        for (JsonSubTypes.Type theType : theTypes)
        {
          doParseFields(theType.value(), field, fieldType, filterFieldsMap, negativeInclusions);
        }
      }
    }

    doParseFields(type, field, fieldType, filterFieldsMap, negativeInclusions);
  }

  private void doParseFields(
      Class<?> type,
      String field,
      FieldType fieldType,
      Map<String, ResponseFilterField> filterFieldsMap,
      Set<Class<?>> negativeInclusions)
  {
    // Order matters. When nested inclusion is enabled, a token with a dot always goes to
    // parseNestedFields, so "-address.city" takes the nested path, which handles its leading "-"
    // itself.
    if (fieldType.supportsNestedInclusion() && StringUtil.contains(field, NESTED_FIELDS_SEPARATOR))
    {
      parseNestedFields(type, field, fieldType, filterFieldsMap, negativeInclusions);
    }
    else if (fieldType.supportsWildcardFiltering() && StringUtil.isEqual(field, WILDCARD_REGEX))
    {
      handleWildcard(type, filterFieldsMap);
    }
    else if (fieldType.supportsNegativeInclusion() && field.startsWith(NEGATIVE_INCLUSION_REGEX))
    {
      handleNegativeInclusion(type, field, filterFieldsMap, negativeInclusions);
    }
    else
    {
      // Plain names are added without checking that the class has such a property.
      ResponseFilterField rootField = getFilterField(type, filterFieldsMap);
      rootField.addField(field);
    }
  }

  private void parseNestedFields(Class<?> type, String field, FieldType fieldType,
      Map<String, ResponseFilterField> filterFieldsMap, Set<Class<?>> negativeInclusions)
  {
    // For example, "address.city" gives ["address","city"]. Split discards trailing empties, so
    // "address." yields one segment and is ignored, while ".city" yields an empty key and fails
    // the notEmpty check below.
    String[] nestedFieldsArray = field.split(NESTED_FIELDS_SEPARATOR_REGEX);

    if (nestedFieldsArray.length < NESTED_FIELDS_PAIR)
    {
      return;
    }

    if (nestedFieldsArray.length > NESTED_FIELDS_PAIR)
    {
      parseNestedFieldsInternal(type, field, nestedFieldsArray[0], fieldType, filterFieldsMap,
          negativeInclusions);
    }
    else
    {
      String nestedFieldKey = nestedFieldsArray[0];
      String nestedFieldValue = nestedFieldsArray[1];
      if (StringUtil.notEmpty(nestedFieldKey) && StringUtil.notEmpty(nestedFieldValue))
      {
        boolean negativeInclusion = false;
        nestedFieldKey = nestedFieldKey.trim();

        // A key of just "-" is not stripped and later fails the getter lookup. The key "-address"
        // becomes "address" with negativeInclusion set.
        if (fieldType.supportsNegativeInclusion() && nestedFieldKey.startsWith(NEGATIVE_INCLUSION_REGEX)
            && nestedFieldKey.length() > NEGATIVE_INCLUSION_REGEX.length())
        {
          nestedFieldKey = nestedFieldKey.substring(NEGATIVE_INCLUSION_REGEX.length());
          if (StringUtil.notEmpty(nestedFieldKey))
          {
            negativeInclusion = true;
            nestedFieldKey = nestedFieldKey.trim();
          }
        }

        // An unknown or write-only property yields no getter, and the whole token is dropped
        // silently.
        Method nestedFieldGetter = getPropertyGetter(type, nestedFieldKey);
        if (null != nestedFieldGetter)
        {
          // For a List<Address> getter this is Address, so the value names a property of the
          // element type.
          Class<?> returnType = guessDesiredReturnType(nestedFieldGetter);
          if (fieldType.supportsImplicitInclusion())
          {
            // Adds the key itself to the parent class's set, so the nested object is not filtered
            // out of its parent.
            handleImplicitInclusion(type, nestedFieldKey, filterFieldsMap);
          }

          nestedFieldValue = nestedFieldValue.trim();
          if (fieldType.supportsNegativeInclusion() && negativeInclusion)
          {
            // Puts the prefix back because handleNegativeInclusion expects the "-" form; the
            // negation lands on the leaf class.
            nestedFieldValue = NEGATIVE_INCLUSION_REGEX + nestedFieldValue;
            handleNegativeInclusion(returnType, nestedFieldValue, filterFieldsMap,
                negativeInclusions);
          }
          else if (fieldType.supportsWildcardFiltering()
              && StringUtil.isEqual(nestedFieldValue, WILDCARD_REGEX))
          {
            handleWildcard(returnType, filterFieldsMap);
          }
          else
          {
            // Entries are keyed by class, not by path, so every property of the same type shares
            // this field set.
            ResponseFilterField nestedField = getFilterField(returnType, filterFieldsMap);
            nestedField.addField(nestedFieldValue);
          }
        }
      }
    }
  }

  /**
   * Handles three or more segments by peeling off the first. For "a.b.c" on type T, it resolves
   * getter a, then reparses "b.c" against a's element type. A leading "-" moves from the first
   * segment to the remainder, so "-a.b.c" becomes "-b.c" and finally a negative inclusion of c on
   * b's type, with a and b implicitly included in their parents when that feature is enabled.
   */
  private void parseNestedFieldsInternal(Class<?> type, String field, String nestedFieldKey,
      FieldType fieldType, Map<String, ResponseFilterField> filterFieldsMap,
      Set<Class<?>> negativeInclusions)
  {
    if (StringUtil.notEmpty(nestedFieldKey))
    {
      boolean negativeInclusion = false;
      nestedFieldKey = nestedFieldKey.trim();

      if (fieldType.supportsNegativeInclusion() && nestedFieldKey.startsWith(NEGATIVE_INCLUSION_REGEX)
          && nestedFieldKey.length() > NEGATIVE_INCLUSION_REGEX.length())
      {
        nestedFieldKey = nestedFieldKey.substring(NEGATIVE_INCLUSION_REGEX.length());
        if (StringUtil.notEmpty(nestedFieldKey))
        {
          negativeInclusion = true;
          nestedFieldKey = nestedFieldKey.trim();
        }
      }

      Method nestedFieldGetter = getPropertyGetter(type, nestedFieldKey);
      if (null != nestedFieldGetter)
      {
        // This is the index just past the first dot of the whole token, so the substring drops
        // exactly the first segment and its separator, including any "-" prefix.
        int nestedFieldValueIndex = field.indexOf(NESTED_FIELDS_SEPARATOR) + 1;
        if (field.length() > nestedFieldValueIndex)
        {
          String nestedFieldValue = field.substring(nestedFieldValueIndex);
          if (StringUtil.notEmpty(nestedFieldValue))
          {
            if (fieldType.supportsImplicitInclusion())
            {
              handleImplicitInclusion(type, nestedFieldKey, filterFieldsMap);
            }
            nestedFieldValue = nestedFieldValue.trim();
            if (fieldType.supportsNegativeInclusion() && negativeInclusion)
            {
              nestedFieldValue = NEGATIVE_INCLUSION_REGEX + nestedFieldValue;
            }
            parseNestedFields(guessDesiredReturnType(nestedFieldGetter), nestedFieldValue,
                fieldType, filterFieldsMap, negativeInclusions);
          }
        }
      }
    }
  }

  /**
   * Scans the introspected descriptors linearly for an exact name match. It returns null for an
   * empty name, failed introspection or a property without a read method.
   */
  private Method getPropertyGetter(Class<?> clazz, String property)
  {
    if (StringUtil.isEmpty(property))
    {
      return null;
    }

    PropertyDescriptor[] descriptors = getPropertyDescriptors(clazz);
    if (null != descriptors && descriptors.length > 0)
    {
      for (PropertyDescriptor descriptor : descriptors)
      {
        if (StringUtil.isEqual(descriptor.getName(), property))
        {
          return descriptor.getReadMethod();
        }
      }
    }

    return null;
  }

  private PropertyDescriptor[] getPropertyDescriptors(Class<?> clazz)
  {
    try
    {
      // Introspector caches BeanInfo per class, so repeated lookups for the same type are cheap.
      BeanInfo bean = Introspector.getBeanInfo(clazz);
      return bean.getPropertyDescriptors();
    }
    catch (IntrospectionException ie)
    {
      // The failure is logged and turned into null, which every caller treats as a class with no
      // properties.
      String msg = String.format("Could not load BeanInfo for class %s", clazz.getName());
      LogServiceFactory.getInstance().logError(msg, ie);
    }

    return null;
  }

  private Set<String> getBeanProperties(Class<?> type)
  {
    PropertyDescriptor[] descriptors = getPropertyDescriptors(type);
    if (null == descriptors || descriptors.length == 0)
    {
      return null;
    }

    Set<String> properties = new HashSet<String>();
    for (PropertyDescriptor descriptor : descriptors)
    {
      // Introspector reports Object.getClass as property "class"; it is skipped here and in every
      // other descriptor loop.
      if (!StringUtil.isEqual("class", descriptor.getName()))
      {
        properties.add(descriptor.getName());
      }
    }
    return properties;
  }

  private void handleImplicitInclusion(Class<?> type, String nestedField,
      Map<String, ResponseFilterField> filterFieldsMap)
  {
    ResponseFilterField parentField = getFilterField(type, filterFieldsMap);
    parentField.addField(nestedField);
  }

  private void handleWildcard(Class<?> type, Map<String, ResponseFilterField> filterFieldsMap)
  {
    Set<String> properties = getBeanProperties(type);
    // Returns before getFilterField, so a class with no readable properties gets no map entry at
    // all.
    if (null == properties)
    {
      return;
    }

    ResponseFilterField parentField = getFilterField(type, filterFieldsMap);
    parentField.addFields(properties);
  }

  /**
   * The first "-x" for a class seeds its set with every property except "class" and x, then marks
   * the class. Later "-y" tokens for that class only remove y. Example: with properties
   * {id,name,email}, the tokens "-email" then "-name" leave {id}.
   */
  private void handleNegativeInclusion(Class<?> type, String nestedField,
      Map<String, ResponseFilterField> filterFieldsMap, Set<Class<?>> negativeInclusions)
  {
    PropertyDescriptor[] descriptors = getPropertyDescriptors(type);
    // A token of just "-" has nothing to exclude and is ignored.
    if (null == descriptors || descriptors.length == 0 || nestedField.length() <= NEGATIVE_INCLUSION_REGEX.length())
    {
      return;
    }
    String nestedFieldValue = nestedField.substring(NEGATIVE_INCLUSION_REGEX.length());
    if (StringUtil.isEmpty(nestedFieldValue))
    {
      return;
    }
    nestedFieldValue = nestedFieldValue.trim();

    ResponseFilterField parentField = getFilterField(type, filterFieldsMap);

    if (negativeInclusions.contains(type))
    {
      parentField.removeField(nestedFieldValue);
    }
    else
    {
      for (PropertyDescriptor descriptor : descriptors)
      {
        if (!StringUtil.isEqual("class", descriptor.getName()))
        {
          if (StringUtil.isEqual(descriptor.getName(), nestedFieldValue))
          {
            parentField.removeField(descriptor.getName());
          }
          else
          {
            parentField.addField(descriptor.getName());
          }
        }
      }

      negativeInclusions.add(type);
    }
  }

  /**
   * Builds a fresh map. The root class gets every property unless it has its own exclusion entry;
   * in that case the loop below gives it every property minus the excluded ones. Every other
   * excluded class is treated the same way.
   */
  private Map<String, ResponseFilterField> handleExclusion(Class<?> type,
      Map<String, ResponseFilterField> exclusionFilterFieldsMap)
  {
    Map<String, ResponseFilterField> filterFieldsMap = new HashMap<String, ResponseFilterField>();
    if (!exclusionFilterFieldsMap.containsKey(ResponseFilterField.getFilterId(type)))
    {
      PropertyDescriptor[] descriptors = getPropertyDescriptors(type);
      if (null != descriptors && descriptors.length > 0)
      {
        ResponseFilterField parentField = getFilterField(type, filterFieldsMap);

        for (PropertyDescriptor descriptor : descriptors)
        {
          if (!StringUtil.isEqual("class", descriptor.getName()))
          {
            parentField.addField(descriptor.getName());
          }
        }
      }
    }

    for (Map.Entry<String, ResponseFilterField> entry : exclusionFilterFieldsMap.entrySet())
    {
      PropertyDescriptor[] descriptors = getPropertyDescriptors(entry.getValue().getFilter());
      if (null != descriptors && descriptors.length > 0)
      {
        ResponseFilterField parentField = getFilterField(entry.getValue().getFilter(), filterFieldsMap);

        for (PropertyDescriptor descriptor : descriptors)
        {
          if (!StringUtil.isEqual("class", descriptor.getName())
              && !entry.getValue().getFields().contains(descriptor.getName()))
          {
            parentField.addField(descriptor.getName());
          }
        }
      }
    }

    return filterFieldsMap;
  }

  /**
   * Gets or creates the entry by filter id, so repeated tokens for the same class accumulate in
   * one ResponseFilterField held in the caller's map.
   */
  private ResponseFilterField getFilterField(Class<?> filter,
      Map<String, ResponseFilterField> filterFieldsMap)
  {
    ResponseFilterField filterField = filterFieldsMap.get(ResponseFilterField.getFilterId(filter));
    if (null == filterField)
    {
      filterField = new ResponseFilterField(filter);
      filterFieldsMap.put(filterField.getFilterId(), filterField);
    }
    return filterField;
  }

  /**
   * Unwraps to the class whose properties a nested path addresses: List<Address> and Map<String,
   * Address> give Address, and Address[] gives Address. A non-generic array is unwrapped one level
   * only, so Address[][] gives Address[], and a raw List stays List.
   */
  private Class<?> guessDesiredReturnType(Method nestedFieldGetter)
  {
    Class<?> returnType = nestedFieldGetter.getReturnType();
    Type type = nestedFieldGetter.getGenericReturnType();
    if (type instanceof ParameterizedType || type instanceof GenericArrayType)
    {
      returnType = guessDesiredReturnTypeInternal(type);
    }
    else if (returnType.isArray())
    {
      returnType = returnType.getComponentType();
    }
    return returnType;
  }

  private Class<?> guessDesiredReturnTypeInternal(Type type)
  {
    if (type instanceof ParameterizedType)
    {
      ParameterizedType pType = (ParameterizedType) type;
      final Class<?> returnType = (Class<?>) pType.getRawType();
      if (Collection.class.isAssignableFrom(returnType))
      {
        // Takes the collection's element type and recurses, so List<List<Address>> gives Address.
        return guessDesiredReturnTypeInternal(pType.getActualTypeArguments()[0]);
      }
      else if (Map.class.isAssignableFrom(returnType))
      {
        // Maps resolve to their value type, not their key type.
        return guessDesiredReturnTypeInternal(pType.getActualTypeArguments()[1]);
      }
      // Other generic types, such as Optional<Address>, stay as their raw class.
      return returnType;
    }
    else if (type instanceof GenericArrayType)
    {
      GenericArrayType arrayType = (GenericArrayType) type;
      return guessDesiredReturnTypeInternal(arrayType.getGenericComponentType());
    }
    else if (type instanceof WildcardType)
    {
      WildcardType wcType = (WildcardType) type;
      // List<? extends Foo> gives Foo, and an unbounded ? has Object as its upper bound.
      return guessDesiredReturnTypeInternal(wcType.getUpperBounds()[0]);
    }
    else if (type instanceof TypeVariable)
    {
      // A type variable resolves through its first bound, so "T extends Foo" yields Foo and an
      // unbounded T yields Object.
      return guessDesiredReturnTypeInternal(((TypeVariable<?>) type).getBounds()[0]);
    }

    // Anything left here is a plain Class.
    return (Class<?>) type;
  }
}
