package raltavio.raltavio.fileio;

import raltavio.raltavio.CompetitionCtrl;
import raltavio.raltavio.JudgeAssign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * DCFile is for any pure file I/O routines specific to dcw files
 */
public abstract class DCFile {
    /**
     * constants for the block identifiers for read / write.
     */
    public enum Block {
        // file owner details
        END                 (0xFFFF),
        NAME                (0x0001),
        DBSTATUS            (0x0004),

        // new-style info blocks
        INFO                    		(0x0003),
        INFO_OWNER               		(0x1B01), // type-tag=1 for name
        INFO_SYSTEM           			(0x1B02), // type-tag=1 for name
        INFO_VERSION		  			(0x1B03), // type-tag=1 for name

        // competition details
        UID                 (0x0005),

        COMPETITION         (0x0002),
        COMP_PLACE          (0xC001),
        COMP_DATE           (0xC002),
        COMP_REFEREE        (0xC003),
        EVENT               (0xC004),
        EVENTGROUP          (0xC005),
        COMP_OWNER          (0xC007),
        SYNCRO_EVENT        (0xC009),
        PARTICIPANT         (0xC00A),
        COMP_RULESET        (0xC00B),
        TEAM                (0xC00C),
        X_STARTDATE         (0xC00D),    // even though there are times stored as well
        X_ENDDATE           (0xC00E),    // these are deprecated and no longer used
        SCHEDULE            (0xC00F),
        COMP_HBOARD         (0xC010),    // deprecated - is now attribute of competition
        COMP_TS_RULESET     (0xC011),
        COMP_STARTDATE2     (0xC012),
        COMP_ENDDATE2       (0xC013),
        COMP_WEB_ID         (0xC014),
        COMP_TIMEZONE       (0xC015),
        COMP_USERRULES      (0xC016),

        JUDGE               (0xC0A0),

        // event data
        EVENT_SERIES        			(0xE001),
        /**
         * For judge blocks, data holds the JudgeAssign slot the block fills. Positions are
         * zero-based, so JUDGE1 is position 0 and JUDGE9 is position 8.
         */
        EVENT_SECRETARY_NAME        (0xE002, JudgeAssign.SECRETARY),
        EVENT_JUDGE1_NAME           (0xE003, new JudgeAssign(JudgeAssign.Panel.A, 0)),
        EVENT_JUDGE2_NAME           (0xE005, new JudgeAssign(JudgeAssign.Panel.A, 1)),
        EVENT_JUDGE3_NAME           (0xE006, new JudgeAssign(JudgeAssign.Panel.A, 2)),
        EVENT_JUDGE4_NAME           (0xE007, new JudgeAssign(JudgeAssign.Panel.A, 3)),
        EVENT_JUDGE5_NAME           (0xE008, new JudgeAssign(JudgeAssign.Panel.A, 4)),
        EVENT_JUDGE6_NAME           (0xE009, new JudgeAssign(JudgeAssign.Panel.A, 5)),
        EVENT_JUDGE7_NAME           (0xE00A, new JudgeAssign(JudgeAssign.Panel.A, 6)),
        EVENT_LIMITED_DIVES 	    (0xE00B),
        EVENT_DD_LIMIT        	    (0xE00C),
        EVENT_HAS_STARTLIST        	(0xE00D),
        DIVER               		(0xE00E),
        EVENT_PHASE_NAME        	(0xE00F),
        EVENT_COMP_TYPE        	    (0xE010),
        EVENT_COMP_PHASE        	(0xE011),
        EVENT_JUDGE8_NAME           (0xE017, new JudgeAssign(JudgeAssign.Panel.A, 7)),
        EVENT_JUDGE9_NAME           (0xE018, new JudgeAssign(JudgeAssign.Panel.A, 8)),
		EVENT_DAY					(0xE01A),
		EVENT_POS					(0xE01B),
		EVENT_JFLAGS				(0xE01C),
		EVENT_MAX30					(0xE01D),
        EVENT_REFEREE_NAME          (0xE01F, JudgeAssign.REFEREE),
        EVENT_JUDGE1B_NAME          (0xE020, new JudgeAssign(JudgeAssign.Panel.B, 0)),
        EVENT_JUDGE2B_NAME          (0xE021, new JudgeAssign(JudgeAssign.Panel.B, 1)),
        EVENT_JUDGE3B_NAME          (0xE022, new JudgeAssign(JudgeAssign.Panel.B, 2)),
        EVENT_JUDGE4B_NAME          (0xE023, new JudgeAssign(JudgeAssign.Panel.B, 3)),
        EVENT_JUDGE5B_NAME          (0xE024, new JudgeAssign(JudgeAssign.Panel.B, 4)),
        EVENT_JUDGE6B_NAME          (0xE025, new JudgeAssign(JudgeAssign.Panel.B, 5)),
        EVENT_JUDGE7B_NAME          (0xE026, new JudgeAssign(JudgeAssign.Panel.B, 6)),
        EVENT_JUDGE8B_NAME          (0xE027, new JudgeAssign(JudgeAssign.Panel.B, 7)),
        EVENT_JUDGE9B_NAME          (0xE028, new JudgeAssign(JudgeAssign.Panel.B, 8)),
        EVENT_PANELS        		(0xE029),
        EVENT_LOCAL					(0xE0FF),
        EVENT_GLOBAL                (0xE0FE),

