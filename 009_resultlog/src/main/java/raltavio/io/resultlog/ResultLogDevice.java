/*
 * Writes a UTF-8 text log line to the IO channel each time execute receives DISPLAY_AWARDS, built
 * from the host's current event, diver and dive. The event name is written on its own line first
 * whenever the current event's key differs from the last one logged, so prevEvent persists between
 * calls. connect and disconnect open and close the channel.
 */
package raltavio.io.resultlog;

import raltavio.raltavio.Award;
import raltavio.raltavio.ResultNum;
import raltavio.raltavio.data.Dive;
import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.io.Device;
import raltavio.io.DeviceHost;
import raltavio.io.DeviceOperation;
import raltavio.io.IOChannel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Presents the result to a stream
 */
public class ResultLogDevice implements Device {
	
	private static final Charset UTF8		= Charset.forName("UTF-8");
	
	private final DeviceHost 			host;
	private final IOChannel 			io;
	private boolean						logResult;
	
	private Event						prevEvent;
	
	/* reused buffer for building each log line */
	private StringBuilder				buf = new StringBuilder();

	public ResultLogDevice(DeviceHost host, IOChannel io, Properties props) {
		this.host				= host;
		this.io					= io;
		// A missing log_result counts as true; only the exact string "true" enables result output,
		// so "TRUE" or "yes" disables it.
		this.logResult			= "true".equals(props.getProperty("log_result", "true"));
	}

	public void connect() throws IOException {
		io.open(0);
	}

	public void disconnect() throws IOException {
		io.close();
	}

	public boolean isConnected() {
		return !io.isClosed();
	}
	
	private void writeln(String text) throws IOException {
		byte[] buf 			= (text + "\n").getBytes(UTF8);
		io.write(buf, 0, buf.length);
	}
	
	private void writeLog() throws IOException {
		Event event			= host.getCurrentEvent();
		
		// Events are compared by key, so a different Event object with the same key prints no new
		// header.
		if(prevEvent == null || !event.getPk().equals(prevEvent.getPk())) {
			writeln(host.getEventName(event));
			prevEvent		= event;
		}

		Diver diver			= host.getCurrentDiver();
		Dive dive			= host.getCurrentDive();
		
		buf.delete(0, buf.length());
		buf.append(diver.getPosition());
		buf.append('.');
		// Dive numbers are zero-based here, so dive 0 of the diver at position 3 starts the line
		// "3.1:".
		buf.append(dive.getNumber() + 1);
		buf.append(':');
		
		if(dive.isDone()) {
			int[] awards	= dive.getAwards();
			for(int i = 0; i < host.getJudgeCount(); i++) {
				buf.append(' ');
				// 255 marks a missing award
				if(awards[i] == 255)
					buf.append("-");
				else
					buf.append(Award.toString(awards[i], '.'));
			}
			if(logResult) {
				buf.append(": ");
				buf.append(ResultNum.toString(dive.getResult(), '.'));
			}
		}
		else buf.append("--");
		buf.append('\n');
		
		byte[] logbytes 	= buf.toString().getBytes(UTF8);
		io.write(logbytes, 0, logbytes.length);
	}

	public void execute(DeviceOperation op, Object params) throws IOException {
		if(op == DeviceOperation.DISPLAY_AWARDS) {
			writeLog();
		}
	}
}
