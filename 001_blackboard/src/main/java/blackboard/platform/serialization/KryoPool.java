/*
 * Keeps a pool of configured Kryo instances and uses them to turn objects into bytes and back.
 * serialize and deserialize do their stream work inside withKryo, which borrows an instance, runs
 * a callback and returns the instance. Each pooled instance records a counter value when it is
 * built. A register or unregister event at the serializer-factory extension point raises the
 * counter and clears idle instances, and validation rejects stamps that no longer match, so later
 * borrows use instances built with the current factory serializers.
 */
package blackboard.platform.serialization;

import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.util.ExceptionUtil;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import de.javakaffee.kryoserializers.ArraysAsListSerializer;
import de.javakaffee.kryoserializers.BitSetSerializer;
import de.javakaffee.kryoserializers.GregorianCalendarSerializer;
import de.javakaffee.kryoserializers.RegexSerializer;
import de.javakaffee.kryoserializers.SubListSerializers;
import de.javakaffee.kryoserializers.SynchronizedCollectionsSerializer;
import de.javakaffee.kryoserializers.URISerializer;
import de.javakaffee.kryoserializers.UnicodeBlockSerializer;
import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;
import de.javakaffee.kryoserializers.guava.ArrayListMultimapSerializer;
import de.javakaffee.kryoserializers.guava.HashMultimapSerializer;
import de.javakaffee.kryoserializers.guava.ImmutableListSerializer;
import de.javakaffee.kryoserializers.guava.ImmutableMapSerializer;
import de.javakaffee.kryoserializers.guava.ImmutableMultimapSerializer;
import de.javakaffee.kryoserializers.guava.ImmutableSetSerializer;
import de.javakaffee.kryoserializers.guava.ImmutableSortedSetSerializer;
import de.javakaffee.kryoserializers.guava.LinkedHashMultimapSerializer;
import de.javakaffee.kryoserializers.guava.LinkedListMultimapSerializer;
import de.javakaffee.kryoserializers.guava.ReverseListSerializer;
import de.javakaffee.kryoserializers.guava.TreeMultimapSerializer;
import de.javakaffee.kryoserializers.jodatime.JodaDateTimeSerializer;
import de.javakaffee.kryoserializers.jodatime.JodaIntervalSerializer;
import de.javakaffee.kryoserializers.jodatime.JodaLocalDateSerializer;
import de.javakaffee.kryoserializers.jodatime.JodaLocalDateTimeSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.BitSet;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.SoftReferenceObjectPool;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.objenesis.instantiator.ObjectInstantiator;
import org.objenesis.strategy.InstantiatorStrategy;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * KryoPool is a pool of Kryo instances. A borrower has exclusive use of the
 * borrowed Kryo instance until it is returned to the pool.
 */
public final class KryoPool extends AbstractExtensionLifecycleListener
{
    /**
     * Starts at 0 and rises by one for each extension event at the serializer-factory point;
     * VersionedKryo copies it when built.
     */
    private final AtomicInteger _serializersVersion = new AtomicInteger();

    /**
     * Idle instances are held through soft references, so the garbage collector may drop them
     * under memory pressure and the factory then builds new ones on demand.
     */
    private final SoftReferenceObjectPool<VersionedKryo> _internalPool = new SoftReferenceObjectPool<>(new KryoFactory());

    KryoPool()
    {
    }

    @Override
    public void extensionRegistered(String extensionPoint, String extensionId)
    {
        extensionLifecycleEvent(extensionPoint);
    }

    @Override
    public void extensionUnregistered(String extensionPoint, String extensionId)
    {
        extensionLifecycleEvent(extensionPoint);
    }

    /**
     * Events for other extension points change nothing. The counter bump marks every existing
     * instance, borrowed or idle, as stale, while clear discards only the idle ones.
     */
    private void extensionLifecycleEvent(String extensionPoint)
    {
        if (KryoSerializerFactory.EXTENSION_POINT.equals(extensionPoint))
        {
            _serializersVersion.incrementAndGet();
            _internalPool.clear();
        }
    }