        EVENT_PRELIMINARY           (0xE030),
        EVENT_SEMIFINAL_A           (0xE031),
        EVENT_SEMIFINAL_B           (0xE032),
        EVENT_FINAL                 (0xE033),
        EVENT_RULESET               (0xE034),
        EVENT_PROPERTY              (0xE035),
        EVENT_START_TIME            (0xE036),
        EVENT_END_TIME              (0xE037),
        EVENT_DESCRIPTION           (0xE038),
        EVENT_PHASE                 (0xE039),

        /**
         * The name blocks above and these id blocks carry equal JudgeAssign slots, so both forms
         * of a block resolve to the same judge position.
         */
        EVENT_REFEREE_ID            (0xE03A, JudgeAssign.REFEREE),
        EVENT_SECRETARY_ID          (0xE03B, JudgeAssign.SECRETARY),
        EVENT_REFEREE2_ID           (0xE03C, JudgeAssign.ASSISTANT),
        EVENT_RESERVE_A_ID          (0xE03D, new JudgeAssign(JudgeAssign.Panel.A, JudgeAssign.POS_RESERVE)),
        EVENT_RESERVE_B_ID          (0xE03E, new JudgeAssign(JudgeAssign.Panel.B, JudgeAssign.POS_RESERVE)),

        EVENT_JUDGE1_ID             (0xE040, new JudgeAssign(JudgeAssign.Panel.A, 0)),
        EVENT_JUDGE2_ID             (0xE041, new JudgeAssign(JudgeAssign.Panel.A, 1)),
        EVENT_JUDGE3_ID             (0xE042, new JudgeAssign(JudgeAssign.Panel.A, 2)),
        EVENT_JUDGE4_ID             (0xE043, new JudgeAssign(JudgeAssign.Panel.A, 3)),
        EVENT_JUDGE5_ID             (0xE044, new JudgeAssign(JudgeAssign.Panel.A, 4)),
        EVENT_JUDGE6_ID             (0xE045, new JudgeAssign(JudgeAssign.Panel.A, 5)),
        EVENT_JUDGE7_ID             (0xE046, new JudgeAssign(JudgeAssign.Panel.A, 6)),
        EVENT_JUDGE8_ID             (0xE047, new JudgeAssign(JudgeAssign.Panel.A, 7)),
        EVENT_JUDGE9_ID             (0xE048, new JudgeAssign(JudgeAssign.Panel.A, 8)),

        EVENT_JUDGE1B_ID            (0xE049, new JudgeAssign(JudgeAssign.Panel.B, 0)),
        EVENT_JUDGE2B_ID            (0xE04A, new JudgeAssign(JudgeAssign.Panel.B, 1)),
        EVENT_JUDGE3B_ID            (0xE04B, new JudgeAssign(JudgeAssign.Panel.B, 2)),
        EVENT_JUDGE4B_ID            (0xE04C, new JudgeAssign(JudgeAssign.Panel.B, 3)),
        EVENT_JUDGE5B_ID            (0xE04D, new JudgeAssign(JudgeAssign.Panel.B, 4)),
        EVENT_JUDGE6B_ID            (0xE04E, new JudgeAssign(JudgeAssign.Panel.B, 5)),
        EVENT_JUDGE7B_ID            (0xE04F, new JudgeAssign(JudgeAssign.Panel.B, 6)),
        EVENT_JUDGE8B_ID            (0xE050, new JudgeAssign(JudgeAssign.Panel.B, 7)),
        EVENT_JUDGE9B_ID            (0xE051, new JudgeAssign(JudgeAssign.Panel.B, 8)),

