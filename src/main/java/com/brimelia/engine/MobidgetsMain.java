package com.brimelia.engine;

import com.flurry.agent.Agent;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.CommandBar;
import unnamed.CommandItem;
import unnamed.DashboardCanvas;
import unnamed.FocusGroup;
import unnamed.ImageCache;
import unnamed.Localizer;
import unnamed.SplashScreen;
import unnamed.UiHelper;
import unnamed.WidgetScriptThread;

/**
 * Main midlet that handles app-wide state and menu commands.
 */
public class MobidgetsMain extends MIDlet implements CommandListener {
	/** Whether splash screen should be displayed next */
	private static boolean firstLaunch = true;
	/** Whether the application is backgrounded */
	public static boolean isAppPaused = false;
	/** Instance of Display */
	public Display display;
	/** Instance of the main dashboard */
	public DashboardCanvas mainView;
	/** Form used to change the background color of the dashboard */
	public Form backgroundForm = null;
	/** Currently active Displayable */
	public Displayable currentDisplayable;
	/** Dialog that asks for confirmation when deleting a Snac */
	public Alert deleteAlert = null;

	// Menu items
	public CommandItem selectedSnacHeader = null, separatorOne = null, 
	dashboardHeader = null, separatorTwo = null, syncAccount = null, 
	refreshAll = null, selectedSnac = null, cmdCfg = null, cmdRefresh = null, 
	move = null, delete = null, info = null, myDashboard = null, 
	myAccount = null, mySnacs = null, background = null, myData = null, 
	inviteFriend = null, createAccount = null, help = null, about = null, 
	exitItem = null, closeMenu = null, suspendItem = null;
	/**
	 * OK and Back use priority 1, ahead of the priority-2 menu items.
	 */
	public CommandItem okCommand = null,  backCommand = null;
	public Command resetCommand = null;

	/** Background colors to choose from */
	public String[] colorNames = {
			"Denim", "Emerald", "Fog", "Glow Stick", "Grey", "Lilac", "Plum", "Robins Egg", "White",
			"Periwinkle"
	};
	/** Background color values to choose from */
	public int[] colorValues = {
			0x2A5675, 0x4C7458, 0x737373, 0xD3E3B0, 0x3B3B3B, 
			0xD0B0E3, 0x752A51, 0xB0E3DF, 0xFFFFFF, 0xB0BEE3
	};
	public String[] intervalLabels = new String[5];
	public int[] intervalSeconds = {30, 60, 120, 240, 480};
	public long startTime = 0L;
	/**
	 * Holds stat names without the '_' prefix used in the settings store.
	 */
	public Vector statKeys = new Vector(1);
	
  public MobidgetsMain() {
    UiHelper.initDisplay(this);

    // The image cache handler is set before any image work begins.
    ImageCache.setHandler(DashboardCanvas.defaultCallback);
    // Configure debugging if the descriptor contains debugConsole
    if (getAppProperty("debugConsole") != null) {
      UiHelper.enableDebug(false);    
    }
    // Allow server override with property mainServer
    String property = this.getAppProperty("mainServer");
    if (property != null) {
      // Descriptor properties override the default servers; when they are absent the defaults
      // stay.
      DashboardCanvas.setServerUrl(property);
    }
    // Allow widget server override with property widgetsServer
    property = this.getAppProperty("widgetsServer");
    if (property != null) {
    	DashboardCanvas.widgetBaseUrl = property;
    }
  }

	/**
	 * Entry point when the application becomes foreground.
	 * It uses a splash screen the first time it's called.	
	 */
	public void startApp() throws MIDletStateChangeException {
		Agent.doStartApp();
		try {
  		// isAppPaused is static and is set only by pauseApp, so on this path mainView already
  		// exists.
  		if (MobidgetsMain.isAppPaused) {
  			//	Tell widgets they're back to the dashboard
  			this.mainView.setHeaderFooterState(true);
  			MobidgetsMain.isAppPaused = false;
  		}
  		// The Display is fetched only on the first launch; later resumes and every other method
  		// reuse this field.
  		if (MobidgetsMain.firstLaunch) {
  			this.display = Display.getDisplay(this);
  			this.display.setCurrent(Agent.doScreenChanged(new SplashScreen("/splash.png", this)));
  			MobidgetsMain.firstLaunch = false;
  		}
  		else {
  			this.display.setCurrent(Agent.doScreenChanged(this.mainView));
  		}
		}
		catch (Throwable e) {
			Agent.doLogException(e, 58);
		}
	}

