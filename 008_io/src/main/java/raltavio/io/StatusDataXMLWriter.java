/*
 * Turns a StatusData snapshot into one XML string, with a status root element that holds an
 * optional event and an optional diver. Everything is appended to a single reused StringBuilder.
 * toXML clears it, optionally writes the XML declaration, and walks the data top-down. It hands
 * nested elements (judges, panels, results, award differences, participants) to private helpers
 * that append to the same buffer. The attribute overloads decide how each value type is rendered
 * and which null values are dropped. Each call overwrites the buffer, so only the returned String
 * keeps an earlier result.
 */
package raltavio.io;

import java.util.Date;

public class StatusDataXMLWriter {
    /**
     * Shared output buffer for every helper, pre-sized to 2000 characters so output up to that
     * length needs no regrowth.
     */
    private final StringBuilder buf;
    /**
     * Defaults to true, so toXML emits the XML declaration line unless this is switched off.
     */
    private boolean writeHeader = true;

    public StatusDataXMLWriter() {
        this.buf = new StringBuilder(2000);
    }

    public void setWriteHeader(boolean value) {
        this.writeHeader = value;
    }

    // Appends the text with XML special characters escaped.
    private void text(String text) {
        char[] chars = text.toCharArray();
        // wpos marks the start of the run not yet copied, so plain characters are copied in bulk
        // only when a special character or the end is reached. For "a<b", i=1 copies "a", appends
        // "&lt;" and sets wpos=2; the tail step then copies "b", giving "a&lt;b".
        int wpos = 0;
        for (int i = 0; i < chars.length; i++) {
            String output = null;
            char c = chars[i];
            if (c == '"') {
                output = "&quot;";
            }
            else if (c == '\'') {
                output = "&apos;";
            }
            else if (c == '&') {
                output = "&amp;";
            }
            else if (c == '<') {
                output = "&lt;";
            }
            else if (c == '>') {
                output = "&gt;";
            }
            if (output != null) {
                if (wpos < i) {
                    buf.append(chars, wpos, i - wpos);
                }
                buf.append(output);
                wpos = i + 1;
            }
        }
        // Flushes the run after the last special character; for text with no special characters
        // this copies the whole string at once.
        if (wpos < chars.length) {
            buf.append(chars, wpos, chars.length - wpos);
        }
    }

    private void attribute(String name, String value) {
        // A null string omits the attribute entirely rather than writing an empty value.
        if (value == null) return;
        buf.append(' '); buf.append(name); buf.append("=\""); text(value); buf.append('"');
    }

    /**
     * Primitive ints and booleans have no null case, so these attributes always appear, for
     * example rounds="0".
     */
    private void attribute(String name, int value) {
        buf.append(' '); buf.append(name); buf.append("=\""); buf.append(value); buf.append('"');
    }

    private void attribute(String name, boolean value) {
        buf.append(' '); buf.append(name); buf.append("=\""); buf.append(value ? "true" : "false"); buf.append('"');
    }

    private void attribute(String name, Date value) {
        if (value == null) return;
        buf.append(' '); buf.append(name); buf.append("=\"");
        // Dates are written as epoch milliseconds, so a Date one second after the epoch gives
        // "1000".
        buf.append(Long.toString(value.getTime()));
        buf.append('"');
    }

    private void attribute(String name, Enum value) {
        if (value == null) return;
        buf.append(' '); buf.append(name); buf.append("=\"");
        // Enum constant names are Java identifiers and contain no XML special characters, so they
        // are appended without escaping.
        buf.append(value.name());
        buf.append('"');
    }

    /**
     * Fallback for other reference types, rendered via toString and escaped. Which overload a
     * field uses is fixed at compile time by its declared type.
     */
    private void attribute(String name, Object value) {
        if (value == null) return;
        buf.append(' '); buf.append(name); buf.append("=\"");
        text(value.toString());
        buf.append('"');
    }

