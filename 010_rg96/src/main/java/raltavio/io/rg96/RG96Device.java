/*
 * Turns host operations into Screen contents by having DisplayBuilder write into a single
 * ScreenBuilder, then hands each finished screen to a background IOThread that frames it and
 * writes it to the channel. The thread keeps only the latest unsent screen, so one sent before the
 * previous is picked up replaces it. connect must run before execute, clear or write, since they
 * all use the thread. disconnect stops the thread, closes the channel and disposes of the control
 * window.
 */
package raltavio.io.rg96;

import raltavio.io.Device;
import raltavio.io.DeviceHost;
import raltavio.io.DeviceOperation;
import raltavio.io.IOChannel;
import raltavio.io.NextDiveRequest;

import java.awt.Window;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Properties;

/**
 * LED RG 96 device instance.
 */
public class RG96Device implements Device
{
    /**
     * Written before the screen lines and followed by a pause, while RG96_END follows the last
     * line.
     */
    private static final byte[] RG96_START =
    {
        0x0D, (byte)0x5F, 0x02
    };
    private static final byte[] RG96_END =
    {
        0x03
    };

    final DeviceHost host;
    final String name;

    private final IOChannel io;
    private final ScreenBuilder screenBuilder = new ScreenBuilder();
    private final DisplayBuilder displayBuilder = new DisplayBuilder(screenBuilder);
    private IOThread ioThread;
    private RG96CtrlWnd ctrlWnd;

    /**
     * Create device instance.
     */
    public RG96Device(DeviceHost host, Properties config, IOChannel io)
    {
        this.host = host;
        this.io = io;
        // Uses the raltavio.name property, or the localized driver name when it is not set.
        this.name = config.getProperty("raltavio.name", RG96Driver.getString("driver"));
    }

    /*
     * Device methods
     */
    @Override
    public void connect() throws IOException
    {
        // A second connect without a disconnect throws IllegalStateException.
        if (ioThread != null)
        {
            throw new IllegalStateException();
        }

        io.open(1000);

        try
        {
            // The local variable keeps the field null until start succeeds, so the finally block
            // closes the channel if creating or starting the thread throws.
            IOThread ioThread = new IOThread();

            ioThread.start();
            this.ioThread = ioThread;
        }
        finally
        {
            if (ioThread == null)
            {
                io.close();
            }
        }
    }

    @Override
    public void disconnect() throws IOException
    {
        // exit makes getScreen return null, which ends run; the field is cleared before the
        // channel is closed.
        if (ioThread.isAlive())
        {
            ioThread.exit();
        }

        ioThread = null;
        io.close();

        if (ctrlWnd != null)
        {
            ctrlWnd.dispose();
            ctrlWnd = null;
        }
    }

    @Override
    public boolean isConnected()
    {
        return !io.isClosed();
    }

    public void ctrlWndClosed()
    {
        ctrlWnd = null;
    }