	public void pauseApp() {
		try {
  		try {
  			// Agent.doPauseApp is reached on every path, even when logging fails. The outer
  			// handler calls it again and then rethrows.
  			System.gc();
  			MobidgetsMain.isAppPaused = true;
  			this.mainView.setHeaderFooterState(false);
  			Agent.doPauseApp();
  		}
  		catch (Throwable e) {
  			Agent.doLogException(e, 59);
  			Agent.doPauseApp();
  		}
		}
		catch (Throwable e) {
			Agent.doPauseApp();
			throw e;
		}
	}

	/**
	 * Shortcut to save application duration before exit.
	 */
	public void exit() {
		try {
			// Duration is saved before destroyApp flushes settings, so the final session time is
			// written too.
			this.saveAppDuration();
			this.destroyApp(true);
		} catch (Exception e) {}
	}

	/** 
	 * Used by the platform to support shut down. 
	 * @see javax.microedition.midlet.MIDlet#destroyApp
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		try {
  		try {
  			// Write local settings to persistent storage
  			this.mainView.settingsStore.save(false);
  			// Stop the image cache worker
  			ImageCache.stopWorker();
  			// The analytics session ends after notifyDestroyed; the catch paths end it as well, so
  			// it is closed even on failure.
  			this.notifyDestroyed();
  			Agent.doEndApp();
  		}
  		catch (Throwable e) {
  			Agent.doLogException(e, 60);
  			Agent.doEndApp();
  		}		
		}
		catch (Throwable e) {
			Agent.doEndApp();
			throw e;
		}
	}

  /** Perform application initialization */
  public void initialize() {
    // Set language to default
    Localizer.setLanguage((String)null);

    // Language must be set before createMenuItems, since several labels come from
    // Localizer.getLine.
    UiHelper.prepareErrorAlert();
    // Create menu commands
    this.createMenuItems();
    // Start the image cache worker
    ImageCache.startWorker();
    // Create the main dashboard
    this.mainView = new DashboardCanvas(this, "/root.xml");
    
    // Delete the persistent widget cache
    if (this.mainView.needsLogin) {
    	try {
    		// A failure here is ignored, including the case where the store does not exist.
    		RecordStore.deleteRecordStore("CacheRMSWidget");
    	}
    	catch (Exception ex) {}
    }
    // Count this launch in the session counter
    this.loadStatKeys();
    // The session count is stored under "_s"; loadStatKeys has to run first so statKeys already
    // holds existing names.
    this.saveStat("s", this.loadStat("s") + 1);
    // Start session timer
    this.startTime = System.currentTimeMillis();
    // Start the widget script thread
    WidgetScriptThread.launch(this.mainView);
    // Listen to menu events fired by the dashboard
    this.mainView.setCommandListener(this);
    // Add menu items to the dashboard
    this.layoutMenu();
    // Load activity icons for Snacs
    DashboardCanvas.setSpriteSheet(UiHelper.loadImage("/activity.png"), 6);
  }
  