    public String toXML(StatusData data) {
        // Without clearing, a second call would return the previous document followed by the new
        // one.
        buf.delete(0, buf.length());
        if (writeHeader) {
            buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        }
        buf.append("<status");
        {
            // Null-valued status fields produce no attribute, so a reader must treat a missing
            // attribute as an absent value.
            attribute("action", data.action);
            attribute("competition", data.competition);
            attribute("place", data.place);
            attribute("dateFmt", data.dateFmt);
            attribute("dateTimeFmt", data.dateTimeFmt);
            attribute("latestUpdate", data.latestUpdate);
            attribute("startDate", data.startDate);
            attribute("endDate", data.endDate);
            attribute("startDateFmt", data.startDateFmt);
            attribute("endDateFmt", data.endDateFmt);
        }
        buf.append(">");
        // Inside event, the judges block is written before the result entries.
        if (data.event != null) {
            buf.append("<event");
            {
                attribute("pk", data.event.pk);
                // name() is called directly, so an event whose type is null throws
                // NullPointerException here.
                attribute("type", data.event.type.name());
                attribute("name", data.event.name);
                attribute("startTime", data.event.startTime);
                attribute("endTime", data.event.endTime);
                attribute("startTimeFmt", data.event.startTimeFmt);
                attribute("endTimeFmt", data.event.endTimeFmt);
                attribute("rounds", data.event.rounds);
                attribute("round", data.event.round);
                attribute("divesPerRound", data.event.divesPerRound);
                attribute("finished", data.event.finished);
            }
            buf.append(">");
            if (data.event.judges != null) {
                buf.append("<judges>");
                // Officials that are null are skipped inside judge(), so the judges element may
                // hold only panels or be empty.
                judge("referee", data.event.judges.referee);
                judge("assistantReferee", data.event.judges.assistantReferee);
                judge("secretary", data.event.judges.secretary);
                if (data.event.judges.panels != null) {
                    for (StatusData.JudgePanel panel : data.event.judges.panels) {
                        panel(panel);
                    }
                }
                buf.append("</judges>");
            }
            if (data.event.results != null) {
                for (StatusData.ResultEntry entry : data.event.results) {
                    resultEntry(entry);
                }
            }
            buf.append("</event>");
        }
        if (data.diver != null) {
            buf.append("<diver");
            {
                attribute("pk", data.diver.pk);
                attribute("position", data.diver.position);
                attribute("name", data.diver.name);
                attribute("shortName", data.diver.shortName);
                attribute("team", data.diver.team);
                attribute("nationality", data.diver.nationality);
                attribute("rank", data.diver.rank);
                attribute("result", data.diver.result);
            }
            buf.append(">");
            // The dive element carries its scalar fields as attributes, followed by repeated child
            // elements.
            if (data.diver.dive != null) {
                buf.append("<dive");
                {
                    attribute("position", data.diver.dive.position);
                    attribute("diverName", data.diver.dive.diverName);
                    attribute("diverShortName", data.diver.dive.diverShortName);
                    attribute("dive", data.diver.dive.dive);
                    attribute("height", data.diver.dive.height);
                    attribute("dd", data.diver.dive.dd);
                    attribute("penalty", data.diver.dive.penalty);
                    attribute("penaltyA", data.diver.dive.penaltyA);
                    attribute("penaltyB", data.diver.dive.penaltyB);
                    attribute("maxAward", data.diver.dive.maxAward);
                    attribute("maxAwardA", data.diver.dive.maxAwardA);
                    attribute("maxAwardB", data.diver.dive.maxAwardB);
                    attribute("sum", data.diver.dive.sum);
                    attribute("result", data.diver.dive.result);
                    attribute("total", data.diver.dive.total);
                    attribute("rank", data.diver.dive.rank);
                    attribute("panel", data.diver.dive.panel);
                }
                buf.append('>');

                // Each synchro dive and height string becomes its own escaped element, in list
                // order.
                if (data.diver.dive.dives != null) {
                    for (String dive : data.diver.dive.dives) {
                        buf.append("<syncrodive>");
                        text(dive);
                        buf.append("</syncrodive>");
                    }
                }
                if (data.diver.dive.heights != null) {
                    for (String height : data.diver.dive.heights) {
                        buf.append("<syncroheight>");
                        text(height);
                        buf.append("</syncroheight>");
                    }
                }

                // Each award string becomes its own element, in list order.
                if (data.diver.dive.effectiveAwards != null) {
                    for (String eAward : data.diver.dive.effectiveAwards) {
                        buf.append("<effectiveAward>");
                        buf.append(eAward);
                        buf.append("</effectiveAward>");
                    }
                }

                if (data.diver.dive.actualAwards != null) {
                    for (String aAward : data.diver.dive.actualAwards) {
                        buf.append("<actualAward>");
                        buf.append(aAward);
                        buf.append("</actualAward>");
                    }
                }

                buf.append("</dive>");
            }
            // After the dive come needAward elements and then participant elements, matching the
            // order used in resultEntry.
            if (data.diver.needAwards != null) {
                for (StatusData.AwardDiff diff : data.diver.needAwards) {
                    awardDiff("needAward", diff);
                }
            }
            if (data.diver.participants != null) {
                for (StatusData.Ptcpn ptcpn : data.diver.participants) {
                    ptcpn("participant", ptcpn);
                }
            }
            buf.append("</diver>");
        }
        buf.append("</status>");
        return buf.toString();
    }

