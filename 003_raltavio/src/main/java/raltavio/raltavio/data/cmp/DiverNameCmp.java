/*
 * Orders divers by their names as rendered with a given name format, handing both name strings to
 * the inherited compareNames.
 */
package raltavio.raltavio.data.cmp;

import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.NameFormat;
import raltavio.raltavio.data.Diver;

import java.util.Comparator;
import java.util.Locale;

public class DiverNameCmp
    extends NameCmp
    implements Comparator<Diver>
{
    private final DiverCtrl dc;
    private final NameFormat fmt;

    /**
     * Takes the locale from the competition controller behind the diver controller; the other
     * constructor sets a different locale.
     */
    public DiverNameCmp(DiverCtrl dc, NameFormat fmt) {
        super(dc.getCompetitionCtrl().getLocale());
        this.dc = dc;
        this.fmt = fmt;
    }

    public DiverNameCmp(DiverCtrl dc, NameFormat fmt, Locale locale) {
        super(locale);
        this.dc = dc;
        this.fmt = fmt;
    }

    @Override
    public int compare(Diver a, Diver b) {
        return compareNames(a.getName(dc, fmt), b.getName(dc, fmt));
    }
}