    @Override
    public void execute(DeviceOperation op, Object params) throws IOException
    {
        if (op == DeviceOperation.OPEN_CONTROL)
        {
            // params must be the parent Window. With no return here, control passes through the
            // later checks to the final else, so nothing is sent.
            if (ctrlWnd == null)
            {
                ctrlWnd = new RG96CtrlWnd(this, (Window)params);
            }
            else
            {
                ctrlWnd.requestFocus();
            }
        }

        if (op == DeviceOperation.DISPLAY_START_LIST)
        {
            DisplayBuilder.PageState page = null;

            // Each page builds and sends a fresh screen. The loop continues only while divers
            // remain and the host agrees to show the next page.
            do
            {
                screenBuilder.beginScreen();
                page = displayBuilder.displayStartList(host.getCompetitionCtrl(),
                        host.getCurrentEvent(), page);
                ioThread.send(screenBuilder.getScreen());

                if ((page != null) && !host.showNextPageDialog())
                {
                    page = null;
                }
            } while (page != null);

            return;
        }

        if (op == DeviceOperation.DISPLAY_RESULTS)
        {
            DisplayBuilder.PageState page = null;

            do
            {
                screenBuilder.beginScreen();
                page = displayBuilder.displayResults(host.getCompetitionCtrl(),
                        host.getCurrentEvent(), page);
                ioThread.send(screenBuilder.getScreen());

                if ((page != null) && !host.showNextPageDialog())
                {
                    page = null;
                }
            } while (page != null);

            return;
        }

        // Every single-screen operation starts from an empty screen, so CLEAR sends a blank
        // display.
        screenBuilder.beginScreen();

        if (op == DeviceOperation.CLEAR)
        {
            // An empty screen clears the display
        }
        else
        if (op == DeviceOperation.PRESENT_COMPETITION)
        {
            displayBuilder.presentCompetition(host.getCompetitionCtrl());
        }
        else
        if (op == DeviceOperation.PRESENT_EVENT)
        {
            displayBuilder.presentEvent(host.getCompetitionCtrl(),
                    host.getCurrentEvent());
        }
        else
        if (op == DeviceOperation.PRESENT_DIVER)
        {
            displayBuilder.presentDiver(host.getCompetitionCtrl(),
                    host.getCurrentEvent(), host.getCurrentDiver());
        }
        else
        if (op == DeviceOperation.PRESENT_DIVE)
        {
            displayBuilder.presentDive(host.getCompetitionCtrl(),
                    host.getCurrentEvent(), host.getCurrentDiver(),
                    host.getCurrentDive());
        }
        else
        if (op == DeviceOperation.PRESENT_NEXT_DIVE)
        {
            NextDiveRequest nextDive = (NextDiveRequest)params;

            // Without a next dive, nothing is drawn and the empty screen is still sent, which
            // blanks the display.
            if (nextDive.dive != null)
            {
                displayBuilder.presentDive(host.getCompetitionCtrl(),
                        nextDive.event, nextDive.diver, nextDive.dive);
            }
        }
        else
        if (op == DeviceOperation.DISPLAY_AWARDS)
        {
            displayBuilder.displayAwards(host.getCompetitionCtrl(),
                    host.getCurrentEvent(), host.getCurrentDiver(),
                    host.getCurrentDive());
        }
        else
        {
            // Operations not handled here return without sending anything.
            return;
        }

        ioThread.send(screenBuilder.getScreen());
    }

    /*
     * Output methods
     */

    /**
     * Clear display.
     *
     * @throws IOException
     */
    public void clear() throws IOException
    {
        screenBuilder.beginScreen();
        ioThread.send(screenBuilder.getScreen());
    }

    /**
     * Display arbitrary text.
     *
     * @throws IOException
     */
    public void write(String text) throws IOException
    {
        screenBuilder.beginScreen();

        // Null text sends a blank screen.
        if (text != null)
        {
            displayBuilder.showText(text);
        }

        ioThread.send(screenBuilder.getScreen());
    }

    /**
     * Represents the IO thread.
     */
    private final class IOThread extends Thread
    {
        private volatile boolean exit;
        private volatile Screen screen;

        IOThread()
        {
            super("RG96 IO");
            setDaemon(true);
        }

        synchronized void exit()
        {
            exit = true;
            notify();
        }

        /**
         * Replaces any pending screen and wakes the thread, so screens sent faster than they are
         * written are dropped.
         */
        synchronized void send(Screen screen)
        {
            this.screen = screen;
            notify();
        }

        /**
         * Blocks until a screen arrives or exit is set, ignoring interrupts. After exit it returns
         * null even if a screen is pending. It also empties the slot so the same screen is not
         * written twice.
         */
        synchronized Screen getScreen()
        {
            Screen screen = null;

            while ((this.screen == null) && !exit)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                }
            }

            if (!exit)
            {
                screen = this.screen;
                this.screen = null;
            }

            return screen;
        }

        /**
         * Writes the start sequence, pauses 500 ms, writes each line's bytes and then the end
         * sequence. An interrupt during the pause becomes InterruptedIOException.
         */
        private void write(Screen screen) throws IOException
        {
            io.write(RG96_START, 0, RG96_START.length);

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
                throw new InterruptedIOException();
            }

            for (byte[] line : screen.lines)
            {
                io.write(line, 0, line.length);
            }

            io.write(RG96_END, 0, RG96_END.length);
        }

        @Override
        public void run()
        {
            // Runs until getScreen returns null. A failed write is logged and the loop waits for
            // the next screen.
            while (true)
            {
                Screen screen = getScreen();

                if (screen == null)
                {
                    return;
                }

                try
                {
                    write(screen);
                }
                catch (IOException ex)
                {
                    host.logError(RG96Device.this, ex.getLocalizedMessage());
                }
            }
        }
    }
}
