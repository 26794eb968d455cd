/*
 * Runs the MIDlet: initApp loads strings, high scores and the first sprites, then starts a worker
 * thread, and startApp shows the intro canvas only on its first call. The thread's run method
 * plays the splash, the support logo and the animated intro, then loops forever through menu, game
 * and optional high-score name entry. The static key arrays and soundOn are shared with the
 * canvases, and commandAction only releases the thread that is waiting on the name form.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class OilRigDeluxe extends MIDlet implements Runnable, CommandListener{

	public static OilRigDeluxe instance;

	private HighScoreTable highscores;

	private IntroCanvas introScreen;
	private StartMenu startMenu;
	private GameCanvas gameState;

	private Form nameForm;
	private Command acceptCommand;
	/**
	 * Set by commandAction on the UI thread and polled by the game thread, so volatile keeps the
	 * change visible across threads.
	 */
	private volatile boolean nameEntered;

	private Thread gameThread;
	private boolean introShown; // later starts are resumes: the screen the game last set stays

	public static boolean soundOn;

	public static int[] leftKeys = new int[]{Canvas.KEY_NUM4, -3};
	public static int[] rightKeys = new int[]{Canvas.KEY_NUM6,	-4};
	public static int[] upKeys = new int[]{Canvas.KEY_NUM2, -1};
	public static int[] downKeys = new int[]{Canvas.KEY_NUM8, -2};
	public static int[] fireKeys = new int[]{Canvas.KEY_NUM5, -5};
	public static int[] leftSoftKeys = new int[]{-6};
	public static int[] rightSoftKeys = new int[]{-7};
	

	/**
	 * Linear scan that returns true on the first match; an empty array always gives false.
	 */
	public static boolean containsKey(int key, int[] keys){
		for (int i = 0; i < keys.length; i++)
			if (keys[i] == key)
				return true;
		return false;
	}


	public static Font getBoldFont(){
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}


	public void destroyApp(boolean unconditional){
		Display.getDisplay(this).setCurrent(null);
		WRAPPER.verifyAndDestroy(this);
	}


	public void pauseApp(){
		notifyPaused();
	}


	public final void initApp(){
		highscores = new HighScoreTable();
		LocalizedText.loadStrings();

		instance = this;

		ResourceLoader.loadSprites(0);
		introScreen = new IntroCanvas();

		// The thread owns the whole intro, menu and game cycle, which never returns, so that cycle
		// cannot run inside the lifecycle callbacks.
		gameThread = new Thread(this);
		gameThread.start();
	}


	public void startApp(){
		if (!introShown){
			introShown = true;
			Display.getDisplay(this).setCurrent(introScreen);
		}
	}


	@Override
	public void run(){
		// A stored value of 0 means sound on, and any other value turns it off.
		if (RecordStoreHelper.getIntValue("SoundOption") == 0)
			soundOn = true;
		else
			soundOn = false;

		introScreen.showingSplash = true;
		introScreen.repaint();

		try{
			Thread.sleep(2000); // splash logo shown
		}catch (Exception e){}

		introScreen.splashLogo.visible = false;
		introScreen.supportLogo.visible = true;
		introScreen.repaint();

		try{
			Thread.sleep(2000); // support logo shown
		}catch (Exception e){}

		introScreen.showingSplash = false;
		introScreen.frameCounter = 0;

		introScreen.soundPlaying = true;
		try{
			if (soundOn) {
				introScreen.introSound.play(1);
			}
		}catch (Exception e){}

		// intro animation runs as long as the intro sound plays
		while (introScreen.soundPlaying){
			try{
				Thread.sleep(20);
			}catch (Exception e){}

			// The logo drops from four of its heights above the screen, one pixel per frame, and
			// is held at y=3; a 20-pixel logo starts at -80 and reaches 3 at frame 83.
			introScreen.introLogo.setPosition((176 - introScreen.introLogo.width) / 2, -introScreen.introLogo.height * 4 + introScreen.frameCounter);
			if(introScreen.introLogo.y > 3)
				introScreen.introLogo.setPosition((176 - introScreen.introLogo.width) / 2, 3);

			// The background rises from the 208-pixel bottom edge at half speed until its own
			// bottom lines up with the screen bottom.
			introScreen.introBack.setPosition(176 - introScreen.introBack.width, 208 - introScreen.frameCounter / 2);
			if(introScreen.introBack.y < 208 - introScreen.introBack.height)
				introScreen.introBack.setPosition(176 - introScreen.introBack.width, 208 - introScreen.introBack.height);

			// The character starts 104 pixels below the screen and rises one pixel per frame until
			// it sits fully visible at the bottom.
			introScreen.introChar.setPosition(0, 312 - introScreen.frameCounter);
			if(introScreen.introChar.y < 208 - introScreen.introChar.height)
				introScreen.introChar.setPosition(0, 208 - introScreen.introChar.height);

			introScreen.repaint();
		}


		System.gc();

		// load canvases
		ResourceLoader.loadSprites(1);
		gameState = new GameCanvas();
		startMenu = new StartMenu();

		while (true){ // game loop
			// Rebuilt every round so that the list shows scores added after the previous game.
			startMenu.highscoreForm = new Form(LocalizedText.getString("MenuHighscore"));
			for (int i = 0; i < HighScoreTable.highScoreNames.length; i++){
				startMenu.highscoreForm.append((i + 1) + ".  " + HighScoreTable.highScoreNames[i]);
				startMenu.highscoreForm.append("\n" + HighScoreTable.highScoreValues[i] + "\n");
			}
			startMenu.highscoreForm.addCommand(new Command(LocalizedText.getString("Back"), Command.BACK, 1));
			startMenu.highscoreForm.setCommandListener(startMenu);

			Display.getDisplay(this).setCurrent(startMenu);

			// Blocks until the menu starts a game; the menu's first sound flag then becomes the
			// global setting.
			startMenu.waitForStart();

			soundOn = startMenu.soundFlags[0];
			gameState.levelIndex = 0;
			// ready stays false while the level, scroll, map and score are reset, and is set again
			// afterwards.
			gameState.ready = false;
			gameState.scrollY = 0;
			gameState.map.reset();
			gameState.score = 0;
			gameState.setScore(gameState.score);
			gameState.setPaused(false);
			gameState.ready = true;
			gameState.repaint();

			Display.getDisplay(this).setCurrent(gameState);

			// Returns when the game ends, leaving the final score in gameState.score.
			gameState.runGame();

			if (HighScoreTable.qualifiesForHighScore(gameState.score)){
				// Names are limited to 8 characters.
				TextField nameField = new TextField(LocalizedText.getString("EnterName"), "", 8, TextField.ANY);

				nameForm = new Form(LocalizedText.getString("MenuHighscore"));
				nameForm.append(LocalizedText.getString("HighscoreText"));
				nameForm.append(nameField);

				Display.getDisplay(this).setCurrent(nameForm);
				nameForm.setCommandListener(this);
				acceptCommand = new Command(LocalizedText.getString("Accept"), Command.SCREEN, 0);
				nameForm.addCommand(acceptCommand);

				nameEntered = false;
				// Polls every 50 ms until commandAction, fired by the Accept command, sets the
				// flag.
				while (!nameEntered){
					try{
						Thread.sleep(50);
					}catch (Exception e){}
				}

				nameForm = new Form(LocalizedText.getString("MenuHighscore"));
				nameForm.append(LocalizedText.getString("PleaseWait"));
				Display.getDisplay(this).setCurrent(nameForm);

				HighScoreTable.addScore(nameField.getString(), gameState.score);
				highscores.saveScores();
			}
		}
	}


	public void commandAction(Command command, Displayable displayable){
		// Any command on the name form counts as acceptance.
		nameEntered = true;
	}
}