  /** Create command items */
  public void createMenuItems() {
  	// Create all commands shared between smartphones and non-smartphones devices
  	this.syncAccount = new CommandItem("Sync Account", Command.ITEM, 2);
  	this.refreshAll = new CommandItem("Refresh all Snacs", Command.ITEM, 2);
  	if (UiHelper.isRim()) {
  		// These labels contain '-', so commandAction ignores them when chosen.
  		this.selectedSnacHeader = new CommandItem("--- Selected Snac ---", Command.ITEM, 2);
  		this.separatorOne = new CommandItem("--------------", Command.ITEM, 2);
  		this.dashboardHeader = new CommandItem("--- My Dashboard ---", Command.ITEM, 2);
  		this.separatorTwo = new CommandItem("--------------", Command.ITEM, 2);
  		// Concatenate the platform shortcut for RIM devices
  		this.move = new CommandItem(new StringBuffer().append(Localizer.getLine(22)).append(" (7)").toString(), Command.ITEM, 2);
  		this.cmdCfg = new CommandItem(new StringBuffer().append(Localizer.getLine(44)).append(" (0)").toString(), Command.ITEM, 2);
  		this.cmdRefresh = new CommandItem(new StringBuffer().append(Localizer.getLine(23)).append(" (*)").toString(), Command.ITEM, 2);     
  		this.exitItem = new CommandItem("Exit App", Command.EXIT, 2);
  	}
  	else {
  		CommandBar.cancelLabel = Localizer.getLine(1);
  		// selectedSnac exists only on non-RIM devices; only the non-RIM layout uses it.
  		this.selectedSnac = new CommandItem("Selected Snac", Command.ITEM, 2);
  		this.move = new CommandItem("Move", Command.ITEM, 2);
  		this.cmdCfg = new CommandItem("Settings", Command.ITEM, 2);
  		this.cmdRefresh = new CommandItem("Refresh", Command.ITEM, 2);
  		this.exitItem = new CommandItem("Exit App", Command.ITEM, 2);
  		// Assign platform keys
  		this.cmdCfg.setMnemonic('0');
  		this.cmdRefresh.setMnemonic('*');
  		this.move.setMnemonic('7');
  	}
  	this.delete = new CommandItem("Delete", Command.ITEM, 2);
  	this.info = new CommandItem("Info", Command.ITEM, 2);
  	this.myDashboard = new CommandItem("My Dashboard", Command.ITEM, 2);
  	this.myAccount = new CommandItem("My Account", Command.ITEM, 2);
  	this.mySnacs = new CommandItem("My Snacs", Command.ITEM, 2);
  	this.background = new CommandItem("Background", Command.ITEM, 2);
  	this.myData = new CommandItem("My Data", Command.ITEM, 2);
  	this.inviteFriend = new CommandItem("Invite a Friend", Command.ITEM, 2);
  	// createAccount and suspendItem stay null unless the descriptor defines the matching property.
  	// layoutMenu skips them when null.
  	if (this.getAppProperty("createAccount") != null) {
  		this.createAccount = new CommandItem("Create Account", Command.ITEM, 2);
  	}
  	this.help = new CommandItem("Help", Command.ITEM, 2);
  	this.about = new CommandItem("About", Command.ITEM, 2);
  	if (this.getAppProperty("suspendApp") != null) {
  		this.suspendItem = new CommandItem(Localizer.getLine(91), Command.ITEM, 2);
  	}
  	this.closeMenu = new CommandItem("Close Menu", Command.ITEM, 2);
  	this.okCommand = new CommandItem(Localizer.getLine(0), Command.OK, 1);
  	this.backCommand = new CommandItem(Localizer.getLine(2), Command.BACK, 1);
  	this.resetCommand = new Command("Reset", Command.OK, 2);
  	// Update interval labels
  	this.intervalLabels[0] = Localizer.getLine(25);
  	this.intervalLabels[1] = Localizer.getLine(26);
  	this.intervalLabels[2] = Localizer.getLine(27);
  	this.intervalLabels[3] = Localizer.getLine(28);
  	this.intervalLabels[4] = Localizer.getLine(29);
  }
  /** Add all menu items on the dashboard */
  public void layoutMenu() {
  	CommandBar bar;
  	if (!UiHelper.isRim()) {
  		// Add all menus directly to mainView
  		this.mainView.addSoftCommand(this.syncAccount);
  		this.mainView.addSoftCommand(this.refreshAll);
  		this.mainView.addSoftCommand(this.selectedSnac);

  		// Show a sub-menu in a bar for functions on the selected Snac
  		bar = new CommandBar(this.mainView);
  		// Both sub-menu bars use the same look: black text, grey highlight and arrow, white
  		// background, opaque shadow.
  		bar.showSoftKeys = false;
  		bar.itemTextColor = 0x000000;
  		bar.itemHighlightColor = 0xA0A0A0;
  		bar.backgroundColor = 0xFFFFFF;
  		bar.itemArrowColor = 0xA0A0A0;
  		bar.shadowAlpha = 255;
  		// selectedSnac opens this bar instead of running an action of its own.
  		this.selectedSnac.setSubMenu(bar);
  		bar.addCommand(this.cmdCfg);
  		bar.addCommand(this.cmdRefresh);
  		bar.addCommand(this.move);
  		bar.addCommand(this.delete);
  		bar.addCommand(this.info);

  		// Show another sub-menu for user account functions
  		bar = new CommandBar(this.mainView);
  		bar.showSoftKeys = false;
  		bar.itemTextColor = 0x000000;
  		bar.itemHighlightColor = 0xA0A0A0;
  		bar.backgroundColor = 0xFFFFFF;
  		bar.itemArrowColor = 0xA0A0A0;
  		bar.shadowAlpha = 255;
  		this.myDashboard.setSubMenu(bar);
  		this.mainView.addSoftCommand(this.myDashboard);
  		bar.addCommand(this.myAccount);
  		bar.addCommand(this.mySnacs);
  		bar.addCommand(this.background);
  		bar.addCommand(this.myData);

  		this.mainView.addSoftCommand(this.inviteFriend);
  		// Add 'create account' option depending on the descriptor
  		if (this.createAccount != null) {
  			this.mainView.addSoftCommand(this.createAccount);
  		}
  		this.mainView.addSoftCommand(this.help);
  		this.mainView.addSoftCommand(this.about);
  		
  		if (this.suspendItem != null) {
  			this.mainView.addSoftCommand(this.suspendItem);
  		}
  		this.mainView.addSoftCommand(this.exitItem);
  		// Place the 'close menu' item last
  		this.mainView.addSoftCommand(this.closeMenu);
  	}
  	else {
  		// On smartphones all items are added directly, in reverse order
  		this.mainView.addSoftCommand(this.closeMenu);
  		this.mainView.addSoftCommand(this.exitItem);
  		// Add the 'suspend' item if shown
  		if (this.suspendItem != null) {
  			this.mainView.addSoftCommand(this.suspendItem);
  		}
  		this.mainView.addSoftCommand(this.about);
  		this.mainView.addSoftCommand(this.help);
			// Add 'create account' option depending on the descriptor
  		if (this.createAccount != null) {
  			this.mainView.addSoftCommand(this.createAccount);
  		}
  		this.mainView.addSoftCommand(this.inviteFriend);
  		this.mainView.addSoftCommand(this.separatorTwo);
  		this.mainView.addSoftCommand(this.myData);
  		this.mainView.addSoftCommand(this.background);
  		this.mainView.addSoftCommand(this.mySnacs);
  		this.mainView.addSoftCommand(this.myAccount);
  		this.mainView.addSoftCommand(this.dashboardHeader);
  		this.mainView.addSoftCommand(this.info);
  		this.mainView.addSoftCommand(this.delete);
  		this.mainView.addSoftCommand(this.move);
  		this.mainView.addSoftCommand(this.cmdRefresh);
  		this.mainView.addSoftCommand(this.cmdCfg);
  		this.mainView.addSoftCommand(this.selectedSnacHeader);	
  		this.mainView.addSoftCommand(this.refreshAll);
  		this.mainView.addSoftCommand(this.syncAccount);
  	}
  }
  
