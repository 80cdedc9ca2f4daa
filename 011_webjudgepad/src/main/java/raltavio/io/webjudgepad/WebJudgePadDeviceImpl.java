/*
 * Serves judging pads over HTTP: connect starts a listener thread on the configured port, and
 * PadStateHandler holds one State snapshot (event, diver, dive, award request, accepted awards)
 * that it turns into UTF-8 JSON bytes for the pads to poll. The host drives the device through
 * execute, and each operation rebuilds parts of that state from the host's current event, diver
 * and dive, then calls stateUpdated to reserialise it under a new id. Pads send awards back
 * through awardReceived, which forwards them to host.updateAwards. A PadStatus per judge records
 * waiting state and last poll time, and a timer task uses these to mark pads offline in the
 * optional status window. connect must run before execute, because padStateHandler is created
 * there.
 */
package raltavio.io.webjudgepad;

import raltavio.raltavio.AssignedJudge;
import raltavio.raltavio.Award;
import raltavio.raltavio.DiveCtrl;
import raltavio.raltavio.DiverCtrl;
import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.EventType;
import raltavio.raltavio.JudgeCtrl;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.Participant;
import raltavio.raltavio.data.SyncroDive;
import raltavio.io.AwardRequest;
import raltavio.io.AwardResponse;
import raltavio.io.AwardState;
import raltavio.io.Device;
import raltavio.io.DeviceHost;
import raltavio.io.DeviceOperation;
import raltavio.io.InvalidConfigurationException;

import fi.huusko.net.http.server.SimpleConnectionListener;

