/*
 * Tests the BbEnum registry. It checks that values are listed per class in declaration order and
 * that a declared default is returned. It also covers lookup by field name and by external string,
 * that values made after the first lookup are not registered, and that Java deserialization
 * returns the registered instance.
 */
package blackboard.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class BbEnumTest
{
  static final class Color extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    static final Color RED = new Color("RED");
    static final Color BLUE = new Color("BLUE");
    /**
     * defineDefault returns its argument, so DEFAULT is BLUE itself; getDefault(Color.class) later
     * gives that same instance.
     */
    static final Color DEFAULT = (Color) defineDefault(BLUE);

    Color(String name)
    {
      super(name);
    }
  }

  abstract static class Model extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    Model(String name)
    {
      super(name);
    }

    abstract int weight();

    /**
     * Each value is an anonymous subclass of Model, yet the test below expects
     * getValues(Model.class) to list both under Model.
     */
    static final Model FIRST = new Model("FIRST")
    {
      private static final long serialVersionUID = 1L;

      @Override
      int weight()
      {
        return 1;
      }
    };
    static final Model LAST = new Model("LAST")
    {
      private static final long serialVersionUID = 1L;

      @Override
      int weight()
      {
        return 2;
      }
    };
  }

  @Test
  void valuesAreTypedAndInDeclarationOrder()
  {
    Color[] values = (Color[]) BbEnum.getValues(Color.class);
    assertArrayEquals(new Color[] { Color.RED, Color.BLUE }, values);
    assertSame(Color.BLUE, BbEnum.getDefault(Color.class));
  }

  @Test
  void anonymousSubclassesAreValuesOfTheirBase()
  {
    assertArrayEquals(new BbEnum[] { Model.FIRST, Model.LAST }, BbEnum.getValues(Model.class));
    assertSame(Model.LAST, BbEnum.fromFieldName("LAST", Model.class));
  }

  @Test
  void lookups()
  {
    assertSame(Color.RED, BbEnum.fromFieldName("RED", Color.class));
    // External-string lookup ignores case here ("red" finds RED) and also accepts the
    // class-prefixed form "Color:BLUE".
    assertSame(Color.RED, BbEnum.fromExternalString("red", Color.class));
    assertSame(Color.BLUE, BbEnum.fromExternalString("Color:BLUE", Color.class));
    assertThrows(IllegalArgumentException.class, () -> BbEnum.fromFieldName("GREEN", Color.class));
    // With the third argument true, an unknown name does not throw; it falls back to the default,
    // BLUE.
    assertSame(Color.BLUE, BbEnum.fromFieldName("GREEN", Color.class, true));
    assertEquals("RED", Color.RED.toExternalString());
  }

  @Test
  void valuesMadeAfterTheFirstLookupAreNotRegistered()
  {
    // The first getValues call fixes the set of values, so the LATE value made next is not added
    // and the count stays at 2.
    BbEnum.getValues(Color.class);
    new Color("LATE");
    assertEquals(2, BbEnum.getValues(Color.class).length);
  }

  @Test
  void deserializationKeepsIdentity() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(Color.RED);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
    {
      // assertSame, not assertEquals: readObject must give back the registered RED, so identity
      // comparisons keep working after a round trip.
      assertSame(Color.RED, in.readObject());
    }
  }
}
