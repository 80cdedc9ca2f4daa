/*
 * Manages one competition kept in a database of its own, and hands out controllers that each have
 * their own session and entity manager on that shared database. A competition must first be
 * created or loaded from a stream, which records its primary key. After that, connect opens
 * further controllers by looking the competition up by that key. The map from controller to
 * session is the shared state that close, closeAll and setUserRulesets walk through, and the user
 * rulesets held here are passed to every controller.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.Competition;
import raltavio.raltavio.fileio.RaltavioFileLoader;
import raltavio.raltavio.fileio.InvalidFileException;
import raltavio.raltavio.userrules.UserRulesets;
import raltavio.platform.db.DBException;
import raltavio.platform.db.Database;
import raltavio.platform.db.Session;
import raltavio.platform.persistence.EntityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CompetitionManager {
    private final Raltavio raltavio;
    private final Database db;
    /**
     * Each controller is mapped to the session it was opened on, so closing a controller can also
     * close its session.
     */
    private final Map<CompetitionCtrl, Session> ccs = new HashMap<CompetitionCtrl, Session>();
    /**
     * Stays null until a create or load commits, and is set only once; the state checks in
     * newCompetition, loadCompetition and connect rely on it.
     */
    private Integer compPk;
    private UserRulesets userRulesets;

    public CompetitionManager() {
        this(Raltavio.getInstance());
    }

    public CompetitionManager(Raltavio raltavio)
    {
        this.raltavio = raltavio;
        try {
            // DBException is checked, so it is wrapped to let construction fail unchecked.
            db = raltavio.getDatabaseManager().newDatabase();
        }
        catch (DBException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Database getDB() {
        return db;
    }

    public CompetitionCtrl newCompetition() {
        // A manager holds one competition, so any create or load after a successful one fails
        // here.
        if (compPk != null) throw new IllegalStateException("competition created already");
        CompetitionCtrl cc = null;
        Session s = null;

        try {
            try {
                s = db.newSession();
                EntityManager em = raltavio.getDatabaseManager().getEntityManager(s);
                Competition comp = new Competition(true);
                em.persist(comp);
                em.getEntityTransaction().commit();
                // The key is read only after the commit succeeds, so a failed commit leaves compPk
                // null and allows another attempt.
                compPk = comp.getPk();
                ccs.put(cc = new CompetitionCtrl(raltavio, db, em, comp), s);
            }
            finally {
                // cc is assigned only as the last step, so any failure before it closes the
                // session; on success the map takes over the open session.
                if (cc == null && s != null) s.close();
            }
        }
        catch (DBException ex) {
            throw new RuntimeException(ex);
        }

        return cc;
    }

    public CompetitionCtrl loadCompetition(File file)
        throws IOException, InvalidFileException
    {
        FileInputStream in = new FileInputStream(file);
        try {
            return loadCompetition(in);
        }
        finally {
            // The stream is closed even when loading throws.
            in.close();
        }
    }

    public CompetitionCtrl loadCompetition(InputStream in)
        throws IOException, InvalidFileException
    {
        if (compPk != null) throw new IllegalStateException("competition created already");
        CompetitionCtrl cc = null;
        Session s = null;
        try {
            try {
                s = db.newSession();
                EntityManager em = raltavio.getDatabaseManager().getEntityManager(s);
                RaltavioFileLoader loader = new RaltavioFileLoader(em);
                Competition comp = loader.load(in);
                // Kept on the manager so that controllers opened later by connect receive the same
                // rulesets.
                userRulesets = loader.getUserRulesets();
                em.getEntityTransaction().commit();
                compPk = comp.getPk();
                ccs.put(cc = new CompetitionCtrl(raltavio, db, em, comp), s);
            }
            finally {
                if (cc == null && s != null) s.close();
            }
        }
        catch (DBException ex) {
            throw new RuntimeException(ex);
        }
        cc.setUserRulesets(userRulesets);
        return cc;
    }

    public CompetitionCtrl connect() {
        if (compPk == null) throw new IllegalStateException("no competition");

        CompetitionCtrl cc = null;
        Session s = null;
        try {
            try {
                s = db.newSession();
                EntityManager em = raltavio.getDatabaseManager().getEntityManager(s);
                // Each connection loads its own copy of the competition through its own entity
                // manager, using the stored key.
                Competition comp = em.find(Competition.class, compPk);
                ccs.put(cc = new CompetitionCtrl(raltavio, db, em, comp), s);
            }
            finally {
                if (cc == null && s != null) s.close();
            }
        }
        catch (DBException ex) {
            throw new RuntimeException(ex);
        }
        cc.setUserRulesets(userRulesets);
        return cc;
    }

    public void close(CompetitionCtrl cc) {
        // The entry is removed first, so the controller is dropped from the map even if closing
        // fails.
        Session s = ccs.remove(cc);
        try {
            cc.getEntityManager().close();
        }
        catch (Throwable e) {
            // If the entity manager fails to close, the session is still closed before the
            // original error is rethrown; a session failure at this point is thrown instead.
            try {
                s.close();
            }
            catch (DBException ex) {
                throw new RuntimeException(ex);
            }
            throw e;
        }
        try {
            s.close();
        }
        catch (DBException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void close() {
        // Closes only the database; controllers and their sessions stay in the map.
        db.close();
    }

    public void closeAll() {
        // Each failure is printed and the loop moves on, so one bad entry does not stop the others
        // from closing.
        db.close();
        for (Map.Entry<CompetitionCtrl, Session> cce : ccs.entrySet()) {
            try {
                cce.getKey().getEntityManager().close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                cce.getValue().close();
            }
            catch (DBException ex) {
                ex.printStackTrace();
            }
        }
    }

    public UserRulesets getUserRulesets() {
        return userRulesets;
    }

    public void setUserRulesets(UserRulesets userRulesets) {
        this.userRulesets = userRulesets;
        // Open controllers get the new rulesets here; controllers opened later get them in
        // connect.
        for (CompetitionCtrl cc : ccs.keySet()) {
            cc.setUserRulesets(this.userRulesets);
        }
    }
}