        EVENT_JUDGE_LINK            (0xE052),
        EVENT_SYNCRO_JUDGES		    (0xE053),
        EVENT_SYNCRO_TECH_JUDGES    (0xE054),
        EVENT_START_DATE            (0xE055),
        EVENT_END_DATE              (0xE056),
        EVENT_TEAM_EVENT            (0xE057),
        EVENT_NUMBER                (0xE058),
        EVENT_NUMBER2               (0xE059),

        EVENT_PHASE_SCHED		    (0xE05A),
        EVENT_PHASE_SCHED_PHASE	    (0xE05B),
        EVENT_PHASE_START_TIME	    (0xE05C),
        EVENT_PHASE_END_TIME	    (0xE05D),
        EVENT_PHASE_DESCR		    (0xE05E),

        // diver information
        DIVER_TEAM          (0xD001),
        DIVER_RESULT        (0xD002),
        DIVER_RANK          (0xD003),
        DIVER_POSITION      (0xD004),
        DIVER_START_POINTS  (0xD005),
        DIVER_FIRST_POINTS  (0xD006),
        DIVER_FLAGS         (0xD007),   // diver flags, e.g. the accept flag
        DIVER_PARTICIPANT   (0xD009),
        DIVER_PARTICIPANT2  (0xD00A),
        DIVER_ERR_CODE      (0xD00B),  // used to store diver validation error code: 0=ok, 1=warning, 2=error
        DIVER_ERR_DIVE      (0xD00C),   // store the dive that generated the validation error
        DIVER_PROPERTY      (0xD00D),      // bit flags for things like start type
		DIVER_DIVELIST		(0xD00E), 		// reference to synchro dive list
		DIVER_PARTICIPANT3  (0xD00F),
		DIVER_PARTICIPANT4  (0xD010),

        DIVER_DIVE1         (0xD0E0),
        DIVER_DIVE2         (0xD0E1),
        DIVER_DIVE3         (0xD0E2),
        DIVER_DIVE4         (0xD0E3),
        DIVER_DIVE5         (0xD0E4),
        DIVER_DIVE6         (0xD0E5),
        DIVER_DIVE7         (0xD0E6),
        DIVER_DIVE8         (0xD0E7),
        DIVER_DIVE9         (0xD0E8),
        DIVER_DIVE10        (0xD0E9),
        DIVER_DIVE11        (0xD0EA),

        // participant dives
        DIVE_DATA_OLD           (0xDE01), // old-format dive should no longer be saved
        DIVE_DATA_FULL_OLD      (0xDE02), // old-format dive should no longer be saved
        DIVE_DATA               (0xDE03), // 8 judges, no leg, SB info
        DIVE_DATA_FULL          (0xDE04), // 8 judges, no leg
        DIVE_DATA2              (0xDE05), // 11 judges, with leg info, SB info
        DIVE_DATA2_FULL         (0xDE06), // 11 judges, with leg info
        DIVE_SYNCRO_DD          (0xDE07), // synchro-pair specific dive info (data to be stored on primary only)
        DIVE_DATA3              (0xDE08), // 13 judges, with leg info
        DIVE_DATA3_FULL         (0xDE09), // 13 judges, with leg info
        DIVE_PTCPN2             (0xDE0A), // second participant (for synchro)
		DIVE_SYNCRO_PENALTY		(0xDE0B),	// synchro penalty
		DIVE_DD_EDITED			(0xDE0C),	// DD was edited by user
		DIVE_PTCPNS				(0xDE0D),	// reference all participants in synchro

		// synchro dive list
		DIVELIST_TYPE			(0xD101),
		DIVELIST_IMMUTABLE		(0xD102),