  /** Handler called when a command item generates an event */		
  public void commandAction(Command command, Displayable displayable) {
  	try {
  		// Ignore on all headers
  		if (command.getLabel().indexOf("-") != -1) return;
  		
  		// Switch the dashboard from mode 2 back to mode 1
  		if (this.mainView.mode == 2) { 
  			this.mainView.setPanelMode(1);
  		}
  		// Main menu commandItems
  		if (command == this.exitItem) {
  			// There is no return here, so the displayable-specific branches below still run for
  			// this command.
  			this.exitApp();
  		}
  		// Delete confirmation
  		if (displayable == this.deleteAlert) {
  			// Restores mainView.
  			UiHelper.showScreen(this.mainView);
  			// RIM menu
  			if ((UiHelper.isRim() && (command.getPriority() == 2)) || (command.getCommandType() == Command.OK)) {
  				// Selected Snac should be deleted	
  				if (this.mainView.activeElement != null) {
  					((FocusGroup)this.mainView.activeElement).parentGroup  = null;
  					this.mainView.activeElement = null;
  				}
  				this.mainView.deleteSelectedWidget();
  			}
  			// Let go of the alert
  			this.deleteAlert = null;
  		}
  		else if (displayable == this.currentDisplayable) { 
  			UiHelper.showScreen(this.mainView);
  		}
  		// Background dialog
  		else if (displayable == this.backgroundForm) {
  			if (command == this.okCommand) {
  				// Item 0 is the ChoiceGroup appended when the form was built. Its index maps
  				// straight into colorValues, which has the same 10 entries as colorNames.
  				ChoiceGroup group = (ChoiceGroup)this.backgroundForm.get(0);
  				this.mainView.backgroundColor = this.colorValues[group.getSelectedIndex()];
  				// Store this color in persistent storage until changed again
  				this.mainView.settingsStore.putInt("backgroundColor", this.mainView.backgroundColor);
  				// Write the settings storage to file
  				this.mainView.settingsStore.save(false);
  			}
  			// Cleanup
  			this.backgroundForm.deleteAll();
  			// Dropping the form means the next Background command rebuilds it from the current
  			// color.
  			this.backgroundForm = null;
  			// Back to mainView
  			UiHelper.showScreen(this.mainView);
  		}
  		else if (command == this.syncAccount) {
  			this.mainView.sync(false, false);
  		}
  		else if (command == this.refreshAll) {
  			this.mainView.refreshAllWidgets();
  		}
  		else if (command == this.cmdCfg) {
  			this.mainView.runAction("prefs");
  		}
  		else if (command == this.cmdRefresh) {
  			if (this.mainView.selectedWidget != null) {
  				this.mainView.refreshSelected();
  			}
  			else {
  				UiHelper.showAlert("Select a Snac first!", this.mainView);
  			}
  		}
  		else if (command == this.move) {
  			if (this.mainView.selectedWidget != null) {
  				this.mainView.activateWidget();
  			}
  			else {
  				UiHelper.showAlert("Select a Snac first!", this.mainView);
  			}
  		}
  		else if (command == this.delete) {
  			if (this.mainView.selectedWidget != null) {
  				if (!this.mainView.selectedWidget.removable) {
  					this.mainView.showMessage(Localizer.getLine(32));
  				}
  				else {
  					// Ask confirmation to delete
  					this.deleteAlert = UiHelper.showTitledOptionsAlert(
  							"Delete a Snac",
  							new StringBuffer().append("Are you sure you want to remove the Snac: ").append(this.mainView.selectedWidget.name).append("?").toString(),
  							this.mainView
  					);
  					this.deleteAlert.setCommandListener(this);
  				}
  			}
  			else{
  				UiHelper.showAlert("Select a Snac first!", this.mainView);
  			}
  		}
  		else if (command == this.info) {
  			if (this.mainView.selectedWidget != null) {
  				this.mainView.showInfo();
  			}
  			else {
  				UiHelper.showAlert("Select a Snac first!", this.mainView);
  			}
  		}
  		// Menu items on the footer Snac
  		else if (command == this.myAccount) {
  			this.displayUrl("/wap/my_account");
  		}
  		else if (command == this.mySnacs) {
  			this.displayUrl("/wap/my_snacs");
  		}
  		else if (command == this.background) {
  			if (this.backgroundForm == null) {
  				// New form
  				ChoiceGroup group = new ChoiceGroup("Color:", Choice.POPUP, this.colorNames, null);
  				// Find current selection
  				int selectedIndex = 0;
  				// If the current color is in none of the entries, the selection stays at index 0.
  				for (int i = 0; i < this.colorValues.length; i++) {
  					if (this.colorValues[i] == this.mainView.backgroundColor) {
  						selectedIndex = i;
  					}
  				}
  				group.setSelectedIndex(selectedIndex, true);
  				// Assemble form
  				this.backgroundForm = new Form("Background");
  				this.backgroundForm.append(group);
  				this.backgroundForm.addCommand(this.okCommand);
  				this.backgroundForm.addCommand(this.backCommand);
  				if (UiHelper.isRim()) {
  					this.backgroundForm.addCommand(this.exitItem);
  				}
  				// Listen to events
  				this.backgroundForm.setCommandListener(this);
  			}
  			UiHelper.showScreen(this.backgroundForm); 
  		}
  		// Network traffic dialog
  		else if (command == this.myData) {
  			String dataText = this.buildInfoText();
  			if (UiHelper.isRim()) {	
  				// The maximum size equals the text length so the text fits.
  				final TextBox dataBox = new TextBox("My Data", dataText, dataText.length(), TextField.UNEDITABLE);
  				
  				UiHelper.showScreen(dataBox);
  				dataBox.addCommand(this.resetCommand);
  				dataBox.addCommand(this.backCommand);
  				dataBox.addCommand(this.exitItem);
  				dataBox.setCommandListener(new CommandListener() {
  					public void commandAction(Command cmd, Displayable source) {
  						try {
  							if (cmd == MobidgetsMain.this.exitItem) {
  								MobidgetsMain.this.exitApp();
  							}
  							else if (cmd == MobidgetsMain.this.resetCommand) {
  								// Reset all traffic counters
  								MobidgetsMain.this.mainView.resetBandwidth();
  								// Update the dialog text
  								dataBox.setString(MobidgetsMain.this.buildInfoText());
  							}
  							else {	
  								UiHelper.showScreen(MobidgetsMain.this.mainView);
  							}
  						}
  						catch (Throwable e) {
  							Agent.doLogException(e, 1321);
  						}
  					}
  				});
  			}
  			else {
  				final Alert dataAlert = new Alert("My Data", dataText, null, AlertType.CONFIRMATION);
  				// The dialog stays until a command is chosen.
  				dataAlert.setTimeout(Alert.FOREVER);

  				dataAlert.addCommand(this.resetCommand);
  				dataAlert.addCommand(this.backCommand);
  				dataAlert.setCommandListener(new CommandListener() {
  					public void commandAction(Command cmd, Displayable source) {
  						try {
			  				if (cmd == MobidgetsMain.this.resetCommand) {
			  					// Reset all counters
			  					MobidgetsMain.this.mainView.resetBandwidth();
			  					// Update the dialog text
			  					dataAlert.setString(MobidgetsMain.this.buildInfoText());
			  				}
			  				else {
			  					UiHelper.showScreen(MobidgetsMain.this.mainView);
			  				}
  						}
  						catch (Throwable e) {
  							Agent.doLogException(e, 1378);
  						}
			  		}
			  	});
  				// Shown directly rather than through UiHelper.showScreen, so the screen change is
  				// still reported to Agent.
  				MobidgetsMain.this.display.setCurrent(Agent.doScreenChanged(dataAlert));
  			}
  		}
  		else if (command == this.inviteFriend) {
  			this.displayUrl("/wap/refer_friend");
  		}
  		else if (command == this.createAccount) {
  			this.displayUrl("/wap/createacct");
  		}
  		else if (command == this.help) {
  			String helpText = "Snac provides you super-fast access to services you care about like Facebook, Twitter, Sports, Weather and more!\n\n" +
  				"Click on the footer and then 'Add Snacs' to add services you want to Snac.\n\n" +
  				"Keyboard shortcuts:\n" +
  				"Snac Mgmt:\n*: Refresh\n0: Settings\n7: Move\n\n" +
  				"Privacy:\nWe take your privacy very seriously. Please use your computer to go to http://app.example/site/privacy_policy " +
  				"to read our full privacy policy.\n\n" +
  				"Add'l ?s\nEmail support@app.example or go to app.example for more help.";
  			if (UiHelper.isRim()) {
  				final TextBox helpBox = new TextBox("Help", helpText, helpText.length(), TextField.UNEDITABLE);
  				
  				UiHelper.showScreen(helpBox);
  				helpBox.addCommand(new Command("Dashboard", Command.ITEM, 2));
  				helpBox.addCommand(this.backCommand);
  				helpBox.addCommand(this.exitItem);
  				helpBox.setCommandListener(new CommandListener() {
  					public void commandAction(Command cmd, Displayable source) {
  						try {
  							if (cmd == MobidgetsMain.this.exitItem) {
  								MobidgetsMain.this.exitApp();
  							}
  							// Always display the dashboard
  							UiHelper.showScreen(MobidgetsMain.this.mainView);
  						}
  						catch (Throwable e) {
  							Agent.doLogException(e, 470);
  						}
  					}
  				});
  			}
  			else {
  				UiHelper.showTitledAlert("Help", helpText, this.mainView);
  			}
  		}
  		else if (command == this.about) {
  			// If the descriptor has no MIDlet-Version, StringBuffer appends "null".
  			String version = this.getAppProperty("MIDlet-Version");
  			String aboutText = new StringBuffer().append("Snac v").append(version).append(" by Example Labs").toString();
  			if (UiHelper.isRim()) {
  				final TextBox aboutBox = new TextBox("About", aboutText, aboutText.length(), TextField.UNEDITABLE);
  				
  				UiHelper.showScreen(aboutBox);
  				aboutBox.addCommand(new Command("Dashboard", Command.ITEM, 2));
  				aboutBox.addCommand(this.backCommand);
  				aboutBox.addCommand(this.exitItem);
  				aboutBox.setCommandListener(new CommandListener() {
  					public void commandAction(Command cmd, Displayable source) {
  						try {
	  						if (cmd == MobidgetsMain.this.exitItem) {
	  							MobidgetsMain.this.exitApp();
	  						}
	  						// Always display the dashboard
	  						UiHelper.showScreen(MobidgetsMain.this.mainView);
  						}
  						catch (Throwable e) {
  							Agent.doLogException(e, 1380);
  						}
  					}
  				});
  			}
  			else {
  				UiHelper.showTitledAlert("About", aboutText, this.mainView);
  			}
  		}
  		else if (command == this.suspendItem) {
  			// Switch to a null screen
  			UiHelper.showScreen((Displayable)null);
  		}
  		else if (command == this.closeMenu) {
  			// Simulate a key press on the dashboard
  			this.mainView.keyPressed(-2004318079);
  		}
  		else if (command == DashboardCanvas.openCommand) {
  			this.mainView.openWidget();
  		}
  		// Returns to last selected widget
  		else if (command == DashboardCanvas.backCommand) {
  			this.mainView.setRootWidgetDirty(true);
  		}
  		// Platform close widget
  		else if (command == DashboardCanvas.closeSnacCommand) {
  			// Remove from focus only
  			((FocusGroup)this.mainView.activeElement).parentGroup = null;
  			// Select the Snac
  			this.mainView.setRootWidgetDirty(true);
  		}
  		// Background dialog command
  		else if (command == this.backCommand) {
  			this.display.setCurrent(Agent.doScreenChanged(this.mainView));
  		}
  		else if (command == DashboardCanvas.contentProviderCommand) {
  			// This assumes a Snac is selected; a missing contentProvider attribute falls back to
  			// the default owner text.
  			Object cp = this.mainView.selectedWidget.readAttribute("contentProvider");
  			Alert cpAlert = new Alert("Content provider", (cp == null) ? "Example Labs \u00a9 2009" : (String)cp + " \u00a9 2009", null, AlertType.INFO);
  			cpAlert.setTimeout(Alert.FOREVER);
  			this.display.setCurrent(cpAlert, Agent.doScreenChanged(this.mainView));
  		}
  		// Ensure full screen mode is always active
  		this.mainView.setFullScreenMode(true);
  	}
  	catch (Throwable e) {
  		Agent.doLogException(e, 61);
  	}
  }
  
