/*
 * Builds the JSON that is sent to the judge pads as one snapshot of the competition: event,
 * current diver, current dive, entered awards and an open request. Each nested type writes its own
 * public fields into a caller-supplied StringBuilder, and the outer toJSON chains them in a fixed
 * order. The two private static helpers do all string quoting, so every text value passes through
 * one escaping rule. The database keys (eventPK, diverPK, divePK) are never serialized.
 */
package raltavio.io.webjudgepad;

public class State {
    /**
     * Writes a JSON string literal, or the bare literal null for a null reference. Backslashes are
     * doubled before quotes are escaped: reversing the order would double the backslash just added
     * in front of each quote. For example, a"b\ becomes "a\"b\\". No other characters are escaped.
     */
    private static void toJSON(StringBuilder buf, String s) {
        if (s == null) {
            buf.append("null");
        } else {
            buf.append('"');
            buf.append(s.replace("\\", "\\\\").replace("\"", "\\\""));
            buf.append('"');
        }
    }
    
    /**
     * Writes the elements comma-separated with no surrounding brackets, which every caller appends
     * itself. The array must be non-null because its length is read, but null elements come out as
     * null; an empty array writes nothing, giving [].
     */
    private static void toJSON(StringBuilder buf, String[] s) {
        for (int i=0; i<s.length; i++) {
            if (i > 0) buf.append(',');
            toJSON(buf, s[i]);
        }
    }

    /**
     * Event header; toJSON dereferences judgeNames and judgeRoles, so both must be set before
     * serializing, while the string fields may be null.
     */
    public static class Event {
        public static String TYPE_NORMAL = "normal";
        public static String TYPE_SYNCRO = "syncro";
        public static String TYPE_TEAM = "team";
        
        public static String JUDGE_ROLE_A = "A";
        public static String JUDGE_ROLE_B = "B";
        public static String JUDGE_ROLE_SYNCRO = "S";
        
        public Integer eventPK;
        public String eventName;
        public String seriesName;
        public String phaseName;
        public int rounds;
        public int diverCount;
        public int judgeCount;
        public String[] judgeNames;
        public String[] judgeRoles;
        public String type;
        
        public void toJSON(StringBuilder buf) {
            buf.append("{\"eventName\":");
            State.toJSON(buf, eventName);
            buf.append(",\"type\":");
            State.toJSON(buf, type);
            buf.append(",\"seriesName\":");
            State.toJSON(buf, seriesName);
            buf.append(",\"phaseName\":");
            State.toJSON(buf, phaseName);
            buf.append(",\"rounds\":");
            buf.append(rounds);
            buf.append(",\"diverCount\":");
            buf.append(diverCount);
            buf.append(",\"judgeCount\":");
            buf.append(judgeCount);
            buf.append(",\"judgeNames\":[");
            State.toJSON(buf, judgeNames);
            buf.append("],\"judgeRoles\":[");
            State.toJSON(buf, judgeRoles);
            buf.append("]}");
        }
    }
    
    public static class Diver {
        public Integer diverPK;
        public int position;
        public int rank;
        public int previousRoundRank;
        /**
         * Held as a string, so it is serialized quoted rather than as a JSON number.
         */
        public String total;
        public String[] name;
        public String[] team;
        
        public void toJSON(StringBuilder buf) {
            buf.append("{\"position\":");
            buf.append(position);
            buf.append(",\"rank\":");
            buf.append(rank);
            buf.append(",\"previousRoundRank\":");
            buf.append(previousRoundRank);
            buf.append(",\"total\":");
            State.toJSON(buf, total);
            buf.append(",\"name\":[");
            State.toJSON(buf, name);
            buf.append("],\"team\":[");
            State.toJSON(buf, team);
            buf.append("]}");
        }
    }
    
    public static class Dive {
        public Integer divePK;
        public int number;
        public String[] dive;
        public String[] height;
        public String dd;
        public boolean done;
        
