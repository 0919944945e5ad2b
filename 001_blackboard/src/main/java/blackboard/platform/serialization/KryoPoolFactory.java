/*
 * Hands out a single KryoPool, created lazily when either method first touches Holder; class
 * initialization builds it only once, even under concurrent calls.
 */
package blackboard.platform.serialization;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;

public class KryoPoolFactory implements ExtensionFactory<KryoPool>
{
    public static KryoPool getInstance()
    {
        return Holder.INSTANCE;
    }

    @Override
    public KryoPool newInstance(Extension ext)
    {
        // Returns the same pool as getInstance, so the pool that receives extension events is the
        // one that serializes.
        return Holder.INSTANCE;
    }

    private static class Holder
    {
        public final static KryoPool INSTANCE = new KryoPool();
    }
}