  /** Use a dialog to exit the app */
  public void exitApp() {
  	final Alert exitAlert = new Alert("Confirm", "Are you sure you want to exit the app?", null, AlertType.CONFIRMATION);
  	// No timeout allowed
  	exitAlert.setTimeout(Alert.FOREVER);
  	// Use the Ok command if allowed
  	if (UiHelper.allowBackCommand) exitAlert.addCommand(new Command(Localizer.getLine(0), Command.OK, 1));

  	exitAlert.addCommand(this.backCommand);
  	exitAlert.setCommandListener(new CommandListener() {
  		public void commandAction(Command cmd, Displayable source) {
  			try {
  				// Only an OK-type command exits; every other command returns to the dashboard.
  				if (cmd.getCommandType() == Command.OK) {
  					MobidgetsMain.this.exit();
  				}
  				else {
  					UiHelper.showScreen(MobidgetsMain.this.mainView);
  				}
  			}
  			catch (Throwable e) {
  				Agent.doLogException(e, 75);
  			}
  		}
  	});
  	// The dashboard becomes current once the alert is dismissed.
  	this.display.setCurrent(exitAlert, Agent.doScreenChanged(this.mainView));	
  }
  
  /** Build the dialog contents that displays network traffic */
  public String buildInfoText() {
  	// Holds tenths of a kilobyte: multiplying by 10 before shifting by 10 (dividing by 1024) keeps
  	// one decimal. For example, 3584 bytes gives 35840 >> 10 = 35, shown as "3.5". The int product
  	// stays exact only up to 214748364 bytes.
  	int kbReceived = ImageCache.bytesReceived * 10 >> 10;
  	int kbSent = ImageCache.bytesSent * 10 >> 10;
  	// The total adds the two truncated values, so it can read 0.1 lower than the combined byte
  	// count would give.
  	int totalKb = kbReceived + kbSent;

  	return new StringBuffer()
  		.append(Localizer.getLine(34)).append(":\n")
  		.append(Localizer.getLine(35)).append(" : ").append(kbReceived / 10).append(".").append(kbReceived % 10).append("\n")
  		.append(Localizer.getLine(36)).append(" : ").append(kbSent / 10).append(".").append(kbSent % 10).append("\n")
  		.append(Localizer.getLine(37)).append(" : ").append(totalKb / 10).append(".").append(totalKb % 10)
  		.append("\n\n")
  	.toString();	
  }
  
