/*
 * Shows a print settings pane where the user picks a report, a publish action, an output format, a
 * language and a source (whole competition, one day, chosen events, one event group, or one diver
 * of one event), then builds and publishes that report. The constructor builds the widgets and
 * restores earlier choices from stored properties, then calls selectReport, which rebuilds the
 * option checkboxes, moves the source back to COMP if the report cannot handle it, and refills the
 * format list. Listener classes link the widgets: a report change reruns selectReport, an action
 * change refills the formats, a source change switches which lists are enabled and reloads them,
 * and an event selection reloads the divers. The panel registers for event, diver and participant
 * changes on the competition, and only closePane removes those registrations.
 */
package raltavio.gui;

import raltavio.raltavio.data.Diver;
import raltavio.raltavio.data.Event;
import raltavio.raltavio.data.EventGroup;
import raltavio.raltavio.data.cmp.DiverNameCmp;
import raltavio.raltavio.data.cmp.EventGroupNameCmp;
import raltavio.raltavio.data.cmp.EventNameCmp;
import raltavio.gui.prt.Printer;
import raltavio.gui.prt.ReportSourceImpl;
import raltavio.report.ReportBuilder;
import raltavio.report.ReportBuilderFactory;
import raltavio.report.ReportRequest;
import raltavio.report.print.ReportPrinter;
import raltavio.swing.Button;
import raltavio.swing.CheckBox;
import raltavio.swing.ComboBox;
import raltavio.swing.DateField;
import raltavio.swing.ListCellFormat;
import raltavio.swing.ListComponent;
import raltavio.swing.TableLayout;
import raltavio.swing.WidthManager;
import raltavio.ui.event.CompetitionDataEvent;
import raltavio.ui.event.DiversChangedEvent;
import raltavio.ui.event.EventsChangedEvent;
import raltavio.ui.event.PtcpnsChangedEvent;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class PrintPanel extends JPanel implements CloseablePane, CompChangeListener
{
    private final PanelHost host;
    /**
     * Competition controller that supplies events, groups, divers and the competition file, and
     * sends the change notifications handled by compChanged.
     */
    private final CompetitionGUICtrl comp;
    
	private final ComboBox reportChoice;
    private final ComboBox actionChoice;
    private final ComboBox formatChoice;
    private final ComboBox langChoice;
	private final ComboBox sourceChoice;
    private final ListComponent eventChoice;
    private final ListComponent diverChoice;
    private final DateField dateChoice;
	/**
	 * Holds one checkbox per option of the selected report; selectReport empties and refills it
	 * whenever the report changes.
	 */
	private final JPanel optionsPanel;
	/**
	 * Settings column: row 0 holds the combo boxes, row 1 the print button and row 2 the options
	 * panel; it is laid out again after the options change.
	 */
	private final TableLayout.Group settings;
	
	/** Report printing source */
	private static enum PrtSource
	{
		COMP("printpanel.prtfrom.comp"), DAY("printpanel.prtfrom.day"),
    	EVENTS("printpanel.prtfrom.events"), GROUP("printpanel.prtfrom.group"),
    	DIVER("printpanel.prtfrom.diver");
		
		private final String str;
		
		private PrtSource(String str)
		{
			this.str = str;
		}
		
		@Override
		public String toString()
		{
			return RaltavioGUI.getString(str);
		}
	}
	
	/**
	 * Maps each option id of the current report to its checkbox; PrintAction reads every entry
	 * into the report, and OptionListener uses it to clear options that exclude each other.
	 */
	private final Map<String,CheckBox> optionChoices = new HashMap<String, CheckBox>();
	
	/**
	 * Orders report factories by their display name; getSupportedReports uses it to sort the
	 * report combo.
	 */
	static private final class ReportInfoCmp implements Comparator<ReportBuilderFactory>
	{
        static final ReportInfoCmp INSTANCE = new ReportInfoCmp();
		
        @Override
        public int compare(ReportBuilderFactory a, ReportBuilderFactory b)
		{
			return a.getName().compareTo(b.getName());
		}
	}
	
	/**
	 * One entry of the format combo: a Printer paired with one of its ReportPrinters, shown
	 * through printer.formatName and sorted by that shown text.
	 */
	static private final class FormatChoice implements Comparable<FormatChoice>
	{
		final Printer printer;
		final ReportPrinter reportPrinter;
		
		FormatChoice(Printer printer, ReportPrinter reportPrinter)
		{
			this.printer = printer;
			this.reportPrinter = reportPrinter;
		}
		
		/**
		 * Key under which the chosen format is stored, built as the printer id, a colon, then the
		 * report printer id, so ids "a" and "b" give "a:b".
		 */
		public String getId()
		{
			return printer.getId() + ":" + reportPrinter.getId();
		}
		
		@Override
        public String toString()
		{
			return printer.formatName(reportPrinter);
		}
		
        @Override
        public int compareTo(FormatChoice o)
		{
			return toString().compareTo(o.toString());
		}
	}
	
    public PrintPanel(PanelHost host, CompetitionGUICtrl comp)
	{
        this.host = host;
        this.comp = comp;
        final TableLayout layout;
        
        // The outer one-cell layout holds only the titled print panel.
        final TableLayout outerLayout = new TableLayout(this,1,1);

		final JPanel prtPanel = new JPanel();
		prtPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		prtPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        prtPanel.setBorder(new TitledBorder(RaltavioGUI.getString("printpanel.title")));
        outerLayout.addComponent(prtPanel, 0, 0);

		// The print panel has two columns: settings in column 0 and the source choice in column 1.
		layout = new TableLayout(prtPanel,1,2);
        TableLayout.Group settingsTop;
		
		this.settings = layout.addGroup(layout.newGroup(3,1), 0, 0);
		// Four rows of label plus combo, with the labels in column 0 and the combos in column 1.
		settingsTop = this.settings.addGroup(layout.newGroup(4,2), 0, 0);
		
        final Printer.PublishAction[] printers = Printer.PublishAction.values();
		Printer.PublishAction printer;
        
        try
        {
        	// The stored "printer" property names a PublishAction, with "PRINT" as the default; an
        	// unknown name makes valueOf throw, and the catch falls back to PRINT.
        	printer = Printer.PublishAction.valueOf(RaltavioGUI.getProp("printer", "PRINT"));
        }
        catch (final IllegalArgumentException ex)
        {
        	printer = Printer.PublishAction.PRINT;
        }
        
        this.actionChoice = (ComboBox)settingsTop.addComponent(
        		new ComboBox("printpanel.prtto", printers, printer, new PrinterListener()), 0, 1);
		settingsTop.addComponent(new Label(this.actionChoice), 0, 0);
		
		final List<ReportBuilderFactory> reportChoices = getSupportedReports();
        ReportBuilderFactory selectedReport = null;
        
		final String selReportName = RaltavioGUI.getProp("report");
        
        // Restores the last report by matching its report type name against the stored "report"
        // property.
        for (final ReportBuilderFactory reportChoice2 : reportChoices)
        {
            if (reportChoice2.getReportType().getName().equals(selReportName))
            {
                selectedReport = reportChoice2;
                break;
            }
        }
        
        // With no match the first report in name order is used, so at least one report factory
        // must exist or get(0) throws.
        if (selectedReport == null)
            selectedReport = reportChoices.get(0);
        
        this.reportChoice = (ComboBox)settingsTop.addComponent(
        		new ComboBox("printpanel.report", reportChoices.toArray(), selectedReport, 
        				34, new ReportListener()), 1, 1);
        this.reportChoice.setListCellFormat(ReportBuilderFormatter.INSTANCE);
		settingsTop.addComponent(new Label(this.reportChoice), 1, 0);
        
        // The format combo starts empty; selectReport fills it at the end of the constructor.
        this.formatChoice = (ComboBox)settingsTop.addComponent(
        		new ComboBox("printpanel.format", new FormatChoice[0], null,
        				new FormatListener()), 2, 1);
		settingsTop.addComponent(new Label(this.formatChoice), 2, 0);
		
        final LocaleChoice[] languages = RaltavioGUI.getAvailableLocales();
        LocaleChoice currentLocale = RaltavioGUI.getCurrentLocale();
        
        // Falls back to the default locale choice when no current locale is set.
        if (currentLocale == null)
            currentLocale = RaltavioGUI.getDefaultLocaleChoice();
        
        this.langChoice = (ComboBox)settingsTop.addComponent(
        		new ComboBox("printpanel.lang", languages, currentLocale, null), 3, 1);
		settingsTop.addComponent(new Label(this.langChoice), 3, 0);
        
        WidthManager.layoutMaximumWidth(settingsTop, 1);

		// The options panel is filled per report by selectReport.
		this.optionsPanel = (JPanel)this.settings.addComponent(new JPanel(), 2, 0);
		this.settings.addComponent(new Button(new PrintAction()), 1, 0);
		
		// Source column rows: 0 holds the source and date combos, 1 the events label, 2 the events
		// list, 3 the divers label, 4 the divers list.
		final TableLayout.Group source = layout.addGroup(layout.newGroup(5,1), 0, 1);
		TableLayout.Group sourceTop;
		
        sourceTop = source.addGroup(layout.newGroup(2,2), 0, 0);
        
        this.sourceChoice = (ComboBox)sourceTop.addComponent(
        		new ComboBox("printpanel.prtfrom", PrtSource.values(), 
        				PrtSource.COMP, new SourceListener()), 0, 1);
		sourceTop.addComponent(new Label(this.sourceChoice), 0, 0);
		
		// The day defaults to the competition start date, or to today when the competition has
		// none.
		Date date = comp.getCompetition().getStartDate();
        if (date == null)
            date = new Date();
		this.dateChoice = (DateField)sourceTop.addComponent(
				new DateField("printpanel.date", date, null,
				RaltavioGUI.INSTANCE.getFormatLocale()), 1, 1);
		sourceTop.addComponent(new Label(this.dateChoice), 1, 0);
		// The date and both lists start disabled because the initial source is COMP;
		// SourceListener enables them per source.
		this.dateChoice.setEnabled(false);
        
        // The event list is loaded sorted by name now, so it is ready when EVENTS is picked.
        final List<Event> events = comp.getCompetitionCtrl().getEvents();
        Collections.sort(events, new EventNameCmp(comp.getEventCtrl()));
        this.eventChoice = new ListComponent(events, 34, null);
        
        this.eventChoice.setSelectAction(new EventListener());
        this.eventChoice.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane eventSP = (JScrollPane)
				source.addComponent(this.eventChoice.createScrollPane(13), 2, 0);
		// The scroll pane is capped at its preferred size so the layout does not stretch it.
		eventSP.setMaximumSize(eventSP.getPreferredSize());
		this.eventChoice.setName("printpanel.events");
		this.eventChoice.setListCellFormat(new EventOrGroupNameFormat(comp.getEventCtrl()));
		this.eventChoice.setMaximumSize(this.eventChoice.getPreferredSize());
        source.addComponent(new Label(this.eventChoice), 1, 0);
		this.eventChoice.setEnabled(false);
        
        // The diver list starts empty; it is only filled in DIVER mode once an event is selected.
        this.diverChoice = new ListComponent(new ArrayList<Diver>(), 34, null);
		JScrollPane diverSP = (JScrollPane)
					source.addComponent(this.diverChoice.createScrollPane(13), 4, 0);
		diverSP.setMaximumSize(diverSP.getPreferredSize());
		this.diverChoice.setName("printpanel.divers");
		this.diverChoice.setListCellFormat(new DiverNameFormat(comp.getDiverCtrl()));
        source.addComponent(new Label(this.diverChoice), 3, 0);
        this.diverChoice.setEnabled(false);
		
        // Runs only after every widget exists, because it reads the source combo and fills the
        // options panel and the format combo.
        selectReport();
		
        // These three registrations stay in place until closePane removes them.
        comp.addCompChangeListener(EventsChangedEvent.class, this);
        comp.addCompChangeListener(DiversChangedEvent.class, this);
        comp.addCompChangeListener(PtcpnsChangedEvent.class, this);
	}

	public String getTitle()
    {
		return RaltavioGUI.getString("printpanel.title");
	}

    @Override
	public boolean closePane()
    {
        this.comp.removeCompChangeListener(EventsChangedEvent.class, this);
        this.comp.removeCompChangeListener(DiversChangedEvent.class, this);
        this.comp.removeCompChangeListener(PtcpnsChangedEvent.class, this);
		return true;
	}

    /**
     * Reloads the upper list: in GROUP mode it lists event groups sorted by name, in all other
     * modes events sorted by name. In DIVER mode the diver list is also emptied, so divers of an
     * earlier event selection are not left on screen.
     */
    private void updateEventList()
    {
        if (this.sourceChoice.getSelectedItem() == PrtSource.GROUP)
        {
            final List<EventGroup> groups = this.comp.getCompetitionCtrl().getEventGroups();
            Collections.sort(groups, EventGroupNameCmp.INSTANCE);
            this.eventChoice.setList(groups);
        }
        else
        {
            final List<Event> events = this.comp.getCompetitionCtrl().getEvents();
            Collections.sort(events, new EventNameCmp(this.comp.getEventCtrl()));
            this.eventChoice.setList(events);
            
            if (this.sourceChoice.getSelectedItem() == PrtSource.DIVER)
            {
                this.diverChoice.setList(new ArrayList<Diver>());
            }
        }
    }
    
    /**
     * Reloads the divers of the selected event, sorted by name, only in DIVER mode; when no event
     * is selected the current diver list is left as it is.
     */
    private void updateDiverList()
    {
        if (this.sourceChoice.getSelectedItem() == PrtSource.DIVER)
        {
            final Event event = (Event)this.eventChoice.getSelectedValue();
            
            if (event != null)
            {
                final List<Diver> divers = this.comp.getEventCtrl().getDivers(event);
                Collections.sort(divers, new DiverNameCmp(
                    this.comp.getDiverCtrl(), this.comp.getNameFormat()));
                this.diverChoice.setList(divers);
            }
        }
    }

    /**
     * A divers change and a participants change both lead to reloading the diver list, and an
     * events change reloads the event or group list.
     */
    @Override
	public void compChanged(CompetitionDataEvent ev)
    {
        if (ev instanceof EventsChangedEvent)
            updateEventList();
        else if (ev instanceof DiversChangedEvent)
            updateDiverList();
        else if (ev instanceof PtcpnsChangedEvent)
            updateDiverList();
    }

    /**
     * Selects the group with the same primary key as grp, or clears the selection when none
     * matches. It assumes the list holds groups, so the source must already be GROUP.
     * EventListener then runs directly so dependent state follows the new selection.
     */
    private void setSelectedEventGroup(EventGroup grp)
    {
        for (final Object o : this.eventChoice.getList())
        {
            if (grp.getPk().equals(((EventGroup)o).getPk()))
            {
                this.eventChoice.setSelectedValue(o, true);
                new EventListener().actionPerformed();
                return;
            }
        }
        
        this.eventChoice.setSelectedIndex(-1);
        new EventListener().actionPerformed();
    }
    
    /**
     * Selects the event whose primary key equals that of the given event, or clears the selection,
     * then runs EventListener so that in DIVER mode the diver list matches the selected event.
     */
    private void setSelectedEvent(Event event)
    {
        for (final Object o : this.eventChoice.getList())
        {
            if (event.getPk().equals(((Event)o).getPk()))
            {
                this.eventChoice.setSelectedValue(o, true);
                new EventListener().actionPerformed();
                return;
            }
        }
        
        this.eventChoice.setSelectedIndex(-1);
        new EventListener().actionPerformed();
    }
    
    /**
     * Selects the diver with the same primary key in the current diver list, or clears the
     * selection when it is not there.
     */
    private void setSelectedDiver(Diver diver)
    {
        for (final Object o : this.diverChoice.getList())
        {
            if (diver.getPk().equals(((Diver)o).getPk()))
            {
                this.diverChoice.setSelectedValue(o, true);
                return;
            }
        }
        
        this.diverChoice.setSelectedIndex(-1);
    }
    
    
	/**
	 * Applies preset settings. A named report is selected when a factory's report type name
	 * matches. Then, by the class of the source object, the source mode and selection are set;
	 * when no report was named and the current one cannot handle that source, the first factory
	 * that can is selected. The report is chosen before the source so the source check sees it.
	 */
	public void setSettings(PrintSettingsSource src)
	{
		ReportBuilderFactory rep = null;
		
		if (src.getPrtReport() != null)
		{
			for (final ReportBuilderFactory r : Printer.getReportBuilderFactories())
			{
				if (src.getPrtReport().equals(r.getReportType().getName()))
				{
					rep = r;
					this.reportChoice.setSelectedItem(rep);
					break;
				}
			}
		}
		
		final Object source = src.getPrtSource();
		
		if (source instanceof EventGroup)
		{
			if (rep == null)
            {
                rep = (ReportBuilderFactory)this.reportChoice.getSelectedItem();
                
                if (!rep.supportsEvents())
                {
                    for (final ReportBuilderFactory r : Printer.getReportBuilderFactories())
                    {
                        if (r.supportsEvents())
                        {
                            this.reportChoice.setSelectedItem(r);
                            break;
                        }
                    }
                }
            }
			
			this.sourceChoice.setSelectedItem(PrtSource.GROUP);
			setSelectedEventGroup((EventGroup)source);
		}
		else if (source instanceof Event)
		{
			if (rep == null)
            {
                rep = (ReportBuilderFactory)this.reportChoice.getSelectedItem();
                
                if (!rep.supportsEvents())
                {
                    for (final ReportBuilderFactory r : Printer.getReportBuilderFactories())
                    {
                        if (r.supportsEvents())
                        {
                            this.reportChoice.setSelectedItem(r);
                            break;
                        }
                    }
                }
            }
			
			this.sourceChoice.setSelectedItem(PrtSource.EVENTS);
			setSelectedEvent((Event)source);
		}
		else if (source instanceof Diver)
		{
			if (rep == null)
            {
                rep = (ReportBuilderFactory)this.reportChoice.getSelectedItem();
                
                if (!rep.supportsDivers())
                {
                    for (final ReportBuilderFactory r : Printer.getReportBuilderFactories())
                    {
                        if (r.supportsDivers())
                        {
                            this.reportChoice.setSelectedItem(r);
                            break;
                        }
                    }
                }
            }
			
			// For a diver, the diver's event is looked up and selected first, because that
			// selection is what fills the diver list; only then can the diver itself be found and
			// selected.
			final Event event = this.comp.getDiverCtrl().getEvent((Diver)source);
			this.sourceChoice.setSelectedItem(PrtSource.DIVER);
			setSelectedEvent(event);
			setSelectedDiver((Diver)source);
		}
	}
	
	/**
	 * Copies every report factory from Printer into a new list, without filtering, and sorts it by
	 * display name.
	 */
	private List<ReportBuilderFactory> getSupportedReports()
	{
		final List<ReportBuilderFactory> reports = new ArrayList<ReportBuilderFactory>();
		 
		for (final ReportBuilderFactory rep : Printer.getReportBuilderFactories())
        {
            reports.add(rep);
        }
		
		Collections.sort(reports, ReportInfoCmp.INSTANCE);
		
		return reports;
	}
	
	/**
	 * Called on each report change. It stores the report type name, rebuilds the option
	 * checkboxes, moves the source back to COMP if the new report cannot handle it, and refreshes
	 * the format list.
	 */
	private void selectReport()
	{
		final ReportBuilderFactory rep = (ReportBuilderFactory)this.reportChoice.getSelectedItem();
		
        RaltavioGUI.setProp("report", rep.getReportType().getName());
		
		// Clearing the three size hints lets the panel compute new sizes for the new set of
		// checkboxes.
		this.optionsPanel.removeAll();
		this.optionsPanel.setMaximumSize(null);
		this.optionsPanel.setPreferredSize(null);
		this.optionsPanel.setMinimumSize(null);
		this.optionChoices.clear();
		final List<String> opts = rep.getOptions();
		TableLayout ol;
		
		if (opts.isEmpty())
			ol = new TableLayout(this.optionsPanel,1,1);
		else
		{
			// One row per option. A checkbox starts ticked only when its stored
			// "report.option.<id>" property is exactly "true".
			ol = new TableLayout(this.optionsPanel,opts.size(),1);
			ol.getRootGroup().setContainerGaps(false);
			
			for (final String opt : rep.getOptions())
			{
				final boolean sel = "true".equals(RaltavioGUI.getProp("report.option." + opt));
				final CheckBox cb = new CheckBox(rep.getOptionName(opt), sel, new OptionListener(opt));
				ol.getRootGroup().addComponent(cb);
                this.optionChoices.put(opt, cb);
			}
		}
		
		// The components were replaced after the panel may already be shown, so layout and paint
		// must be redone.
		this.optionsPanel.revalidate();
		this.optionsPanel.repaint();
		
        WidthManager.layoutMaximumWidth(this.settings, 0);
		
		switch ((PrtSource)this.sourceChoice.getSelectedItem())
		{
		case DAY:
			// DAY is kept if the report supports either printing by date or events.
			if (!rep.supportsByDate() && !rep.supportsEvents())
				this.sourceChoice.setSelectedItem(PrtSource.COMP);
			break;
		case EVENTS:
		case GROUP:
			if (!rep.supportsEvents())
				this.sourceChoice.setSelectedItem(PrtSource.COMP);
			break;
		case DIVER:
			if (!rep.supportsDivers())
				this.sourceChoice.setSelectedItem(PrtSource.COMP);
			break;
        default:
            break;
		}
		
		updateFormatChoices();
	}
	
	/**
	 * Gathers every printer and report printer pair offered for the current action and report,
	 * sorts them by shown name, and selects one. A printer that throws shows an error message and
	 * is skipped, while the other printers are still listed. With no pairs the combo is emptied
	 * and the selection is null.
	 */
	private void updateFormatChoices()
	{
		final Printer.PublishAction pa = (Printer.PublishAction)this.actionChoice.getSelectedItem();
		final ReportBuilderFactory currentReport = (ReportBuilderFactory)this.reportChoice.getSelectedItem();
		final List<FormatChoice> formats = new ArrayList<FormatChoice>();
		
		for (final Printer prt : Printer.getPrinters())
        {
            try
            {
                for (final ReportPrinter rp : prt.getReportPrinters(pa, currentReport))
                {
                    formats.add(new FormatChoice(prt, rp));
                }
            }
            catch (final Exception ex)
            {
                RaltavioGUI.showErrorMessage("msg.invalid_printers");
            }
        }
		
		Collections.sort(formats);
		
		FormatChoice selFormat = null;
		
		if (!formats.isEmpty())
        {
            selFormat = formats.get(0);
            // The stored key joins the report type name and action name, so type "X" with action
            // PRINT reads "report.X.PRINT.format"; the first format stays selected unless a stored
            // id matches.
            final String selFormatName = RaltavioGUI.getProp(
                "report." + currentReport.getReportType().getName() + "." + pa.name() + ".format");
            
            for (final FormatChoice f : formats)
            {
                if (f.getId().equals(selFormatName))
                    selFormat = f;
            }
        }

		this.formatChoice.setItems(formats);
		this.formatChoice.setSelectedItem(selFormat);
	}
	
	/**
	 * Reruns selectReport whenever another report is picked.
	 */
	private final class ReportListener extends AbstractAction1
	{
        ReportListener()
		{
		}
		
        @Override
        protected void actionPerformed()
		{
            selectReport();
		}
	}
	
	/**
	 * In DIVER mode, reloads the divers of the selected event sorted by name, or empties the list
	 * when no event is selected; other modes need no reaction.
	 */
	private final class EventListener extends AbstractAction1
	{
        EventListener()
		{
		}
		
        @Override
        protected void actionPerformed()
		{
			final PrtSource source = (PrtSource)sourceChoice.getSelectedItem();
			
			if (source == PrtSource.DIVER)
			{
				final Event event = (Event)eventChoice.getSelectedValue();
				
				if (event != null)
				{
					final List<Diver> divers = comp.getEventCtrl().getDivers(event);
					Collections.sort(divers, new DiverNameCmp(comp.getDiverCtrl(), comp.getNameFormat()));
					diverChoice.setList(divers);
				}
				else
					diverChoice.setList(new ArrayList<Diver>());
			}
		}
	}
	
	/**
	 * Works in two passes: it first moves an unsupported source back to COMP, then reads the
	 * source again and enables the widgets that source uses. GROUP and DIVER allow one selected
	 * entry, EVENTS allows several.
	 */
	private final class SourceListener extends AbstractAction1
	{
        SourceListener()
		{
		}
		
        @Override
        protected void actionPerformed()
		{
			PrtSource source = (PrtSource)sourceChoice.getSelectedItem();
			final ReportBuilderFactory rep = (ReportBuilderFactory)reportChoice.getSelectedItem();
			
			switch (source)
			{
			case DAY:
				if (!rep.supportsByDate() && !rep.supportsEvents())
					sourceChoice.setSelectedItem(PrtSource.COMP);
				break;
			case EVENTS:
			case GROUP:
				if (!rep.supportsEvents())
					sourceChoice.setSelectedItem(PrtSource.COMP);
				break;
			case DIVER:
				if (!rep.supportsDivers())
					sourceChoice.setSelectedItem(PrtSource.COMP);
				break;
            default:
                break;
			}
			
			// Read again because the first switch may have changed the selection to COMP.
			source = (PrtSource)sourceChoice.getSelectedItem();

			switch (source)
			{
			case DAY:
				eventChoice.setEnabled(false);
				diverChoice.setEnabled(false);
				dateChoice.setEnabled(true);
				break;
			case EVENTS:
				eventChoice.setEnabled(true);
				diverChoice.setEnabled(false);
				dateChoice.setEnabled(false);
                updateEventList();
				// The selection mode is set after the list reload, so a single-select mode also
				// applies to the new entries.
				eventChoice.setSelectionMode(
						ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                diverChoice.setList(new ArrayList<Diver>());
				break;
			case GROUP:
				eventChoice.setEnabled(true);
				diverChoice.setEnabled(false);
				dateChoice.setEnabled(false);
                updateEventList();
				eventChoice.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				diverChoice.setList(new ArrayList<Diver>());
				break;
			case DIVER:
			{
				eventChoice.setEnabled(true);
				diverChoice.setEnabled(true);
				dateChoice.setEnabled(false);
				updateEventList();
				eventChoice.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				final Event event = (Event)eventChoice.getSelectedValue();
				if (event != null)
                {
                    final List<Diver> divers = comp.getEventCtrl().getDivers(event);
                    Collections.sort(divers, new DiverNameCmp(
                        comp.getDiverCtrl(), comp.getNameFormat()));
                    diverChoice.setList(divers);
                }
                else
                	diverChoice.setList(new ArrayList<Diver>());
			}	break;
			case COMP:
				dateChoice.setEnabled(false);
				eventChoice.setEnabled(false);
				diverChoice.setEnabled(false);
				break;
            default:
                break;
			}
		}
	}
	
	/**
	 * The print button's action, with the button text taken from the "printpanel.print" key.
	 */
	private final class PrintAction extends AbstractAction
	{
        PrintAction()
		{
			super("printpanel.print");
		}
		
        @Override
        protected void actionPerformed()
		{
			doPrint();
		}
		
		/**
		 * Fills a ReportRequest according to the source mode, checks the choices, builds the
		 * report with locale and options, and passes it to the chosen printer. COMP falls to the
		 * default branch and adds no filter. Each missing selection shows a message and prints
		 * nothing.
		 */
		private void doPrint()
		{
			final ReportRequest req = new ReportRequest(comp.getCompetitionCtrl());
			final ReportSourceImpl reportSource = new ReportSourceImpl(req);
			
			switch ((PrtSource)sourceChoice.getSelectedItem())
			{
			case DAY:
				req.date = dateChoice.getDate();
				break;
			case EVENTS:
                for (final Object evo : eventChoice.getSelectedValues())
                {
                    req.addEvent((Event)evo);
                }
                
                // A null events value after adding the selection means no event was chosen.
                if (req.events == null)
                {
                	RaltavioGUI.showErrorMessage("msg.select_event");
                	return;
                }
				break;
			case GROUP:
				req.group = (EventGroup)eventChoice.getSelectedValue();
				if (req.group == null)
				{
                	RaltavioGUI.showErrorMessage("msg.select_group");
                	return;
				}
				// A group is printed as the sum of its events; a group whose events leave
				// req.events null is refused.
				for (final Event event : comp.getEventCtrl().getEvents(req.group))
				{
					req.addEvent(event);
				}
                if (req.events == null)
				{
                	RaltavioGUI.showErrorMessage("msg.no_group_events");
                	return;
				}
				break;
			case DIVER:
			{
				final Event event = (Event)eventChoice.getSelectedValue();
				if (event == null)
				{
                	RaltavioGUI.showErrorMessage("msg.select_event");
                	return;
				}
				final Diver diver = (Diver)diverChoice.getSelectedValue();
				if (diver == null)
				{
                	RaltavioGUI.showErrorMessage("msg.select_diver");
                	return;
				}
				// The selected event is only checked here; only the diver is added to the request.
				req.addDiver(diver);
			}	break;
            default:
                break;
			}
			
			final Printer.PublishAction pa = (Printer.PublishAction)actionChoice.getSelectedItem();
			final ReportBuilderFactory reportFactory = (ReportBuilderFactory)reportChoice.getSelectedItem();
			final FormatChoice fmt = (FormatChoice)formatChoice.getSelectedItem();
            
            // Returns without any message when a combo has no selection, for example when no
            // format is available.
            if (pa == null || reportFactory == null || fmt == null)
            {
                return;
            }
			
			final ReportBuilder report = reportFactory.newReportBuilder();
			report.setReportSource(reportSource);

			final LocaleChoice locale = (LocaleChoice)langChoice.getSelectedItem();
			// Without a language choice the JVM default locale is used.
			if (locale != null)
				report.setLocale(locale.locale);
			else
				report.setLocale(Locale.getDefault());
			
			// Every option of the current report is passed on with its checkbox state, whether
			// ticked or not.
			for (final String opt : optionChoices.keySet())
			{
				report.setOption(opt, optionChoices.get(opt).isSelected());
			}
			
			File compFile = comp.getFile();
			String compId;
			// The competition id is the file name without a trailing ".div", so "meet.div" gives
			// "meet"; it is null for a competition with no file.
			if (compFile != null)
			{
				compId = compFile.getName();
				if (compId.endsWith(".div"))
					compId = compId.substring(0, compId.length() - 4);
			}
			else
				compId = null;
			
			// The finally block clears the message and the busy state even when printing fails;
			// the exception message is shown in an error dialog.
			try
			{
				RaltavioGUI.showMessage("msg.printing");
				RaltavioGUI.setBusy(true);
				fmt.printer.print(pa, report, fmt.reportPrinter, compId, reportFactory.getName());
			}
			catch (final Exception ex)
			{
				RaltavioGUI.showErrorDialog("prterr", ex.getMessage());
			}
			finally
			{
				RaltavioGUI.clearMessage();
				RaltavioGUI.setBusy(false);
			}
			
		    // The commit runs after every print attempt, including a failed one.
		    comp.getCompetitionCtrl().commit();
		}
	}

	/**
	 * Stores a checkbox change under "report.option.<id>" and keeps options that exclude each
	 * other apart: TEAM_COUNTRIES and TEAM_NO_COUNTRIES are never both ticked, and at most one of
	 * GROUP_BY_TEAM, GROUP_BY_EVENTS and GROUP_BY_COUNTRIES is. Only ticking a box clears the
	 * others; unticking changes nothing else.
	 */
	private final class OptionListener extends AbstractAction1
	{
		private final String option;
		
		OptionListener(String option)
		{
			this.option = option;
		}
		
        @Override
        protected void internalActionPerformed(Object source)
		{
			final boolean selected = ((CheckBox)source).isSelected();
			RaltavioGUI.setProp("report.option." + option, selected ? "true" : "false");
			
			if (option.equals("PRT_OPT_TEAM_COUNTRIES") && selected)
			{
				// The current report may lack the partner option, hence the containsKey check; the
				// stored property is cleared along with the checkbox.
				if (optionChoices.containsKey("PRT_OPT_TEAM_NO_COUNTRIES"))
				{
                    optionChoices.get("PRT_OPT_TEAM_NO_COUNTRIES").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_TEAM_NO_COUNTRIES", "false");
				}
			}
			else if (option.equals("PRT_OPT_TEAM_NO_COUNTRIES") && selected)
			{
				if (optionChoices.containsKey("PRT_OPT_TEAM_COUNTRIES"))
				{
                    optionChoices.get("PRT_OPT_TEAM_COUNTRIES").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_TEAM_COUNTRIES", "false");
				}
			}
			else if (option.equals("PRT_OPT_GROUP_BY_TEAM") && selected)
			{
				if (optionChoices.containsKey("PRT_OPT_GROUP_BY_EVENTS"))
				{
                    optionChoices.get("PRT_OPT_GROUP_BY_EVENTS").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_GROUP_BY_EVENTS", "false");
				}
				if (optionChoices.containsKey("PRT_OPT_GROUP_BY_COUNTRIES"))
				{
                    optionChoices.get("PRT_OPT_GROUP_BY_COUNTRIES").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_GROUP_BY_COUNTRIES", "false");
				}
			}
			else if (option.equals("PRT_OPT_GROUP_BY_EVENTS") && selected)
			{
				if (optionChoices.containsKey("PRT_OPT_GROUP_BY_TEAM"))
				{
                    optionChoices.get("PRT_OPT_GROUP_BY_TEAM").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_GROUP_BY_TEAM", "false");
				}
				if (optionChoices.containsKey("PRT_OPT_GROUP_BY_COUNTRIES"))
				{
                    optionChoices.get("PRT_OPT_GROUP_BY_COUNTRIES").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_GROUP_BY_COUNTRIES", "false");
				}
			}
			else if (option.equals("PRT_OPT_GROUP_BY_COUNTRIES") && selected)
			{
				if (optionChoices.containsKey("PRT_OPT_GROUP_BY_EVENTS"))
				{
                    optionChoices.get("PRT_OPT_GROUP_BY_EVENTS").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_GROUP_BY_EVENTS", "false");
				}
				if (optionChoices.containsKey("PRT_OPT_GROUP_BY_TEAM"))
				{
                    optionChoices.get("PRT_OPT_GROUP_BY_TEAM").setSelected(false);
					RaltavioGUI.setProp("report.option.PRT_OPT_GROUP_BY_TEAM", "false");
				}
			}
		}
	}

	/**
	 * Stores the action name under "printer", which the constructor reads back, and refills the
	 * formats because the available formats depend on the action.
	 */
	private final class PrinterListener extends AbstractAction1
	{
        PrinterListener()
		{
		}
		
        @Override
        protected void actionPerformed()
		{
			RaltavioGUI.setProp("printer", ((Printer.PublishAction)actionChoice.getSelectedItem()).name());
			updateFormatChoices();
		}
	}

	/**
	 * Remembers the chosen format id for each report type and action pair, under the same key
	 * updateFormatChoices reads; a null selection, such as after an empty refill, is not stored.
	 */
	private final class FormatListener extends AbstractAction1
	{
        FormatListener()
		{
		}
		
        @Override
        protected void actionPerformed()
		{
			final Printer.PublishAction pa = (Printer.PublishAction)actionChoice.getSelectedItem();
			final ReportBuilderFactory rep = (ReportBuilderFactory)reportChoice.getSelectedItem();
			final FormatChoice fmt = (FormatChoice)formatChoice.getSelectedItem();
			
			if (fmt != null)
				RaltavioGUI.setProp("report." + rep.getReportType().getName() + "." + pa.name() + ".format", fmt.getId());
		}
	}
	
	/**
	 * Shows a report factory in the combo by its name, the same name ReportInfoCmp sorts by.
	 */
	static private final class ReportBuilderFormatter implements ListCellFormat
	{
        static final ReportBuilderFormatter INSTANCE = new ReportBuilderFormatter();
		
        @Override
		public String formatCell(Object cell)
		{
			return ((ReportBuilderFactory)cell).getName();
		}
	}
}
