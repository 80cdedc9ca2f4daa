/*
 * Orders properties by their name field through the inherited compare method, using one shared
 * instance.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.Property;

import java.util.Comparator;

public class PropNameCmp
    extends Cmp
    implements Comparator<Property>
{
    public static final PropNameCmp INSTANCE = new PropNameCmp();

    @Override
    public int compare(Property a, Property b) {
        return compare(a.name, b.name);
    }
}