    /**
     * Writes a self-closing element whose tag comes from the caller ("referee", "judge" and so
     * on); a null judge writes nothing.
     */
    private void judge(String name, StatusData.Judge judge) {
        if (judge == null) return;
        buf.append('<');
        buf.append(name);
        {
            attribute("position", judge.position);
            attribute("name", judge.name);
            attribute("team", judge.team);
            attribute("type", judge.type);
        }
        buf.append("/>");
    }

    /**
     * Writes a panel element with its judges nested inside. The rounds array is flattened into one
     * space-separated attribute, so {1, 3, 5} gives rounds="1 3 5", and a null or empty array
     * omits it.
     */
    private void panel(StatusData.JudgePanel panel) {
        buf.append("<panel");
        {
            attribute("panel", panel.panel);
            if (panel.rounds != null && panel.rounds.length > 0) {
                buf.append(" rounds=\"");
                buf.append(panel.rounds[0]);
                // Starting at index 1 after writing element 0 puts a space only between values,
                // never at the ends.
                for (int i = 1; i < panel.rounds.length; ++i) {
                    buf.append(' ');
                    buf.append(panel.rounds[i]);
                }
                buf.append('"');
            }
        }
        buf.append('>');
        if (panel.judges != null) {
            for (StatusData.Judge judge : panel.judges) {
                judge("judge", judge);
            }
        }
        buf.append("</panel>");
    }

    /**
     * Writes a self-closing element named by the caller; null name, team or nationality fields are
     * left out.
     */
    private void ptcpn(String elem, StatusData.Ptcpn ptcpn) {
        buf.append('<');
        buf.append(elem);
        {
            attribute("name", ptcpn.name);
            attribute("shortName", ptcpn.shortName);
            attribute("team", ptcpn.team);
            attribute("nationality", ptcpn.nationality);
        }
        buf.append("/>");
    }

    /**
     * Writes a self-closing element pairing a target rank with an award value. How each is
     * rendered depends on which attribute overload their declared types select.
     */
    private void awardDiff(String elem, StatusData.AwardDiff diff) {
        buf.append('<');
        buf.append(elem);
        {
            attribute("toRank", diff.toRank);
            attribute("award", diff.award);
        }
        buf.append("/>");
    }

    /**
     * Mirrors the diver element: scalar fields as attributes, then needAward children, then
     * participant children, each list skipped when null.
     */
    private void resultEntry(StatusData.ResultEntry result) {
        buf.append("<result");
        {
            attribute("pk", result.pk);
            attribute("position", result.position);
            attribute("name", result.name);
            attribute("shortName", result.shortName);
            attribute("team", result.team);
            attribute("nationality", result.nationality);
            attribute("rank", result.rank);
            attribute("result", result.result);
            attribute("diffToFirst", result.diffToFirst);
            attribute("pending", result.pending);
        }
        buf.append(">");

        if (result.needAwards != null) {
            for (StatusData.AwardDiff diff : result.needAwards) {
                awardDiff("needAward", diff);
            }
        }

        if (result.participants != null) {
            for (StatusData.Ptcpn ptcpn : result.participants) {
                ptcpn("participant", ptcpn);
            }
        }

        buf.append("</result>");
    }
}
