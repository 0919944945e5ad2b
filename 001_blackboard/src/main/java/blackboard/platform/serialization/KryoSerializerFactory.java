package blackboard.platform.serialization;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

import com.esotericsoftware.kryo.Serializer;

import java.util.List;

/**
 * Provide serializers that will be registered with Kryo by default.
 */
public interface KryoSerializerFactory
{
    /**
     * Registering or unregistering an extension on this point causes KryoPool to rebuild its Kryo
     * instances.
     */
    public static final String EXTENSION_POINT = "blackboard.platform.kryoSerializerFactory";

    /**
     * Looks up every registered factory; KryoPool reads it each time it creates a Kryo instance.
     */
    public static final IMultiFactory<KryoSerializerFactory> Factory = ExtensionIFactory.getMultiFactory(
            KryoSerializerFactory.class, EXTENSION_POINT, true);

    /**
     * Provide a list of serializers to be registered with Kryo by default.
     *
     * NB: The serializers are not copied so they must be thread-safe. To avoid shared state, implementations may
     * prefer to use a static getter method that returns a new list.
     *
     * @return List of Kryo serializers
     */
    public List<KryoSerializer<?>> getSerializers();

    /**
     * Pairs a type with its serializer; neither is checked for null here.
     */
    public class KryoSerializer<T>
    {
        private final Class<T> _type;

        private final Serializer<T> _serializer;

        public KryoSerializer(Class<T> type, Serializer<T> serializer)
        {
            _type = type;
            _serializer = serializer;
        }

        public Class<T> getType()
        {
            return _type;
        }

        public Serializer<T> getSerializer()
        {
            return _serializer;
        }
    }
}
