/*
 * Supplies the platform's own defaults to KryoPool: a serializer for BbEnum, which as a default
 * also covers its subclasses, plus the ones from IdSerializers.
 */
package blackboard.platform.serialization;

import blackboard.base.BbEnum;
import blackboard.platform.serialization.kryo.BbEnumSerializer;
import blackboard.platform.serialization.kryo.IdSerializers;

import java.util.ArrayList;
import java.util.List;

public class PlatformKryoSerializerFactory implements KryoSerializerFactory
{
    @Override
    public List<KryoSerializer<?>> getSerializers()
    {
        // Each call builds a new list.
        List<KryoSerializer<?>> serializers = new ArrayList<>();
        serializers.add(new KryoSerializer<>(BbEnum.class, new BbEnumSerializer()));
        serializers.addAll(IdSerializers.getSerializers());
        return serializers;
    }
}