        public void toJSON(StringBuilder buf) {
            buf.append("{\"number\":");
            buf.append(number);
            buf.append(",\"dive\":[");
            State.toJSON(buf, dive);
            buf.append("],\"height\":[");
            State.toJSON(buf, height);
            buf.append("],\"dd\":");
            State.toJSON(buf, dd);
            buf.append(",\"done\":");
            buf.append(done);
            buf.append('}');
        }
    }
    
    public static class Awards {
        public boolean accepted;
        /**
         * Final and sized once by the constructor; entries stay null, serialized as null, until an
         * award is stored for that judge.
         */
        public final String[] awards;
        public String sum;
        public String result;
        public String maxA;
        public String maxB;
        public String maxS;
        public String penaltyA;
        public String penaltyB;
        public String penaltyS;
        
        public Awards(int judgeCount) {
            this.awards = new String[judgeCount];
        }
        
        public void toJSON(StringBuilder buf) {
            buf.append("{\"accepted\":");
            buf.append(accepted);
            buf.append(",\"awards\":[");
            State.toJSON(buf, awards);
            buf.append("],\"sum\":");
            State.toJSON(buf, sum);
            buf.append(",\"result\":");
            State.toJSON(buf, result);
            buf.append(",\"maxA\":");
            State.toJSON(buf, maxA);
            buf.append(",\"maxB\":");
            State.toJSON(buf, maxB);
            buf.append(",\"maxS\":");
            State.toJSON(buf, maxS);
            buf.append(",\"penaltyA\":");
            State.toJSON(buf, penaltyA);
            buf.append(",\"penaltyB\":");
            State.toJSON(buf, penaltyB);
            buf.append(",\"penaltyS\":");
            State.toJSON(buf, penaltyS);
            buf.append('}');
        }
    }

    public static class Request {
        public final long id;
        public final boolean[] judges;
        public final String[] max;
        public final String[] penalty;
                
        /**
         * All three arrays get judgeCount slots, so toJSON can walk max and penalty using
         * judges.length as the bound.
         */
        public Request(long id, int judgeCount) {
            this.id = id;
            this.judges = new boolean[judgeCount];
            this.max = new String[judgeCount];
            this.penalty = new String[judgeCount];
        }
        
        /**
         * The id is written last, after the three per-judge arrays, and unquoted because it is a
         * long.
         */
        public void toJSON(StringBuilder buf) {
            buf.append("{\"judges\":[");
            for (int i=0; i<judges.length; i++) {
                if (i > 0) buf.append(',');
                buf.append(judges[i]);
            }
            buf.append("],\"max\":[");
            for (int i=0; i<judges.length; i++) {
                if (i > 0) buf.append(',');
                State.toJSON(buf, max[i]);
            }
            buf.append("],\"penalty\":[");
            for (int i=0; i<judges.length; i++) {
                if (i > 0) buf.append(',');
                State.toJSON(buf, penalty[i]);
            }
            buf.append("],\"id\":");
            buf.append(id);
            buf.append("}");
        }
    }
    
    public long id;
    public Event event;
    public Diver diver;
    public Dive dive;
    public Awards awards;
    public Request request;
    
    /**
     * Each part that is still null is written as the JSON literal null instead of an object, so a
     * snapshot can be partial, for example with an event but no diver yet.
     */
    public void toJSON(StringBuilder buf) {
        buf.append("{\"id\":");
        buf.append(id);
        buf.append(",\"event\":");
        if (event != null) {
            event.toJSON(buf);
        } else {
            buf.append("null");
        }
        buf.append(",\"diver\":");
        if (diver != null) {
            diver.toJSON(buf);
        } else {
            buf.append("null");
        }
        buf.append(",\"dive\":");
        if (dive != null) {
            dive.toJSON(buf);
        } else {
            buf.append("null");
        }
        buf.append(",\"awards\":");
        if (awards != null) {
            awards.toJSON(buf);
        } else {
            buf.append("null");
        }
        buf.append(",\"request\":");        
        if (request != null) {
            request.toJSON(buf);
        } else {
            buf.append("null");
        }
        buf.append("}");
    }
}