import java.awt.Window;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class WebJudgePadDeviceImpl implements Device {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Static, so ids keep rising across every instance and every new PadStateHandler; a reconnect
	 * never reissues an id already used in this process.
	 */
	private static final AtomicLong stateId = new AtomicLong();

	private final String name;
	private final DeviceHost host;
	/**
	 * Parsed once in the constructor; getNetAddress also appends it to each address it reports.
	 */
	private final int listenPort;
	/**
	 * Empty when password use is not enabled in the configuration.
	 */
	private final String password;
	/**
	 * Non-null only while connected; connect refuses to run twice while it is set.
	 */
	private ServerSocket serverSocket;
	private Thread serverThread;
	private PadStateHandler padStateHandler;
	/**
	 * statusWindow and statusTimer are created together by OPEN_CONTROL and dropped together in
	 * disconnect.
	 */
	private StatusWindow statusWindow;
	private Timer statusTimer;

	static String getString(String key) {
		return WebJudgePadDriverImpl.getString(key);
	}

	/**
	 * A missing or non-numeric "port" makes Integer.parseInt throw NumberFormatException, which is
	 * rethrown as InvalidConfigurationException; for example "8080" gives 8080, while an absent
	 * property passes null and fails.
	 */
	WebJudgePadDeviceImpl(DeviceHost host, Properties config) throws InvalidConfigurationException {
		this.name = config.getProperty("raltavio.name", getString("name"));
		this.host = host;

		try {
			this.listenPort = Integer.parseInt(config.getProperty("port"));
		} catch(NumberFormatException ex) {
			throw new InvalidConfigurationException(getString("error.invalid_port"));
		}
		
		// Only the exact string "true" enables the password, so "TRUE" or "yes" leave it empty.
		if("true".equals(config.getProperty("usePassword")))
			this.password = config.getProperty("password", "");
		else
			this.password = "";
	}

	@Override
	public void connect() throws IOException {
		if(serverSocket != null)
			throw new IllegalStateException();

		padStateHandler = new PadStateHandler();
		// The cookie is read from the host, and whatever cookie the new server ends up with is
		// written back, so the next connect hands it to its WebServerImpl.
		String cookie = (String) host.getAttribute("raltavio.io.webjudgepad.cookie");
		WebServerImpl webServer = new WebServerImpl(padStateHandler, password, cookie);
		host.setAttribute("raltavio.io.webjudgepad.cookie", webServer.getCookie());

		// Backlog of 20 pending connections.
		serverSocket = new ServerSocket(listenPort, 20);
		try {
			Thread t = new Thread(new SimpleConnectionListener(serverSocket, webServer));
			t.start();
			serverThread = t;
		} finally {
			if(serverThread == null)
			try { serverSocket.close(); } finally { serverSocket = null; }
		}
	}

	@Override
	public void disconnect() throws IOException {
		// Kept in a local because the field is cleared below before join.
		Thread serverThread = this.serverThread;
		if(statusWindow != null) {
			// Uses the same monitor that UpdateStatusTask holds when it decides to reschedule, so
			// once the window is nulled and the timer cancelled, no further task is queued.
			synchronized(this) {
				statusWindow.close();
				statusWindow = null;
				statusTimer.cancel();
			}
		}

		try {
			serverSocket.close();
		} finally {
			serverSocket = null;
			this.serverThread = null;
		}

		// Waits for the listener thread to finish; an interrupt is ignored and the wait ends.
		try {
			serverThread.join();
		} catch(InterruptedException ex) {
		}
	}
	
	/**
	 * Connected means the socket is set and the listener thread is still running.
	 */
	public boolean isConnected() {
		if(serverSocket != null) {
			if(serverThread.isAlive())
				return true;
		}
		
		return false;
	}

	private String getNetAddress() {
		try {
			String siteAddress = "";
			String otherAddress = "";

			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while(nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				if(nic.isLoopback() || !nic.isUp())
					continue;

				Enumeration<InetAddress> addresses = nic.getInetAddresses();
				while(addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if(address.isSiteLocalAddress()) {
						if(!siteAddress.isEmpty())
							siteAddress += " | ";
						siteAddress += address.getHostAddress() + ":" + listenPort;
					} else if(!(address.isLoopbackAddress() || address.isMulticastAddress())) {
						if(!otherAddress.isEmpty())
							otherAddress += " | ";
						otherAddress += address.getHostAddress() + ":" + listenPort;
					}
				}
			}

			return siteAddress.isEmpty() ? otherAddress : siteAddress;
		} catch(IOException ex) {
			return "???:" + listenPort;
		}
	}

	public void execute(DeviceOperation op, Object params) {
		switch(op) {
		case UPDATE:
			doUpdate(params);
			break;

		case GET_AWARDS:
			// Refreshes the snapshot first if the host has moved to another dive, so the request
			// is built against the current dive.
			if(hasDiveChanged())
				updateDiverState();

			padStateHandler.setAwardRequest((AwardRequest) params, host.getJudgeCount());
			break;

		case ABORT_AWARDS:
			padStateHandler.clearAwardRequest((AwardRequest) params);
			break;

		case OPEN_CONTROL:
			// The window is sized for the largest judge count of any event type. The first status
			// check runs after 1 ms and then reschedules itself every 2 s.
			if(statusWindow == null) {
				statusWindow = new StatusWindow(name, (Window) params, EventType.getMaxJudgesAll(),
						"http://" + getNetAddress() + "/");
				statusTimer = new Timer("WebJudgePad client status timer");
				statusTimer.schedule(new UpdateStatusTask(), 1);
			}

			statusWindow.show();
			// Judge names are only available once an event state exists.
			if(padStateHandler.state.event != null) {
				updateStatusWindowJudges();
			}

			break;

		case CLEAR:
			clear();
			break;

		case PRESENT_EVENT:
			presentEvent();
			break;

		case PRESENT_DIVE:
			presentDive();
			break;

		case DISPLAY_AWARDS:
			displayAwards();
			break;

		default:
		}
	}

	/**
	 * Drops every part of the snapshot, so pads receive an empty state.
	 */
	private void clear() {
		padStateHandler.state.event = null;
		padStateHandler.state.diver = null;
		padStateHandler.state.dive = null;
		padStateHandler.state.awards = null;
		padStateHandler.state.request = null;
		padStateHandler.stateUpdated();
	}

	/**
	 * Rebuilds event, diver and dive, then blanks all but the event, so pads show only the event.
	 */
	private void presentEvent() {
		if(host.getCurrentEvent() == null)
			clear();
		else {
			updateDiverState();
			padStateHandler.state.diver = null;
			padStateHandler.state.dive = null;
			padStateHandler.state.awards = null;
			padStateHandler.state.request = null;
			padStateHandler.stateUpdated();
		}
	}

	/**
	 * Keeps event, diver and dive but drops any award request and awards from an earlier dive.
	 */
	private void presentDive() {
		if(host.getCurrentEvent() == null)
			clear();
		else {
			updateDiverState();
			padStateHandler.state.awards = null;
			padStateHandler.state.request = null;
			if(statusWindow != null) {
				statusWindow.clearAwards();
			}
			padStateHandler.stateUpdated();
		}
	}

	/**
	 * Starts from empty awards, which updateAcceptedAwardState fills only if the dive is done.
	 */
	private void displayAwards() {
		if(host.getCurrentEvent() == null)
			clear();
		else {
			updateDiverState();
			padStateHandler.state.request = null;
			padStateHandler.state.awards = new State.Awards(host.getJudgeCount());
			updateAcceptedAwardState();
			padStateHandler.stateUpdated();
		}
	}

	/**
	 * The three change checks compare primary keys with the host's current object: null against
	 * null is unchanged, null against non-null either way is changed.
	 */
	private boolean hasEventChanged() {
		if(padStateHandler.state.event == null)
			return host.getCurrentEvent() != null;
		else if(host.getCurrentEvent() == null)
			return true;
		else
			return !padStateHandler.state.event.eventPK.equals(host.getCurrentEvent().getPk());
	}

	private boolean hasDiverChanged() {
		if(padStateHandler.state.diver == null)
			return host.getCurrentDiver() != null;
		else if(host.getCurrentDiver() == null)
			return true;
		else
			return !padStateHandler.state.diver.diverPK.equals(host.getCurrentDiver().getPk());
	}

	private boolean hasDiveChanged() {
		if(padStateHandler.state.dive == null)
			return host.getCurrentDive() != null;
		else if(host.getCurrentDive() == null)
			return true;
		else
			return !padStateHandler.state.dive.divePK.equals(host.getCurrentDive().getPk());
	}

	/**
	 * Requires the host to have a current event, diver and dive, since all three are dereferenced.
	 * The event part is rebuilt only when the event changed, so judge names already loaded for it
	 * are kept.
	 */
	private void updateDiverState() {
		State s = padStateHandler.state;
		if(hasEventChanged())
			updateEventState();

		Event event = host.getCurrentEvent();
		Diver diver = host.getCurrentDiver();
		Dive dive = host.getCurrentDive();
		DiverCtrl dc = host.getCompetitionCtrl().getDiverCtrl();
		DiveCtrl dic = host.getCompetitionCtrl().getDiveCtrl();

		s.diver = new State.Diver();
		s.diver.position = diver.getPosition();
		s.diver.rank = diver.getRank();
		// The previous-round rank comes from the round before this dive: dive number 3 asks for
		// round 2, and dive number 0 gives 0.
		if(dive.getNumber() > 0)
			s.diver.previousRoundRank = dc.getRankOnRound(diver, event, dive.getNumber() - 1);
		else
			s.diver.previousRoundRank = 0;
		s.diver.total = ResultNum.toString(diver.getResult());

		// Two slots each; the second is filled only when the participant array holds a second
		// non-null entry.
		s.diver.name = new String[2];
		s.diver.team = new String[2];
		Participant[] p = dc.getParticipants(diver, dive, event);
		if(p[0] != null) {
			s.diver.name[0] = p[0].getName(host.getNameFormat());
			s.diver.team[0] = host.getCompetitionCtrl().getParticipantCtrl().getTeamName(p[0], 10, true);
		}

		if(p.length > 1 && p[1] != null) {
			s.diver.name[1] = p[1].getName(host.getNameFormat());
			s.diver.team[1] = host.getCompetitionCtrl().getParticipantCtrl().getTeamName(p[1], 10, true);
		}

		s.dive = new State.Dive();
		s.dive.divePK = dive.getPk();
		s.dive.done = dive.isDone();
		s.dive.number = dive.getNumber();

		s.dive.dive = new String[2];
		s.dive.height = new String[2];
		s.dive.dive[0] = dic.getDiveString(event, dive);
		s.dive.height[0] = dive.getHeightString();
		// Syncro events add the partner's dive text and height in the second slot; otherwise it
		// stays null.
		if(event.isSyncro()) {
			s.dive.dive[1] = dic.getSyncroDiveString(event, dive);
			s.dive.height[1] = dic.getSyncroDive(dive).getHeightString();
		}
		s.dive.dd = dive.getDDString();

		// updateEventState resets judgeNames to null, so names are loaded once per new event
		// state.
		if(s.event.judgeNames == null)
			updateJudges();
	}

	/**
	 * Fills names by assignment position for the round in s.dive.number, so s.dive must already be
	 * set. Positions at or above judgeCount are skipped, and unassigned positions stay null.
	 */
	private void updateJudges() {
		Event event = host.getCurrentEvent();
		State s = padStateHandler.state;
		if(s.event == null || !s.event.eventPK.equals(event.getPk())) {
			// Only set judges when there is an event state and it still matches the current event
			return;
		}
		
		EventCtrl ec = host.getCompetitionCtrl().getEventCtrl();

		s.event.judgeNames = new String[s.event.judgeCount];
		List<AssignedJudge> judges = ec.getJudgesForRound(event, s.dive.number);
		for(AssignedJudge judge : judges) {
			if(judge.assignment.pos < s.event.judgeNames.length)
				s.event.judgeNames[judge.assignment.pos] = judge.judge.getLastName();
		}

		if(statusWindow != null)
			updateStatusWindowJudges();
	}

	/**
	 * Builds its own array with names and teams for the window, sized by the event's judge count
	 * and using the current dive's number as the round; with no event the window's names are
	 * cleared.
	 */
	private void updateStatusWindowJudges() {
		Event event = host.getCurrentEvent();
		if(event == null) {
			statusWindow.setJudgeNames(null);
		} else {
			EventCtrl ec = host.getCompetitionCtrl().getEventCtrl();
			JudgeCtrl jc = host.getCompetitionCtrl().getJudgeCtrl();
			int round = host.getCurrentDive().getNumber();
	
			String[] judgeNames = new String[ec.getJudgeCountA(event)];
			List<AssignedJudge> judges = ec.getJudgesForRound(event, round);
			for(AssignedJudge judge : judges) {
				if(judge.assignment.pos < judgeNames.length)
					judgeNames[judge.assignment.pos] = jc.getNameWithTeam(judge.judge);
			}

			statusWindow.setJudgeNames(judgeNames);
		}
	}

	/**
	 * Requires a current event. It copies names and counts from the EventCtrl and maps the event
	 * type to the pad type constants.
	 */
	private void updateEventState() {
		State s = padStateHandler.state;
		Event event = host.getCurrentEvent();
		EventCtrl ec = host.getCompetitionCtrl().getEventCtrl();

		s.event = new State.Event();
		s.event.eventPK = event.getPk();
		s.event.eventName = event.getName(ec);
		s.event.seriesName = ec.getSeriesName(event);
		s.event.phaseName = ec.getPhaseName(event);
		s.event.rounds = ec.getRounds(event);
		s.event.diverCount = ec.getDiverCount(event);
		s.event.judgeCount = ec.getJudgeCountA(event);

		switch(event.getEventType()) {
		case NORMAL:
			s.event.type = State.Event.TYPE_NORMAL;
			break;

		case SYNCRO:
			s.event.type = State.Event.TYPE_SYNCRO;
			break;

		case TEAM:
			s.event.type = State.Event.TYPE_TEAM;
			break;
		}

		s.event.judgeRoles = new String[s.event.judgeCount];
		// In syncro events each judge's role follows its judge type; in every other event all
		// judges get role A.
		if(event.isSyncro()) {
			for(int i = 0; i < s.event.judgeCount; ++i) {
				switch(event.getJudgeType(i)) {
				case SYNCRO:
					s.event.judgeRoles[i] = State.Event.JUDGE_ROLE_SYNCRO;
					break;

				case TECH_A:
					s.event.judgeRoles[i] = State.Event.JUDGE_ROLE_A;
					break;

				case TECH_B:
					s.event.judgeRoles[i] = State.Event.JUDGE_ROLE_B;
					break;
				}
			}
		} else {
			for(int i = 0; i < s.event.judgeCount; ++i) {
				s.event.judgeRoles[i] = State.Event.JUDGE_ROLE_A;
			}
		}

		// Cleared so that updateDiverState loads names for this event.
		s.event.judgeNames = null;
	}

	/**
	 * A value of 20 yields null; any other is formatted with Award.toString.
	 */
	private String maxAwardToString(int award) {
		if(award != 20) {
			return Award.toString(award);
		}

		return null;
	}

	/**
	 * A penalty of 0 yields null; any other value is formatted.
	 */
	private String penaltyToString(int award) {
		if(award != 0) {
			return Award.toString(award);
		}

		return null;
	}

	private void updateAcceptedAwardState() {
		State state = padStateHandler.state;
		Dive dive = host.getCurrentDive();

		// Nothing is filled until the dive is done, so displayAwards on an unjudged dive sends
		// empty awards.
		if(!dive.isDone())
			return;

		state.awards.accepted = true;
		int[] awards = dive.getAwards();
		// Bounded by the awards array created for the host's judge count, not by the length of the
		// dive's array.
		for(int i = 0; i < state.awards.awards.length; ++i)
			state.awards.awards[i] = Award.toString(awards[i]);
		state.awards.sum = ResultNum.toString(ResultNum.sumToResult(dive.getSum()));
		state.awards.result = ResultNum.toString(dive.getResult());
		state.awards.maxA = maxAwardToString(dive.getAwMaxAward());
		state.awards.penaltyA = penaltyToString(dive.getAwPenalty());

		// Syncro events also carry the B and S max and penalty values, read from the current
		// syncro dive.
		if(host.getCurrentEvent().isSyncro()) {
			SyncroDive sdive = host.getCurrentSyncroDive();
			state.awards.maxB = maxAwardToString(sdive.getAwMaxAward2());
			state.awards.penaltyB = penaltyToString(sdive.getAwPenalty2());

			state.awards.maxS = maxAwardToString(sdive.getAwMaxAwardS());
			state.awards.penaltyS = penaltyToString(sdive.getAwPenaltyS());
		}

		// Rank and total are read again here because updateDiverState captured them before the
		// awards were accepted.
		state.diver.rank = host.getCurrentDiver().getRank();
		state.diver.total = ResultNum.toString(host.getCurrentDiver().getResult());
	}

	private void doUpdate(Object param) {
		// The param is matched against DeviceHost.State constants by identity.
		if(param == DeviceHost.State.AWARDS_CHANGED) {
			// A request with no judge still waiting is dropped once the awards change.
			if(padStateHandler.awardRequest != null && padStateHandler.awardWaitCount == 0)
				padStateHandler.awardRequest = null;

			AwardState awards = host.getCurrentAwards(new AwardState());

			// On the same dive, copies the host's awards into the snapshot for judges not still
			// waiting. Award index i belongs to pad number i + 1.
			if(!hasDiveChanged() && padStateHandler.state.awards != null) {
				// User may have already received award -> display it, but skip judges still waiting award
				for(int i = 0; i < awards.awards.length; ++i) {
					if(!padStateHandler.getPadStatus(i + 1).isWaitingAward()) {
						String award = Award.toString(awards.awards[i]);
						padStateHandler.state.awards.awards[i] = award;
						if(statusWindow != null)
							statusWindow.setAward(i, award);
					}
				}
			}

			// Max and penalty are picked by judge type as in setAwardRequest. A max of 255 or 20,
			// or a penalty of 255 or 0, leaves the existing entry as it is; for example, a
			// non-syncro max1 of 20 writes nothing.
			if(!hasDiveChanged() && padStateHandler.state.request != null) {
				int max;
				int penalty;
				boolean syncro = host.getCurrentEvent().isSyncro();

				for(int i = 0; i < awards.awards.length; ++i) {
					if(syncro) {
						switch(host.getCurrentEvent().getJudgeType(i)) {
						case SYNCRO:
							max = awards.maxS;
							penalty = awards.penaltyS;
							break;

						case TECH_A:
							max = awards.max1;
							penalty = awards.penalty1;
							break;

						case TECH_B:
							max = awards.max2;
							penalty = awards.penalty2;
							break;
						
						default:
							throw new IllegalStateException("judge type");
						}
					} else {
						max = awards.max1;
						penalty = awards.penalty1;
					}

					if(max != 255 && max != 20)
						padStateHandler.state.request.max[i] = Award.toString(max);
					if(penalty != 255 && penalty != 0)
						padStateHandler.state.request.penalty[i] = Award.toString(penalty);
				}
			}
		} else if(param == DeviceHost.State.ACCEPTED_AWARDS) {
			// Accepted awards replace any open request; an awards object is created if
			// displayAwards has not made one.
			if(!hasDiveChanged()) {
				State state = padStateHandler.state;
				state.request = null;

				if(state.awards == null)
					state.awards = new State.Awards(host.getJudgeCount());
	
				updateAcceptedAwardState();
			}
		} else if(param == DeviceHost.State.DIVER_CHANGED) {
			// A new diver invalidates both the request and the awards before the snapshot is
			// rebuilt.
			padStateHandler.state.request = null;
			padStateHandler.state.awards = null;
			updateDiverState();
			if(statusWindow != null) {
				statusWindow.clearAwards();
			}
		} else if(param == DeviceHost.State.JUDGES_CHANGED) {
			updateJudges();
		}

		// Runs for every param, including unrecognised ones, so the id always advances.
		padStateHandler.stateUpdated();
	}

	private void logError(String msg) {
		host.logError(this, msg);
	}

	/**
	 * Reports the failure to the host with a formatted message, then closes the socket if it is
	 * still open; the field is nulled even when closing fails.
	 */
	private void fail(Throwable cause) {
		host.deviceClosed(this, String.format(getString("msg.failure"), cause.getLocalizedMessage()));
		try {
			if(!serverSocket.isClosed())
				serverSocket.close();
		} catch(IOException ex) {
			host.logError(this, ex.toString());
		} finally {
			serverSocket = null;
		}
	}

	private final class ExceptionHandlerImpl implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			fail(e);
		}
	}

	/**
	 * Shared between the host's thread, which calls execute, and the web server, which calls
	 * awardReceived, getState and ioError. Pads number judges from 1, the host from 0, so index i
	 * maps to pad i + 1 throughout.
	 */
	public class PadStateHandler {
		private volatile AwardRequest awardRequest;
		private int awardWaitCount;
		private final State state = new State();
		private final ConcurrentMap<Integer, PadStatus> padStatus = new ConcurrentHashMap<Integer, PadStatus>();
		/**
		 * Volatile, so a reader always gets a complete serialised snapshot, never a partly written
		 * one.
		 */
		private volatile byte[] stateBytes;

		/**
		 * Serialises the empty state at once, so getState has bytes to return before any update.
		 */
		PadStateHandler() {
			stateUpdated();
		}

		/**
		 * In JUDGE mode one judge is marked waiting and the wait count is 1; judge 2 maps to pad
		 * 3. In ALL mode the first jcount pads are marked with one shared timestamp. The request
		 * is tagged with the current state id, which stateUpdated replaces at the end.
		 */
		private void setAwardRequest(AwardRequest req, int jcount) {
			State.Request padRequest = new State.Request(state.id, jcount);
			if(req.mode == AwardRequest.Mode.JUDGE) {
				padRequest.judges[req.judge] = true;
				getPadStatus(req.judge + 1).waitingAwardSince = System.currentTimeMillis();
				padStateHandler.getPadStatus(req.judge + 1);
				awardWaitCount = 1;

				if(statusWindow != null)
					statusWindow.setAward(req.judge, null);
			} else if(req.mode == AwardRequest.Mode.ALL) {
				awardWaitCount = jcount;
				long time = System.currentTimeMillis();
				for(int i = 0; i < jcount; ++i) {
					padRequest.judges[i] = true;
					getPadStatus(i + 1).waitingAwardSince = time;
				}

				if(statusWindow != null)
					statusWindow.clearAwards();
			}
			// Published only after the waiting flags are set, so awardReceived never sees the
			// request before a pad is marked as waiting.
			awardRequest = req;

			int max;
			int penalty;
			boolean syncro = host.getCurrentEvent().isSyncro();
			AwardState awards = host.getCurrentAwards(new AwardState());
			for(int i = 0; i < jcount; ++i) {
				if(syncro) {
					switch(host.getCurrentEvent().getJudgeType(i)) {
					case SYNCRO:
						max = awards.maxS;
						penalty = awards.penaltyS;
						break;

					case TECH_A:
						max = awards.max1;
						penalty = awards.penalty1;
						break;

					case TECH_B:
						max = awards.max2;
						penalty = awards.penalty2;
						break;
					
					default:
						throw new IllegalStateException("judge type");
					}
				} else {
					max = awards.max1;
					penalty = awards.penalty1;
				}

				if(max != 255 && max != 20)
					padRequest.max[i] = Award.toString(max);
				if(penalty != 255 && penalty != 0)
					padRequest.penalty[i] = Award.toString(penalty);
			}
			state.request = padRequest;
			state.awards = new State.Awards(jcount);

			// When only one judge is asked again, awards already given by the others stay visible.
			if(req.mode == AwardRequest.Mode.JUDGE) {
				// In case the user has already received award(s), display them
				for(int i = 0; i < awards.awards.length; ++i) {
					if(!getPadStatus(i + 1).isWaitingAward()) {
						String award = Award.toString(awards.awards[i]);
						state.awards.awards[i] = award;
					}
				}
			}

			stateUpdated();
		}

		/**
		 * Waiting flags are reset only when req is the active request, but the snapshot's request
		 * and awards are always cleared.
		 */
		private void clearAwardRequest(AwardRequest req) {
			if(req == awardRequest) {
				awardRequest = null;
				if(req.mode == AwardRequest.Mode.JUDGE) {
					getPadStatus(req.judge + 1).waitingAwardSince = -1;
				} else if(req.mode == AwardRequest.Mode.ALL) {
					for(PadStatus ps : padStatus.values())
						ps.waitingAwardSince = -1;
				}
			}

			state.request = null;
			state.awards = null;
			stateUpdated();
		}

		/**
		 * Assigns a new id before serialising, so every byte array pads receive has an id distinct
		 * from all earlier ones.
		 */
		private void stateUpdated() {
			state.id = stateId.incrementAndGet();

			StringBuilder buf = new StringBuilder(2048);
			state.toJSON(buf);
			stateBytes = buf.toString().getBytes(UTF8);
		}

		/**
		 * putIfAbsent makes concurrent first lookups for a judge end up sharing one PadStatus.
		 */
		private PadStatus getPadStatus(int judge) {
			Integer key = judge;
			PadStatus ps = padStatus.get(key);
			if(ps == null) {
				PadStatus newPS = new PadStatus();
				ps = padStatus.putIfAbsent(key, newPS);
				if(ps == null)
					ps = newPS;
			}

			return ps;
		}

		/**
		 * An award counts only while a request is active and this pad is waiting. Each one
		 * decrements the wait count, and the host is told the request is complete when it reaches
		 * 0; in ALL mode with 5 judges the fifth award sends true. Any other award is logged as
		 * unrequested.
		 */
		public void awardReceived(int judge, int award) {
			AwardRequest awardReq = this.awardRequest;
			PadStatus ps = getPadStatus(judge);

			if(awardReq != null && ps.isWaitingAward()) {
				ps.waitingAwardSince = -1;
				--awardWaitCount;
				host.updateAwards(WebJudgePadDeviceImpl.this, awardReq, awardWaitCount == 0,
						new AwardResponse[] { new AwardResponse(AwardResponse.Type.JUDGE, judge - 1, award) });
			} else {
				logError(String.format(getString("msg.unreq_award"), judge, Award.toString(award)));
			}
		}

		/**
		 * A negative judge number returns the state without touching any pad status. Otherwise the
		 * poll time is recorded, and a pad shown offline is switched back online.
		 */
		public byte[] getState(int judge) {
			if(judge >= 0) {
				PadStatus status = getPadStatus(judge);
				status.lastStateRequest = System.currentTimeMillis();
				if(statusWindow != null && !status.currentStatus)
					statusWindow.setStatus(judge - 1, status.currentStatus = true);
			}

			return stateBytes;
		}

		public void ioError(String msg) {
			WebJudgePadDeviceImpl.this.logError(msg);
		}
	}

	private final static class PadStatus {
		long lastStateRequest;
		/**
		 * -1 means not waiting; otherwise it is the time the request was made.
		 */
		long waitingAwardSince = -1;
		boolean currentStatus = true;

		boolean isWaitingAward() {
			return waitingAwardSince != -1;
		}
	}

	/**
	 * A pad whose last poll is 2000 ms or more old is marked offline once. A pad that never polled
	 * has lastStateRequest 0, so it goes offline on the first run. The task queues its successor
	 * only while the window exists.
	 */
	private final class UpdateStatusTask extends TimerTask {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			for(int judge = 1; judge <= EventType.getMaxJudgesAll(); ++judge) {
				PadStatus status = padStateHandler.getPadStatus(judge);
				long delay = now - status.lastStateRequest;
				if(delay >= 2000 && status.currentStatus)
					statusWindow.setStatus(judge - 1, status.currentStatus = false);
			}

			synchronized(WebJudgePadDeviceImpl.this) {
				if(statusWindow != null)
					statusTimer.schedule(new UpdateStatusTask(), 2000);
			}
		}
	}
}
