/*
 * Shows the main menu as an implicit list and routes each choice. Start releases a thread blocked
 * in waitForStart; high scores, instructions and about switch to their screens. Options shows a
 * sound checkbox whose setting is written to the record store, and exit destroys the MIDlet. Each
 * sub-screen's Back command returns here through the same commandAction. highscoreForm is public,
 * and the high score entry shows whatever form it holds.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * This class displays the start menu of the game
 */
public final class StartMenu extends List implements CommandListener {

  /**
   * Reference to the main class of the game
   */
  private MIDlet midlet = null;

  public Form highscoreForm = null;
  private Form instructionsForm = null;
  private Form aboutForm = null;
  private List optionsList = null;

  // State for checkboxes in options
  public boolean[] soundFlags = new boolean[1];

  // Commands for form
  private Command acceptCommand;

  /**
   * Volatile, so the polling loop in waitForStart sees the write commandAction makes from the UI
   * thread.
   */
  private volatile boolean startRequested = false;


  /**
   * Listen for commands from the menu
   * @param command Command called
   * @param displayable Interface to comunicate with the user
   */
  public final void commandAction(Command command, Displayable displayable) {
    // Both an implicit selection and the accept command report this list as the displayable; the
    // selected index picks the action.
    if (displayable == this) {
      int index = this.getSelectedIndex();
      if (index == 0) {
        // Start requests a collection and sets the flag, then falls through the remaining index
        // checks, none of which match.
        System.gc();
        startRequested = true;
      }
      if (index == 1) {
        Display.getDisplay(midlet).setCurrent(highscoreForm);
        return;
      }
      if (index == 2) {
        Display.getDisplay(midlet).setCurrent(instructionsForm);
        return;
      }
      if (index == 3) {
        Display.getDisplay(midlet).setCurrent(aboutForm);
        return;
      }
      if (index == 4) {
        Display.getDisplay(midlet).setCurrent(optionsList);
        return;
      }
      if (index == 5) {
        Display.getDisplay(midlet).setCurrent(null);
        OilRigDeluxe.instance.destroyApp(true);
        return;
      }
    }
    else if (displayable == highscoreForm) {
      Display.getDisplay(midlet).setCurrent(this);
    }
    else if (displayable == instructionsForm) {
      Display.getDisplay(midlet).setCurrent(this);
    }
    else if (displayable == aboutForm) {
      Display.getDisplay(midlet).setCurrent(this);
    }
    else if (displayable == optionsList) {
      // A checked box stores SoundOption 0 and an unchecked one stores 1; the store is saved at
      // once.
      optionsList.getSelectedFlags(soundFlags);
      Display.getDisplay(midlet).setCurrent(this);
      if (soundFlags[0] == true) {
        RecordStoreHelper.putIntValue("SoundOption", 0);
      }
      else {
        RecordStoreHelper.putIntValue("SoundOption", 1);
      }
      RecordStoreHelper.saveStore();
    }
  }

  public final void waitForStart() {
    // The flag is cleared first, so a start chosen before this call is dropped; the loop then
    // polls every 50 ms until the menu sets it.
    startRequested = false;
    while (!startRequested) {
      try {
        Thread.sleep(50);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Constructor
   */
  public StartMenu() {
    super(LocalizedText.getString("GameTitle"), IMPLICIT);
    midlet = OilRigDeluxe.instance;

    acceptCommand = new Command(LocalizedText.getString("Accept"), Command.SCREEN, 1);

    append(LocalizedText.getString("MenuStart"), null);
    append(LocalizedText.getString("MenuHighscore"), null);
    append(LocalizedText.getString("MenuInstructions"), null);
    append(LocalizedText.getString("MenuAbout"), null);
    append(LocalizedText.getString("MenuOptions"), null);
    append(LocalizedText.getString("MenuExit"), null);

    addCommand(acceptCommand);

    // About Form
    aboutForm = new Form(LocalizedText.getString("MenuAbout"));
    aboutForm.append(LocalizedText.getString("MenuAboutText"));
    aboutForm.addCommand(new Command(LocalizedText.getString("Back"), Command.BACK, 1));
    aboutForm.setCommandListener(this);

    // Options
    optionsList = new List(LocalizedText.getString("MenuOptions"), Choice.MULTIPLE);
    optionsList.append(LocalizedText.getString("MenuOptionsSounds"), null);

    // This first call applies the default false flag; the flags are applied again once soundFlags
    // takes OilRigDeluxe.soundOn.
    optionsList.setSelectedFlags(soundFlags);

    // Back command for options
    optionsList.addCommand(new Command(LocalizedText.getString("Back"), Command.BACK, 1));
    optionsList.setCommandListener(this);

    // Instructions Form
    instructionsForm = new Form(LocalizedText.getString("MenuInstructions"));
    instructionsForm.append(LocalizedText.getString("MenuInstructionsText"));
    instructionsForm.addCommand(new Command(LocalizedText.getString("Back"), Command.BACK, 1));
    instructionsForm.setCommandListener(this);

    this.setCommandListener(this);

    soundFlags[0] = OilRigDeluxe.soundOn;

    optionsList.setSelectedFlags(soundFlags);

  }
}