        // event properties
        PROP_ID             (0xB001),
        PROP_TYPE           (0xB002),
        PROP_DATA           (0xB003),
        
        // result group
        GROUP_EVENT			(0xFE01),
        
        // database stuff
        DBDATA   (0xDB00),
        DB_ID    (0xDB01),
        DB_TAG   (0xDB02),

        // participant
        PTCPN_LAST_NAME				(0xBA01),
        PTCPN_FIRST_NAME			(0xBA02),
        PTCPN_TEAM					(0xBA03),
        PTCPN_BIRTH_YEAR			(0xBA04),
        PTCPN_OK_TO_COMPETE			(0xBA05),
        PTCPN_COMMENT				(0xBA06),
        PTCPN_LICENSE				(0xBA07),
        PTCPN_METADATA				(0xBA08), // other information parts of meta data
        PTCPN_METADATA_NAME			(0xBA09),
        PTCPN_METADATA_VALUE		(0xBA0A),
        PTCPN_TEAM2					(0xBA0B),
        PTCPN_BIRTH_MONTH        	(0xBA0C),
        PTCPN_GENDER	        	(0xBA0D),

        // team
        TEAM_SHORT_NAME				(0xCC01),
        TEAM_OK_TO_COMPETE			(0xCC02),
        TEAM_COMMENT				(0xCC03),
        TEAM_NATIONALITY			(0xCC04),
        TEAM_PARENT					(0xCC05),

        // schedule
        SCHED_DAY                   (0x5C01),
        SCHED_STIME                 (0x5C02),
        SCHED_ETIME                 (0x5C03),
        SCHED_NAME                  (0x5C04),
        SCHED_DESC                  (0x5C05),
        SCHED_SDATE					(0x5C06),
        SCHED_EDATE					(0x5C07),

        // judge
        JUDGE_LAST_NAME             (0xAA01),
        JUDGE_FIRST_NAME			(0xAA02),
		JUDGE_TEAM					(0xAA03),
		JUDGE_UNAVAIL				(0xAA04),
		JUDGE_UNAVAIL_EVENT			(0xAA05),
		JUDGE_UNAVAIL_START			(0xAA06),
		JUDGE_UNAVAIL_END			(0xAA07),

        DATE                        (0xDA00),
		;

        public final byte[] name;
        public final int id;
        public final Object data;

        /**
         * Lookup table from numeric id to constant, filled once when the enum loads. Ids must stay
         * unique, because a repeated id would make the later constant replace the earlier one
         * here.
         */
        private static final HashMap<Integer, Block> BLOCKS = new HashMap<Integer, Block>();
        static {
            for (Block b : Block.values()) {
                BLOCKS.put(b.id, b);
            }
        }

        Block(int blockId) {
            this(blockId, null);
        }

        Block(int blockId, Object data) {
            name = new byte[2];
            // The id is split big-endian into the two-byte name, keeping only the low 16 bits; for
            // example PARTICIPANT 0xC00A gives {0xC0, 0x0A} and END 0xFFFF gives {0xFF, 0xFF}.
            name[0] = (byte) ((blockId >> 8) & 0xff);
            name[1] = (byte) (blockId & 0xff);
            this.id = blockId;
            this.data = data;
        }

        public boolean isBlock(int block) {
            return this.id == block;
        }

        /**
         * Returns null for an id that no constant declares, so callers must handle unknown blocks
         * themselves.
         */
        public static Block valueOf(int value) {
            return BLOCKS.get(value);
        }
    }

    /**
     * valid file versions, identified by the first 8 bytes of the file header
     */
    public static enum Version {
        /**
         * Only the first 8 bytes are compared by matches, so the trailing NUL of this 9-byte
         * header is never checked.
         */
        RALTAVIO_1("DECCSAVE\0"),
        RALTAVIO_2("DIVECAL0"),
        RALTAVIO_3("DIVECAL1"),
        RALTAVIO_4("DIVECAL2"),
        RALTAVIO_5("DIVECAL3"),
        RALTAVIO_6("DIVECAL4");

        public final byte[] header;

