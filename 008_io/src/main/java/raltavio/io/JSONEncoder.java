/*
 * Writes objects as JSON text by reading their fields through reflection. Construction walks the
 * class and its superclasses and builds one field encoder per instance field, picked by the
 * field's type, or by the element type for arrays and parameterized Iterables. encode writes the
 * braces and calls each field encoder in turn, tracking whether a field was already written so
 * commas fall only between fields. Classes of nested objects get their own JSONEncoder, shared
 * through a map keyed by class, so a class that refers back to itself reuses the encoder being
 * built.
 */
package raltavio.io;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JSONEncoder<T> implements Serializable {

  /**
   * Filled from HashMap values, so JSON keys come out in hash order, not declaration order.
   */
  private final FieldEncoder[] fieldEncoders;

  /**
   * Reads one field, writes "name": and the value, and leaves the writing of a single non-null
   * value or element to subclasses. The array and iterable flags come from the field's declared
   * class.
   */
  private static abstract class FieldEncoder<T> implements Serializable {

    private final Field field;
    private final boolean array;
    private final boolean iterable;

    FieldEncoder(final Field field) {
      this.field = field;
      // Lets field.get read private fields.
      this.field.setAccessible(true);
      this.array = field.getType().isArray();
      this.iterable = Iterable.class.isAssignableFrom(field.getType());
    }

    /**
     * Returns whether anything was written, so the caller knows whether the next field needs a
     * leading comma; a null field writes nothing and returns false.
     */
    final boolean encode(final Object obj, final Writer wr, final boolean first) throws IOException {
      final Object val;
      try {
        val = field.get(obj);
      } catch (final IllegalAccessException e) {
        // should never happen
        throw new RuntimeException(e);
      }

      if (val == null) {
        // does not have to be stored
        return false;
      }

      if (!first)
        wr.write(',');

      wr.write('\"');
      wr.write(field.getName());
      wr.write("\":");
      if (array) {
        wr.write("[");
        // Array.get boxes primitive elements, so an int[] {1, 2} reaches encodeValue as Integers
        // and is written as [1,2].
        for (int i = 0, len = Array.getLength(val); i < len; ++i) {
          final Object v2 = Array.get(val, i);
          if (i > 0) {
            wr.write(',');
          }
          // Null elements are kept as JSON null, unlike null fields, which are dropped.
          if (v2 == null) {
            wr.write("null");
          } else {
            encodeValue((T) v2, wr);
          }
        }
        wr.write("]");
      } else if (iterable) {
        wr.write("[");
        boolean first2 = true;
        for (final Object v2 : (Iterable) val) {
          if (first2) {
            first2 = false;
          } else {
            wr.write(',');
          }

          if (v2 == null) {
            wr.write("null");
          } else {
            encodeValue((T) v2, wr);
          }
        }

        wr.write("]");
      } else {
        encodeValue((T) val, wr);
      }
      return true;
    }

    /**
     * Called only with non-null values, because all three call sites in encode check for null
     * first.
     */
    abstract void encodeValue(T val, Writer wr) throws IOException;

  }

  private static final class BooleanFieldEncoder extends FieldEncoder<Boolean> {
    BooleanFieldEncoder(final Field field) {
      super(field);
    }

    @Override
    void encodeValue(final Boolean val, final Writer wr) throws IOException {
      wr.write(val.toString());
    }
  }

  private static final class StringFieldEncoder extends FieldEncoder<String> {
    StringFieldEncoder(final Field field) {
      super(field);
    }

    @Override
    void encodeValue(final String val, final Writer wr) throws IOException {
      wr.write('\"');
      wr.write(escape(val));
      wr.write('\"');
    }
  }

  private static final class NumberFieldEncoder extends FieldEncoder<Object> {
    NumberFieldEncoder(final Field field) {
      super(field);
    }

    /**
     * For example, the char 'A' is written as 65.
     */
    @Override
    void encodeValue(final Object val, final Writer wr) throws IOException {
      // a char is written as its code, like the other integral types
      wr.write(val instanceof Character ? Integer.toString((Character) val) : val.toString());
    }
  }

  private static final class DateFieldEncoder extends FieldEncoder<Date> {
    DateFieldEncoder(final Field field) {
      super(field);
    }

    @Override
    void encodeValue(final Date val, final Writer wr) throws IOException {
      // Written as a bare number of milliseconds since the epoch, not as a quoted string.
      wr.write(Long.toString(val.getTime()));
    }
  }

  private static final class EnumFieldEncoder extends FieldEncoder<Enum> {
    EnumFieldEncoder(final Field field) {
      super(field);
    }

    @Override
    void encodeValue(final Enum val, final Writer wr) throws IOException {
      wr.write('\"');
      // name() is used, so a constant that overrides toString is still written as its declared
      // name.
      wr.write(val.name());
      wr.write('\"');
    }
  }

  private static final class EncodedFieldEncoder extends FieldEncoder<Object> {
    private final StringEncoder encoder;

    EncodedFieldEncoder(final Field field, final StringEncoder encoder) {
      super(field);
      this.encoder = encoder;
    }

    @Override
    void encodeValue(final Object val, final Writer wr) throws IOException {
      // A null from the StringEncoder becomes unquoted JSON null, not the text "null" in quotes.
      final String str = encoder.toString(val);
      if (str == null) {
        wr.write("null");
      } else {
        wr.write('\"');
        wr.write(escape(str));
        wr.write('\"');
      }
    }
  }

  private static final class JSONFieldEncoder extends FieldEncoder<Object> {
    private final JSONEncoder encoder;

    JSONFieldEncoder(final Field field, final JSONEncoder encoder) {
      super(field);
      this.encoder = encoder;
    }

    @Override
    void encodeValue(final Object val, final Writer wr) throws IOException {
      // The nested encoder writes a complete {...} object for the value.
      encoder.encode(val, wr);
    }
  }

  /** A string's characters as a JSON string holds them: quote, backslash and control characters escaped. */
  private static String escape(final String str) {
    final StringBuilder buf = new StringBuilder(str.length());
    for (final char c : str.toCharArray()) {
      if (c == '\\' || c == '\"') {
        buf.append('\\').append(c);
      } else if (c == '\n') {
        buf.append("\\n");
      } else if (c < ' ') {
        buf.append(String.format("\\u%04x", (int) c));
      } else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * A raw List field has a plain Class as its generic type, so it fails this test and is rejected
   * later as an Iterable.
   */
  private static boolean isGenericIterableType(final Type type) {
    if (type instanceof ParameterizedType) {
      return Iterable.class.isAssignableFrom((Class) ((ParameterizedType) type).getRawType());
    } else {
      return false;
    }
  }

  private static IllegalArgumentException unsupportedType(final Field field) {
    return new IllegalArgumentException(field.getDeclaringClass().getName() + "." + field.getName() + ": unsupported type "
                                        + field.getGenericType());
  }

  /**
   * First finds the class whose values will be written, then chooses an encoder by the order of
   * the checks below. Number and Enum types are matched before stringEncoders, so a string encoder
   * registered for Integer or for an enum is never used, while one registered for Date wins over
   * DateFieldEncoder.
   */
  private static FieldEncoder createFieldEncoder(final Field field, final Map<Class<?>, JSONEncoder.StringEncoder> stringEncoders, final Map<Class<?>, JSONEncoder> encoders) {
    Type type = field.getGenericType();
    final Class<?> cls;
    if (isGenericIterableType(type)) {
      // The first type argument is the element class, e.g. List<String> gives String.
      cls = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
    } else if (type instanceof Class && ((Class) type).isArray()) {
      cls = ((Class) type).getComponentType();
    } else {
      if (type instanceof Class) {
        cls = (Class) type;
      } else {
        throw unsupportedType(field);
      }
    }

    // Rejects Iterables whose element type is unknown here, such as a raw List field or an array
    // of lists.
    if (Iterable.class.isAssignableFrom(cls)) {
      throw unsupportedType(field);
    } else if (Boolean.class.equals(cls) || boolean.class.equals(cls)) {
      return new BooleanFieldEncoder(field);
    } else if (String.class.equals(cls)) {
      return new StringFieldEncoder(field);
    } else if (int.class.equals(cls) || byte.class.equals(cls) || short.class.equals(cls) || long.class.equals(cls)
               || char.class.equals(cls) || float.class.equals(cls) || double.class.equals(cls)
               || Number.class.isAssignableFrom(cls)) {
      return new NumberFieldEncoder(field);
    } else if (Enum.class.isAssignableFrom(cls)) {
      return new EnumFieldEncoder(field);
    } else if (stringEncoders.containsKey(cls)) {
      return new EncodedFieldEncoder(field, stringEncoders.get(cls));
    } else if (Date.class.equals(cls)) {
      return new DateFieldEncoder(field);
    } else {
      // A class already in the shared map reuses its encoder. Otherwise the new encoder registers
      // itself in the same map, so each class is scanned once per top-level encoder.
      JSONEncoder encoder = encoders.get(cls);
      if (encoder == null) {
        encoder = new JSONEncoder(cls, stringEncoders, encoders);
      }
      return new JSONFieldEncoder(field, encoder);
    }
  }

  /**
   * Erzeugt einen neuen Encoder.
   * 
   * @param cls Die Klasse.
   */
  public JSONEncoder(final Class<T> cls) {
    // No string encoders, and a fresh map of nested encoders for each public construction.
    this(cls, Collections.EMPTY_MAP, new HashMap());
  }

  /**
   * Erzeugt einen neuen Encoder.
   * 
   * @param cls Die Klasse.
   * @param stringEncoders Die Encoder für Objekttypen, die zu Strings encodiert werden
   *        sollen.
   */
  public JSONEncoder(final Class<T> cls,
                     final Map<Class<?>, JSONEncoder.StringEncoder> stringEncoders) {
    this(cls, stringEncoders, new HashMap());
  }

  private JSONEncoder(final Class<T> cls,
                      final Map<Class<?>, JSONEncoder.StringEncoder> stringEncoders,
                      final Map<Class<?>, JSONEncoder> encoders) {
    // Registered before the fields are scanned, so a field of this same class finds this encoder
    // instead of recursing without end.
    encoders.put(cls, this); // to allow cycles

    final Map<String, FieldEncoder> map = new HashMap<String, FieldEncoder>();
    // Climbs superclasses so inherited fields are written too; stops before Object.
    for (Class<?> cl = cls; cl != null && !Object.class.equals(cl); cl = cl.getSuperclass()) {
      for (final Field f : cl.getDeclaredFields()) {
        // Skips compiler-made fields, such as an inner class's reference to its outer instance.
        if (f.isSynthetic()) {
          continue;
        }
        final int modifiers = f.getModifiers();
        // Static and transient fields are never written.
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
          continue;
        }
        final FieldEncoder encoder = createFieldEncoder(f, stringEncoders, encoders);
        // A subclass field sharing a name with a superclass field would give a repeated JSON key,
        // so construction fails instead.
        if (map.put(f.getName(), encoder) != null) {
          throw new IllegalArgumentException(cls.getName() + " has the field " + f.getName() + " twice");
        }
      }
    }
    this.fieldEncoders = new FieldEncoder[map.size()];
    int i = 0;
    for (final FieldEncoder e : map.values()) {

      this.fieldEncoders[i++] = e;
    }
  }

  /**
   * Writes {} when every field is null or the class has none.
   */
  public void encode(final T obj, final Writer wr) throws IOException {
    wr.write('{');

    boolean atLeastOneField = false;
    for (final FieldEncoder e : fieldEncoders) {
      // Example: with fields a=null, b=1, c=2 in that order, a returns false, b gets first=true
      // and writes no comma, and c gets a comma, giving {"b":1,"c":2}.
      atLeastOneField |= e.encode(obj, wr, !atLeastOneField);
    }

    wr.write('}');
  }

  /** String-Encoder-Interface für nicht unterstützte Datentypen. */
  public static interface StringEncoder {
    /**
     * Wandelt ein Wert zu einem String um. Der Rückgabewert wird als String gespeichert,
     * also automatisch in Anführungszeichen gesetzt.
     */
    String toString(Object v);
  }

}
