/*
 * Orders judges by their names rendered in the given name format, through the inherited
 * compareNames.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Judge;

import java.util.Comparator;
import java.util.Locale;

public class JudgeNameCmp
    extends NameCmp
    implements Comparator<Judge>
{
    private final NameFormat fmt;

    /**
     * Falls back to the JVM's default locale, unlike DiverNameCmp, which takes the competition's
     * locale.
     */
    public JudgeNameCmp(NameFormat fmt) {
        this(fmt, Locale.getDefault());
    }

    public JudgeNameCmp(NameFormat fmt, Locale locale) {
        super(locale);
        this.fmt = fmt;
    }

    @Override
    public int compare(Judge a, Judge b) {
        return compareNames(a.getName(fmt), b.getName(fmt));
    }
}