        Version(String header) {
            // US-ASCII is a charset every Java platform must support, so the checked exception is
            // not expected in practice.
            try {
                this.header = header.getBytes("US-ASCII");
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Relies on declaration order, so a new version must be appended after the last constant
         * to compare as newer.
         */
        public boolean isOlderThan(Version other) {
            return this.ordinal() < other.ordinal();
        }

        /**
         * The caller must pass at least 8 bytes, or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        private boolean matches(byte[] bytes) {
            for (int i = 0; i < 8; i++) {
                if (bytes[i] != this.header[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns the first version whose header matches, or null when none does.
         */
        public static Version valueOf(byte[] bytes) {
            for (Version v : Version.values()) {
                if (v.matches(bytes)) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Save the given competition information into the given file.
     *
     * @param cc          controller of competition to save
     * @param file        file to save to
     * @param backup      keep a backup of the file
     * @throws java.io.IOException If any I/O error occur
     */
    public static void save(CompetitionCtrl cc, File file, boolean backup) throws IOException {
        // A competition loaded from an older file is written back as RALTAVIO_5; every other
        // competition is written as RALTAVIO_6.
        if (cc.getCompetition().isLoadedFromOldFileFormat()) {
            save(cc, Version.RALTAVIO_5, file, backup);
        } else {
            save(cc, Version.RALTAVIO_6, file, backup);
        }
    }

    /**
     * Save the given competition information into the given file.
     *
     * @param cc          controller of competition to save
     * @param version     version of file to save (i.e. old, new etc)
     * @param file        file to save to
     * @param backup      keep a backup of the file
     * @throws java.io.IOException If any I/O error occur
     */
    public static void save(CompetitionCtrl cc, Version version, File file, boolean backup) throws IOException {
        // A directory target is refused before a temporary file is created, so nothing is left
        // behind.
        if (file.isDirectory()) {
            throw new IllegalArgumentException("directory");
        }

        // create a temporary file to write to
        File saveDir = file.getParentFile();
        // A bare file name has no parent, so the temporary file goes into the current directory.
        if (saveDir == null) {
            saveDir = new File(".");
        }
        // The temporary file is created next to the target so that the later renames stay within
        // one directory.
        File tempFile = File.createTempFile("_save", "tmp", saveDir);

        try {
            // we create a temporary file, this is so we don't delete the original save file in the event of a failure whilst creating
            // the save file (for example if disk space runs out etc)
            FileOutputStream tempStream = null;
            try {
                tempStream = new FileOutputStream(tempFile);

                RaltavioFileOutput tempOut = new RaltavioFileOutput(tempStream, version);

                // The file header is written before any competition data, because readers identify
                // the version from the first 8 bytes.
                tempOut.writeFileHeader();
                cc.save(tempOut);
                tempStream.flush();
                // Flush and sync force the data to disk before the renames replace the original
                // file.
                tempStream.getFD().sync();
            } finally {
                if (tempStream != null) {
                    tempStream.close();
                }
            }

            // we have successfully saved to the temporary file, so now we need to do the renames

            // if we are saving an existing file, we need to move it out of the way first
            if (file.exists()) {
                // The original is moved to path plus "_" first, because File.renameTo does not
                // replace an existing target on every platform.
                File away = new File(file.getPath() + "_");

                // if our "away" file already exists, delete it so we can rename the original to it
                if (away.exists()) {
                    // A leftover file with the "_" name from an earlier save is removed so the
                    // rename below can use that name.
                    away.delete();
                }
                if (!file.renameTo(away)) {
                    throw new IOException("could not rename original file away");
                }
                // If the new file cannot take the target name, the original is moved back before
                // the error is reported.
                if (!tempFile.renameTo(file)) {
                    // rename away file back to original name
                    away.renameTo(file);
                    throw new IOException("could not rename temporary file to target");
                }

                // With backup set, the previous contents become path plus ".bak" and replace any
                // older backup. Without it, the previous contents are deleted.
                if (backup) {
                    File bak = new File(file.getPath() + ".bak");
                    if (bak.exists()) {
                        bak.delete();
                    }
                    away.renameTo(bak);
                } else {
                    away.delete();
                }
            } else {
                // the original file does not exist, so we simply rename the new file
                if (!tempFile.renameTo(file)) {
                    throw new IOException("could not rename temporary file to target");
                }
            }
        } finally {
            // The temporary file still exists only if the save failed before the final rename, so
            // this cleans up after a failed write.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
}