  /** Ask the footer Snac to open a URL */
  public void displayUrl(String url) {
  	// Without a footer Snac the request is silently ignored.
  	if (DashboardCanvas.footerWidget != null) {
  		// Select the footer Snac
  		this.mainView.selectWidget(DashboardCanvas.footerWidget);
  		// Assemble parameters
  		Vector params = new Vector(1);
  		params.addElement(url);
  		// openUrl receives the path as its single parameter.
  		DashboardCanvas.footerWidget.scripts.callFunction("openUrl", params);
  	}
  }

	/** Load the known keys for special stat events */
	private void loadStatKeys() {
		// Settings entries whose key starts with '_' are stats. Their names are recorded without
		// the prefix, matching what saveStat expects.
		Enumeration names = this.mainView.settingsStore.getValues().keys();
		String key;
		
		while (names.hasMoreElements()) {
			key = (String)names.nextElement();
			if (key.startsWith("_")) {
				this.statKeys.addElement(key.substring(1));
			}
		}
	}
	
	/** Load a stat */
	public int loadStat(String key) {
		// A missing stat reads as 0.
		return this.mainView.settingsStore.getInt("_" + key, 0);
	}
	
	/** Save a stat */
	public void saveStat(String key, int value) {
		// Keeps statKeys free of duplicates when a stat is first written during this run.
		if (!this.statKeys.contains(key)) this.statKeys.addElement(key);
		this.mainView.settingsStore.putInt("_" + key, value);
		// Every save writes the settings store through, so one call costs one flush.
		this.mainView.settingsStore.save(false);
	}
	