    /**
     * A null argument fails with NullPointerException before any work. Any other failure, even one
     * already raised as KryoException, reaches the caller wrapped in a new KryoException.
     */
    public byte[] serialize(final Object obj)
    {
        Preconditions.checkNotNull(obj);
        // Kryo's reflection and instantiation run privileged, so they are checked against this
        // code's permissions rather than those of every caller on the stack.
        return AccessController.doPrivileged((PrivilegedAction<byte[]>) () ->
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (final Output output = new Output(baos))
            {
                return withKryo(kryo ->
                {
                    kryo.writeClassAndObject(output, obj);
                    // Output buffers its writes, so without this flush the tail of the encoding is
                    // missing from baos; a small object could even come out as zero bytes.
                    output.flush();
                    return baos.toByteArray();
                });
            }
            catch (Throwable t)
            {
                // The throwable goes to ExceptionUtil.checkForThreadDeath before it is wrapped.
                ExceptionUtil.checkForThreadDeath(t);
                throw new KryoException("Kryo serialization failed", t);
            }
        });
    }

    /**
     * The cast to T is unchecked and erased, so a mismatch shows up as ClassCastException where
     * the caller uses the result, not here. The bytes must come from writeClassAndObject on an
     * instance registered the same way, as serialize produces.
     */
    @SuppressWarnings("unchecked")
    public <T> T deserialize(final byte[] bytes)
    {
        Preconditions.checkNotNull(bytes);
        return AccessController.doPrivileged((PrivilegedAction<T>) () ->
        {
            try (final Input input = new Input(new ByteArrayInputStream(bytes)))
            {
                return withKryo(kryo -> (T) kryo.readClassAndObject(input));
            }
            catch (Throwable t)
            {
                // As in serialize, a KryoException from withKryo is wrapped once more.
                ExceptionUtil.checkForThreadDeath(t);
                throw new KryoException("Kryo deserialization failed", t);
            }
        });
    }

    /**
     * Borrows a Kryo instance and passes it to the given callback method. Returns the Kryo object back into
     * the pool after the callback method has executed (or has thrown). The caller must not retain a reference
     * to the given Kryo object after the callback method finishes.
     * <p>
     * A KryoException is re-thrown as is; any other exception thrown while borrowing, running the callback
     * or returning the object is wrapped into a KryoException.
     *
     * @param callback the Kryo Callback to execute
     * @return the result of the callback
     */
    public <T> T withKryo(ExceptionUtil.CheckedFunction<Kryo, T> callback)
    {
        try
        {
            // Stays null when borrowObject throws, so the finally block has nothing to return.
            VersionedKryo vk = null;
            try
            {
                vk = _internalPool.borrowObject();
                // The borrowing thread has the instance to itself here; the finally block hands it
                // back whether apply returns or throws.
                return callback.apply(vk.getKryo());
            }
            finally
            {
                // Return the object to the pool (must not be null, otherwise, the pool throws)
                if (vk != null)
                {
                    _internalPool.returnObject(vk);
                }
            }
        }
        catch (KryoException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Only Exception subclasses are wrapped; Errors pass through unchanged. Example: an
            // IOException thrown by the callback becomes a KryoException with that IOException as
            // its cause.
            throw new KryoException(e);
        }
    }

    /**
     * Once the pool is closed, borrowing fails, so later serialize, deserialize and withKryo calls
     * throw KryoException.
     */
    public void destroy()
    {
        _internalPool.close();
    }

    @VisibleForTesting
    ObjectPool<VersionedKryo> getObjectPool()
    {
        return _internalPool;
    }

    /**
     * Builds every instance with the same fixed registrations plus the serializers the extensions
     * currently supply, and judges instances by the version counter.
     */
    private class KryoFactory extends BasePooledObjectFactory<VersionedKryo>
    {
        @Override
        public VersionedKryo create() throws Exception
        {
            return AccessController.doPrivileged((PrivilegedExceptionAction<VersionedKryo>) () ->
            {
                Kryo kryo = new Kryo();
                kryo.setInstantiatorStrategy(new InstantiatorStrategy()
                {
                    @Override
                    @SuppressWarnings("rawtypes")
                    public ObjectInstantiator newInstantiatorOf(Class type)
                    {
                        // getConstructor finds only a public no-argument constructor, and with one
                        // Kryo's default strategy calls it. A class whose no-argument constructor
                        // is private, or which has none, falls back to Objenesis, which creates
                        // the object without running any constructor, so field initialisers and
                        // constructor logic are skipped.
                        try
                        {
                            type.getConstructor();
                            return (new Kryo.DefaultInstantiatorStrategy()).newInstantiatorOf(type);
                        }
                        catch (NoSuchMethodException | SecurityException e)
                        {
                            return (new StdInstantiatorStrategy()).newInstantiatorOf(type);
                        }
                    }
                });
                // Kryo doesn't cover all of Java's circumstances for serialization/deserialization so some custom
                // serializers need to be used.
                kryo.register(Arrays.asList(new Object[0]).getClass(), new ArraysAsListSerializer());
                // register gives classes IDs in call order, and writeClassAndObject writes those
                // IDs. Every pooled instance must therefore register in this same order for bytes
                // written by one instance to be readable by another. Reordering or inserting
                // registrations shifts the IDs.
                kryo.register(BitSet.class, new BitSetSerializer());
                kryo.register(Pattern.class, new RegexSerializer());
                kryo.register(URI.class, new URISerializer());
                kryo.register(Character.UnicodeBlock.class, new UnicodeBlockSerializer());
                kryo.register(GregorianCalendar.class, new GregorianCalendarSerializer());
                SubListSerializers.addDefaultSerializers(kryo);
                SynchronizedCollectionsSerializer.registerSerializers(kryo);
                UnmodifiableCollectionsSerializer.registerSerializers(kryo);
                // Guava serializers
                ArrayListMultimapSerializer.registerSerializers(kryo);
                HashMultimapSerializer.registerSerializers(kryo);
                ImmutableListSerializer.registerSerializers(kryo);
                ImmutableSetSerializer.registerSerializers(kryo);
                ImmutableMapSerializer.registerSerializers(kryo);
                ImmutableMultimapSerializer.registerSerializers(kryo);
                ImmutableSortedSetSerializer.registerSerializers(kryo);
                LinkedHashMultimapSerializer.registerSerializers(kryo);
                LinkedListMultimapSerializer.registerSerializers(kryo);
                ReverseListSerializer.registerSerializers(kryo);
                TreeMultimapSerializer.registerSerializers(kryo);
                // JodaTime serializers
                kryo.register(DateTime.class, new JodaDateTimeSerializer());
                kryo.register(Interval.class, new JodaIntervalSerializer());
                kryo.register(LocalDate.class, new JodaLocalDateSerializer());
                kryo.register(LocalDateTime.class, new JodaLocalDateTimeSerializer());
                // Add factory-registered serializers
                for (KryoSerializerFactory factory : KryoSerializerFactory.Factory.getInstances())
                {
                    // This loop runs on every create, so instances built after a version bump see
                    // the extensions' current serializers. addDefaultSerializer gives no ID and
                    // also matches subclasses of the type. All instances share the same serializer
                    // objects.
                    for (KryoSerializerFactory.KryoSerializer<?> each : factory.getSerializers())
                    {
                        kryo.addDefaultSerializer(each.getType(), each.getSerializer());
                    }
                }
                // The constructor reads the version after all registrations are done.
                return new VersionedKryo(kryo);
            });
        }

        @Override
        public PooledObject<VersionedKryo> wrap(VersionedKryo kryo)
        {
            return new DefaultPooledObject<>(kryo);
        }

        /**
         * Example: an instance stamped 2 fails once one more extension event raises the counter to
         * 3.
         */
        @Override
        public boolean validateObject(PooledObject<VersionedKryo> p)
        {
            VersionedKryo vk = p.getObject();
            return vk.getVersion() == _serializersVersion.get();
        }
    }

    /**
     * An inner class, so that its constructor can read the enclosing pool's counter.
     */
    private class VersionedKryo
    {
        private final Kryo _kryo;
        private final int _version;

        VersionedKryo(Kryo kryo)
        {
            _kryo = kryo;
            _version = _serializersVersion.get();
        }

        public Kryo getKryo()
        {
            return _kryo;
        }

        public int getVersion()
        {
            return _version;
        }
    }
}
