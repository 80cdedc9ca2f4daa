/*
 * Orders participants by their names in the given format through the inherited compareNames, with
 * the locale handed to NameCmp.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Participant;

import java.util.Comparator;
import java.util.Locale;

public class PtcpnNameCmp
    extends NameCmp
    implements Comparator<Participant>
{
    private final NameFormat fmt;

    /**
     * Without a locale argument, the JVM default locale is used.
     */
    public PtcpnNameCmp(NameFormat fmt) {
        this(fmt, Locale.getDefault());
    }

    public PtcpnNameCmp(NameFormat fmt, Locale locale) {
        super(locale);
        this.fmt = fmt;
    }

    @Override
    public int compare(Participant a, Participant b) {
        return compareNames(a.getName(fmt), b.getName(fmt));
    }
}