	/** Store application duration */
	public void saveAppDuration() {
		// Add total elapsed time
		this.saveStat("d", (int)(this.loadStat("d") + ((System.currentTimeMillis() - this.startTime) / 1000)));
	}
	
	/** Return the engine stats as XML attributes */
	public String getStatEngine() {
		StringBuffer buffer = new StringBuffer();
		String key;
		
		// Update app duration	
		this.saveAppDuration();
		
		Enumeration statNames = this.statKeys.elements();
		while (statNames.hasMoreElements()) {
			key = (String)statNames.nextElement();
			// Avoid Snac-specific stats
			if (key.indexOf("_") != -1) continue;
			// The "app" entry expands to the session count and the total duration.
			if (key.equals("app")) {
				buffer.append(" _s=\"").append(this.loadStat("s")).append("\"");
				buffer.append(" _d=\"").append(this.loadStat("d")).append("\"");
			}
			else {
				buffer.append(" _").append(key).append("=\"").append(this.loadStat(key)).append("\"");
			}
		}
		return buffer.toString();
	}

	/** Return the stats for a single Snac as XML attributes */
	public String getStatWidget(int widgetId) {
		StringBuffer buffer = new StringBuffer();
		String key;
		int split;
		
		Enumeration statKeys = this.statKeys.elements();
		while (statKeys.hasMoreElements()) {
			key  = (String)statKeys.nextElement();
			// Ensure the key belongs to this Snac
			split = key.indexOf("_");
			// Snac stats are keyed "<widgetId>_<name>", compared as the decimal id. For example,
			// "12_views" holding 3 gives ` _views="3"` for widget 12. Stats that are zero or
			// negative are left out.
			if (split == -1 || !key.substring(0, split).equals("" + widgetId)) continue;
			int value = this.loadStat(key);
			if (value > 0) buffer.append(" _").append(key.substring(split + 1)).append("=\"").append(value).append("\"");
		}
		return buffer.toString();
	}

	/** Reset the start time for measuring session duration */
	public void resetStartTime() {
		this.startTime = System.currentTimeMillis();
	}
	
	/** Reset all stats */
	public void resetAllStats() {
		Enumeration names = this.statKeys.elements();
		String key;
		
		while (names.hasMoreElements()) {
			// Stat names are kept without the '_' prefix, so it is added back here. The names stay
			// in statKeys, so later loads of them return 0.
			key = "_" + names.nextElement();
			this.mainView.settingsStore.putInt(key, 0);
			this.mainView.settingsStore.remove(key);
		}
		this.mainView.settingsStore.save(false);
		// Save initial duration
		this.saveStat("d", (int)((System.currentTimeMillis() - this.startTime) / 1000));
		// Start timing again
		this.resetStartTime();
	}
}
