import java.util.Random;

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

	private IntroCanvas gameScreen;
	private StartMenu highscoreMenu;
	private GameCanvas gameState;

	private Form nameForm;
	private Command acceptCommand;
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
		new Random();
		highscores = new HighScoreTable();
		LocalizedText.loadStrings();

		instance = this;

		ResourceLoader.loadSprites(0);
		gameScreen = new IntroCanvas();

		gameThread = new Thread(this);
		gameThread.start();
	}


	public void startApp(){
		if (!introShown){
			introShown = true;
			Display.getDisplay(this).setCurrent(gameScreen);
		}
	}


	@Override
	public void run(){
		if (RecordStoreHelper.getIntValue("SoundOption") == 0)
			soundOn = true;
		else
			soundOn = false;

		gameScreen.visible = true;
		gameScreen.repaint();

		try{
			Thread.sleep(2000); // splash logo shown
		}catch (Exception e){}

		gameScreen.splashLogo.visible = false;
		gameScreen.supportLogo.visible = true;
		gameScreen.repaint();

		try{
			Thread.sleep(2000); // support logo shown
		}catch (Exception e){}

		gameScreen.visible = false;
		gameScreen.frameCounter = 0;

		gameScreen.soundPlaying = true;
		try{
			if (soundOn) {
				gameScreen.introSound.play(1);
			}
		}catch (Exception e){}

		// intro animation runs as long as the intro sound plays
		while (gameScreen.soundPlaying){
			try{
				Thread.sleep(20);
			}catch (Exception e){}

			gameScreen.introLogo.setPosition((176 - gameScreen.introLogo.width) / 2, -gameScreen.introLogo.height * 4 + gameScreen.frameCounter);
			if(gameScreen.introLogo.y > 3)
				gameScreen.introLogo.setPosition((176 - gameScreen.introLogo.width) / 2, 3);

			gameScreen.introBack.setPosition(176 - gameScreen.introBack.width, 208 - gameScreen.frameCounter / 2);
			if(gameScreen.introBack.y < 208 - gameScreen.introBack.height)
				gameScreen.introBack.setPosition(176 - gameScreen.introBack.width, 208 - gameScreen.introBack.height);

			gameScreen.introChar.setPosition(0, 312 - gameScreen.frameCounter);
			if(gameScreen.introChar.y < 208 - gameScreen.introChar.height)
				gameScreen.introChar.setPosition(0, 208 - gameScreen.introChar.height);

			gameScreen.repaint();
		}


		System.gc();

		// load canvases
		ResourceLoader.loadSprites(1);
		gameState = new GameCanvas();
		highscoreMenu = new StartMenu();

		while (true){ // game loop
			highscoreMenu.startForm = new Form(LocalizedText.getString("MenuHighscore"));
			for (int i = 0; i < HighScoreTable.highScoreNames.length; i++){
				highscoreMenu.startForm.append((i + 1) + ".  " + HighScoreTable.highScoreNames[i]);
				highscoreMenu.startForm.append("\n" + HighScoreTable.highScoreValues[i] + "\n");
			}
			highscoreMenu.startForm.addCommand(new Command(LocalizedText.getString("Back"), 2, 1));
			highscoreMenu.startForm.setCommandListener(highscoreMenu);

			Display.getDisplay(this).setCurrent(highscoreMenu);

			highscoreMenu.waitForStart();

			soundOn = highscoreMenu.soundFlags[0];
			gameState.levelIndex = 0;
			gameState.ready = false;
			gameState.scrollY = 0;
			gameState.map.reset();
			gameState.score = 0;
			gameState.setScore(gameState.score);
			gameState.setPaused(false);
			gameState.ready = true;
			gameState.repaint();

			Display.getDisplay(this).setCurrent(gameState);

			gameState.runGame();

			if (HighScoreTable.qualifiesForHighScore(gameState.score)){
				nameForm = new Form(LocalizedText.getString("MenuHighscore"));
				TextField nameField = new TextField(LocalizedText.getString("EnterName"), "", 8, TextField.ANY);

				nameForm = new Form(LocalizedText.getString("MenuHighscore"));
				nameForm.append(LocalizedText.getString("HighscoreText"));
				nameForm.append(nameField);

				Display.getDisplay(this).setCurrent(nameForm);
				nameForm.setCommandListener(this);
				acceptCommand = new Command(LocalizedText.getString("Accept"), Command.SCREEN, 0);
				nameForm.addCommand(acceptCommand);

				nameEntered = false;
				while (!nameEntered){
					try{
						Thread.sleep(50);
					}catch (Exception e){}
				}

				nameForm = new Form(LocalizedText.getString("MenuHighscore"));
				nameForm.append(LocalizedText.getString("PleaseWait"));
				Display.getDisplay(this).setCurrent(nameForm);

				HighScoreTable.addScore(nameField.getString(), gameState.score);
				highscores.initScores();
			}
		}
	}


	public void commandAction(Command command, Displayable displayable){
		nameEntered = true;
	}
}
