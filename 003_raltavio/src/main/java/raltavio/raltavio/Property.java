/*
 * Holds one named, typed setting together with its current value and six boolean attributes. The
 * first constructor takes a raw type code and a bit mask, and decodes both. The second constructor
 * copies a raltavio.competition.Property: it takes the type from the class of that property's
 * value and sets the attributes by fixed rules. Only value can change after construction; every
 * other field is final.
 */
package raltavio.raltavio;

import raltavio.competition.Result;

public class Property {

    /**
     * Bit values for the flags argument, combined with OR; for example FLAG_EDITABLE |
     * FLAG_VISIBLE = 0x03 makes editable and visible true and the other four false.
     */
    public static final int FLAG_EDITABLE   = 0x01;
    public static final int FLAG_VISIBLE    = 0x02;
    public static final int FLAG_PERSISTENT = 0x04;
    public static final int FLAG_UPDATE     = 0x08;
    public static final int FLAG_CALLBACK   = 0x10;
    public static final int FLAG_DYNAMIC    = 0x20;

    public enum Type {

        STRING(0),
        INTEGER(1),
        BOOLEAN(2),
        NUMBER(3);

        public final int value;

        private Type(int value) {
            this.value = value;
        }

        /**
         * Scans the constants to map a stored int code back to its Type; any code outside 0 to 3
         * throws IllegalArgumentException with the code as its message.
         */
        public static Type valueOf(int value) {
            for (Type t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            throw new IllegalArgumentException(Integer.toString(value));
        }
    }

    public final String name;

    public final int id;

    public final Type type;

    /**
     * Can be reassigned after construction, and nothing in this class checks a new value against
     * type.
     */
    public Object value;

    public final String description;

    public final boolean editable;

    public final boolean visible;

    public final boolean persistent;

    public final boolean update;

    public final boolean callback;

    public final boolean dynamic;

    public Property(String name, int id, int type, String description, int flags, Object value) {
        this.name = name;
        this.id = id;
        // An unknown type code throws here, so no Property is created for it.
        this.type = Type.valueOf(type);
        this.description = description;
        this.editable = (flags & FLAG_EDITABLE) != 0;
        this.visible = (flags & FLAG_VISIBLE) != 0;
        this.persistent = (flags & FLAG_PERSISTENT) != 0;
        this.update = (flags & FLAG_UPDATE) != 0;
        this.callback = (flags & FLAG_CALLBACK) != 0;
        this.dynamic = (flags & FLAG_DYNAMIC) != 0;
        this.value = value;
    }

    /**
     * A Result value is stored as its packed int from ResultNum.valueOf, so a NUMBER property
     * built here holds an Integer. A null value falls back to STRING, and any other class throws.
     */
    public Property(raltavio.competition.Property p) {
        name = p.getName();
        id = p.getId();

        Object value = p.getValue();
        if (value instanceof Boolean) {
            type = Type.BOOLEAN;
            this.value = value;
        } else if (value instanceof Integer) {
            type = Type.INTEGER;
            this.value = value;
        } else if (value instanceof Result) {
            type = Type.NUMBER;
            this.value = ResultNum.valueOf((Result)value);
        } else if (value instanceof String) {
            type = Type.STRING;
            this.value = value;
        } else if (value != null) {
            throw new IllegalArgumentException(value.getClass().getName());
        } else {
            // Default type
            type = Type.STRING;
            this.value = null;
        }

        description = p.getDescription();
        editable = p.isEditable();
        // This constructor has no flags mask: persistent follows editable, visible is always true
        // and update is always false.
        persistent = editable;
        visible = true;
        update = false;
        dynamic = p.isDynamic();
        callback = p.isChangeNotifyRequired();
    }
}
