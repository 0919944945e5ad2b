/*
 * Writes a BbEnum to a Kryo stream as its field name alone and reads it back by resolving that
 * name against the class passed to read.
 */
package blackboard.platform.serialization.kryo;

import blackboard.base.BbEnum;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class BbEnumSerializer extends Serializer<BbEnum>
{

    {
        // Marked immutable, so Kryo's copy returns the same instance.
        setImmutable(true);
    }

    @Override
    public void write(Kryo kryo, Output output, BbEnum object)
    {
        output.writeString(object.getFieldName());
    }

    @Override
    public BbEnum read(Kryo kryo, Input input, Class<BbEnum> type)
    {
        return BbEnum.fromFieldName(input.readString(), type);
    }

}
