/*
 * Supplies Kryo serializers for PkId, UnsetId, Id and DataType, each paired with its class in the
 * list from getSerializers. PkIdSerializer writes the id's data type with kryo.writeObject
 * followed by its two keys as variable-length numbers, and on read rebuilds the id through
 * Id.generateId. UnsetIdSerializer writes nothing and reads back the shared Id.UNSET_ID.
 * IdSerializer serializes the fields of any other Id class with a FieldSerializer cached per
 * class, and calls setContainer on each id it reads. DataTypeSerializer encodes a data type as a
 * class, a name, or both null.
 */
package blackboard.platform.serialization.kryo;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.UnsetId;
import blackboard.platform.serialization.KryoSerializerFactory;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.List;

public class IdSerializers
{
    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
     */
    public static List<KryoSerializerFactory.KryoSerializer<?>> getSerializers()
    {
        return Arrays.asList(new KryoSerializerFactory.KryoSerializer<>(PkId.class, new PkIdSerializer()),
                new KryoSerializerFactory.KryoSerializer<>(UnsetId.class, new UnsetIdSerializer()),
                new KryoSerializerFactory.KryoSerializer<>(Id.class, new IdSerializer()),
                new KryoSerializerFactory.KryoSerializer<>(DataType.class, new DataTypeSerializer()));
    }

    public static class PkIdSerializer extends Serializer<PkId>
    {

        @Override
        public void write(Kryo kryo, Output output, PkId id)
        {
            kryo.writeObject(output, id.getDataType());
            // With optimizePositive set, small non-negative keys take few bytes, while negative
            // keys take the widest form.
            output.writeLong(id.getKey(), true);
            output.writeInt(id.getPk2(), true);
        }

        @Override
        public PkId read(Kryo kryo, Input input, Class<PkId> type)
        {
            try
            {
                DataType dataType = kryo.readObject(input, DataType.class);
                long pk1 = input.readLong(true);
                int pk2 = input.readInt(true);

                // A pk2 of 1 builds a single-key id from the full long. Any other pk2 builds a
                // two-part id with pk1 cast to int, keeping its low 32 bits, so pk1 5 and pk2 3
                // call generateId(dataType, 5, 3).
                if (pk2 == 1)
                {
                    return (PkId) blackboard.persist.Id.generateId(dataType, pk1);
                }
                else
                {
                    return (PkId) blackboard.persist.Id.generateId(dataType, (int) pk1, pk2);
                }
            }
            catch (PersistenceException e)
            {
                // Wrapped in an unchecked exception because Serializer.read cannot declare the
                // checked PersistenceException.
                throw new PersistenceRuntimeException(e);
            }
        }

    }

    public static class UnsetIdSerializer extends Serializer<UnsetId>
    {

        UnsetIdSerializer()
        {
            // Immutable, so Kryo's copy hands back this same shared instance.
            setImmutable(true);
        }

        /**
         * Writes no bytes, and read returns Id.UNSET_ID whatever follows in the input.
         */
        @Override
        public void write(Kryo kryo, Output output, UnsetId object)
        {
        }

        @Override
        public UnsetId read(Kryo kryo, Input input, Class<UnsetId> type)
        {
            return (UnsetId) Id.UNSET_ID;
        }

    }

    public static class IdSerializer extends Serializer<Id>
    {

        /**
         * Has no size or expiry limit and holds one FieldSerializer for each concrete Id class
         * seen.
         */
        private Cache<Class<Id>, FieldSerializer<Id>> _cache = CacheBuilder.<Class<Id>, FieldSerializer<Id>>newBuilder()
                .build();

        @Override
        public void write(Kryo kryo, Output output, Id object)
        {
            // Uses the runtime class so that subclass fields are included, which means read must
            // be given that same class to consume the matching fields.
            Class<Id> type = (Class<Id>) object.getClass();
            getSerializer(kryo, type).write(kryo, output, object);
        }

        @Override
        public Id read(Kryo kryo, Input input, Class<Id> type)
        {
            Id id = getSerializer(kryo, type).read(kryo, input, type);
            id.setContainer();

            return id;
        }

        private FieldSerializer<Id> getSerializer(Kryo kryo, Class<Id> type)
        {
            // If two threads miss at the same moment, each builds a FieldSerializer and the later
            // put replaces the earlier one.
            if (_cache.getIfPresent(type) == null)
            {
                _cache.put(type, new FieldSerializer<Id>(kryo, type));
            }
            return _cache.getIfPresent(type);
        }

    }

    public static class DataTypeSerializer extends Serializer<DataType>
    {

        DataTypeSerializer()
        {
            setImmutable(true);
        }

        @Override
        public void write(Kryo kryo, Output output, DataType dataType)
        {
            Class<?> typeClass;
            String name;
            // The null data type is written as a null class plus a null name, and read maps that
            // pair back to NULL_DATA_TYPE.
            if (DataType.NULL_DATA_TYPE.equals(dataType))
            {
                typeClass = null;
                name = null;
            }
            else
            {

                typeClass = dataType.getTypeClass();
                // Without a type class, the data type is written by its name instead.
                name = typeClass == null ? dataType.getName() : null;
            }

            // At most one of the class and the name is non-null, and a type whose name is also
            // null is read back as NULL_DATA_TYPE.
            kryo.writeClass(output, typeClass);
            output.writeString(name);
        }

        @Override
        public DataType read(Kryo kryo, Input input, Class<DataType> type)
        {
            Registration registration = kryo.readClass(input);
            Class<?> typeClass = registration == null ? null : registration.getType();
            String name = input.readString();

            if (typeClass == null && name == null)
            {
                return DataType.NULL_DATA_TYPE;
            }

            // A class takes priority over a name, and name-only types are rebuilt through the
            // String constructor.
            if (typeClass != null)
            {
                return new DataType(typeClass);
            }

            return new DataType(name);
        }

    }

}
