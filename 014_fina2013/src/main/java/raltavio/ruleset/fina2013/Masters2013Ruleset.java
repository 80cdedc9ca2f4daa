/*
 * Extends the FINA2013 ruleset with masters handling. It builds series names from age band, gender
 * and height, chooses dive validators for masters individual and synchronized series, and checks
 * synchronized pairs against their combined age. Each override handles only masters series and
 * passes everything else to the inherited implementation. It uses the inherited seriesMap and cc,
 * filled through the constructor.
 */
package raltavio.ruleset.fina2013;

import raltavio.competition.AbstractRuleset;
import raltavio.competition.CompetitionContext;
import raltavio.competition.Diver;
import raltavio.competition.Event;
import raltavio.competition.Participant;
import raltavio.competition.Series;

import java.util.Calendar;
import java.util.Map;

public class Masters2013Ruleset extends FINA2013Ruleset
{
    public Masters2013Ruleset(CompetitionContext cc, Map<Series, SeriesSpec> seriesMap)
    {
        super(cc, seriesMap);
    }
    
    @Override
    public String getSeriesName(Series series)
    {
        if (series.getAgeGroup() == Series.AgeGroup.MASTERS) {
            // The series is assumed to be present in the map; the name is built from the spec's
            // own series.
            SeriesSpec ss = seriesMap.get(series);
            
            String genderStr;
            if (ss.series.getGender() == Series.Gender.MEN) {
                genderStr = cc.getString(CompetitionContext.StockString.SERIES_MEN);
            }
            else {
                genderStr = cc.getString(CompetitionContext.StockString.SERIES_WOMEN);
            }

            String heightStr;
            if (ss.series.getHeight() == Series.Height.ONE_METER) {
                heightStr = cc.getString(CompetitionContext.StockString.SERIES_ONE_METER);
            }
            else if (ss.series.getHeight() == Series.Height.THREE_METERS) {
                heightStr = cc.getString(CompetitionContext.StockString.SERIES_THREE_METERS);
            }
            else {
                heightStr = cc.getString(CompetitionContext.StockString.SERIES_PLATFORM);
            }
            
            String prefix = cc.getString(CompetitionContext.StockString.SERIES_MASTERS);
            
            // A maxAge of 0 means open-ended. For example, minAge 80 gives "80+", while minAge 25
            // with maxAge 29 gives "25-29", placed after the localized masters prefix.
            if (ss.maxAge == 0) {
                prefix = prefix + " " + ss.minAge + "+";
            }
            else {
                prefix = prefix + " " + ss.minAge + "-" + ss.maxAge;
            }
            
            return prefix + " " + genderStr + ", " + heightStr;
        }         
        else {
            return super.getSeriesName(series);
        }
    }
    
    @Override
    protected AbstractRuleset.DiveValidator createDiveValidator(Event event, Diver diver, SeriesSpec ss)
    {
        // A normal masters series gets MastersDiveValidator; a normal non-masters series falls
        // through to the superclass.
        if (ss.series.getType() == Series.Type.NORMAL) {
            if (ss.series.getAgeGroup() == Series.AgeGroup.MASTERS) {
                return new MastersDiveValidator(ss);
            }
        }
        else if (ss.series.isSyncro() && ss.series.getAgeGroup() == Series.AgeGroup.MASTERS) {
            Participant p1 = cc.getParticipant1(diver);
            Participant p2 = cc.getParticipant2(diver);
            
            // Both partners must be known before the 10 m rule can be decided; otherwise no
            // validator is returned.
            if (p1 == null || p2 == null) {
                return null;
            }
            
            int age1 = getAge(event, p1);
            int age2 = getAge(event, p2);
            
            // If either partner is 50 or older, the pair gets the 10 m restriction even when the
            // series spec does not set limit10.
            return new MastersSyncroDiveValidator(ss, age1 >= 50 || age2 >= 50);
        }
        
        return super.createDiveValidator(event, diver, ss);
    }
    
    @Override
    protected boolean isAgeValid(Event event, Diver diver)
    {
        Series series = event.getSeries();
        if (series.getAgeGroup() == Series.AgeGroup.MASTERS && series.isSyncro()) {
            SeriesSpec ss = seriesMap.get(series);
            
            Participant p1 = cc.getParticipant1(diver);
            Participant p2 = cc.getParticipant2(diver);
            
            // A pair with a missing partner passes this age check.
            if (p1 == null || p2 == null) {
                return true;
            }

            // The reference year is the event's start date when one is set, otherwise the current
            // year.
            Calendar calendar = Calendar.getInstance();
            if (event.getStartDate() != null) calendar.setTime(event.getStartDate());
            
            int year = calendar.get(Calendar.YEAR);
            // combined age of the pair
            int age = (year - p1.getBirthYear()) + (year - p2.getBirthYear());
            // Ages come from birth years alone, ignoring birthdays. For example, partners born 40
            // and 45 years before the reference year total 85. That passes for minAge 80 with
            // maxAge 99 or 0, but fails for maxAge 79.
            if (age < ss.minAge) {
                return false;
            }
            else if (ss.maxAge != 0 && age > ss.maxAge) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return super.isAgeValid(event, diver);
        }
    }
}
