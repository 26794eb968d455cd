/*
 * Runs the game loop and draws each frame of play on a full-screen canvas. runGame blocks its
 * thread, stepping about every 50 ms until running turns false: it moves to the next level when
 * levelDone is set, updates the hero and the enemies, rolls pending points onto the score and
 * recentres the camera, then repaints. restartLevel places the leak, tools and enemies from the
 * map's point tables, and paint draws the map image and the sprites shifted by the map's scroll.
 * The hero and the tests read and write the public fields directly, and keys go either to the
 * pause toggle or to the hero.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas{

	public MapRenderer map;
	public Hero hero;
	/**
	 * Empty until restartLevel fills it with the first entries of enemyPool, so the update and
	 * paint loops do nothing before then.
	 */
	public Enemy[] enemies = new Enemy[0];
	/**
	 * Three tools per level, matching the three x,y pairs that restartLevel reads from the level's
	 * toolPoints.
	 */
	public GrabTool[] grabTools = new GrabTool[3];
	/**
	 * Built once; each level reuses these objects, so an enemy keeps its Random and its bomb from
	 * level to level.
	 */
	private Enemy[] enemyPool;

	private PixelSprite leakSprite;
	private PixelSprite scoreFont;
	private PixelSprite pauseSprite;
	private PixelSprite pauseModeSprite;
	private PixelSprite toolsOkSprite;

	/**
	 * Indexes map's per-level tables; runGame wraps it modulo 10.
	 */
	public int levelIndex;
	/**
	 * paint draws nothing until both ready and running are true.
	 */
	public boolean ready;
	public boolean running;
	/**
	 * Copy of map.scrollY, set together with it in moveCamera.
	 */
	public int scrollY;
	public int score;
	public int pendingPoints; // points still to roll onto the score
	/**
	 * Pixel coordinates, like every posX and posY here; the map tables hold the floor line, so 32
	 * is taken off to get the top of the box.
	 */
	public int leakX; // top left of the leak's 32x32 box
	public int leakY;
	public int caughtCount;
	public boolean levelDone;
	/**
	 * Time of runGame's start; tool start offsets and the enemy respawn timer are measured from
	 * it.
	 */
	public long startTime;
	private boolean paused;
	private boolean gameOver;


	public GameCanvas(){
		super();
		map = new MapRenderer();
		hero = new Hero(this);
		// Pool types are 0, 1, 0, so a level with two enemies gets one of each type.
		enemyPool = new Enemy[]{new Enemy(this, hero, 0), new Enemy(this, hero, 1), new Enemy(this, hero, 0)};
		for (int i = 0; i < grabTools.length; i++)
			grabTools[i] = new GrabTool(this);
		leakSprite = ResourceLoader.getSprite("leak.kspr");
		scoreFont = ResourceLoader.getSprite("game_score_font.kspr");
		pauseSprite = ResourceLoader.getSprite("pause.kspr");
		pauseModeSprite = ResourceLoader.getSprite("pausemode.kspr");
		toolsOkSprite = ResourceLoader.getSprite("toolsok.kspr");
	}


	public final void setScore(int score){
		this.score = score;
	}


	public final void setPaused(boolean paused){
		this.paused = paused;
		repaint();
	}


	/**
	 * Sets the amount runGame rolls on two a frame; 10 points take five frames.
	 */
	public final void collect(int points){
		pendingPoints = points;
	}


	/**
	 * Blocks the calling thread for two seconds while paint shows the localized text, then clears
	 * the flag again.
	 */
	public final void showGameOver(){
		gameOver = true;
		repaint();
		try{
			Thread.sleep(2000); // game over shown
		}catch (Exception e){}
		gameOver = false;
	}


	// A new level (keepCollected false) or the same level again after a lost life.
	public final void restartLevel(boolean keepCollected){
		// Layout: leak x, leak y, then up to three enemy x,y pairs; a negative x ends the enemy
		// list.
		int[] points = map.leakAndEnemyPoints[levelIndex];
		if (!keepCollected){
			// Only a new level redraws the map layer and resets leak and tools, so after a lost
			// life collected tools stay hidden.
			map.drawLayer(levelIndex);
			leakX = points[0];
			leakY = points[1] - 32;
			leakSprite.visible = true;
			int[] tools = map.toolPoints[levelIndex];
			for (int i = 0; i < grabTools.length; i++){
				grabTools[i].posX = tools[i << 1];
				grabTools[i].posY = tools[(i << 1) + 1] - 32;
				// Each tool's start is stored relative to startTime, the same base updateEnemies
				// uses.
				grabTools[i].startOffset = System.currentTimeMillis() - startTime;
				grabTools[i].sprite.visible = true;
			}
			int count = 0;
			// Counts enemy pairs until a negative x or three; with points[2] = 40 and points[4] =
			// -1 the count is 1.
			while (count < 3 && points[2 + (count << 1)] >= 0)
				count++;
			enemies = new Enemy[count];
			System.arraycopy(enemyPool, 0, enemies, 0, count);
		}
		// Hero and enemies go back to their start points on both paths.
		hero.spawnAt(map, levelIndex);
		for (int i = 0; i < enemies.length; i++)
			placeEnemy(enemies[i], i);
		// Centring at once keeps the first frame from drawing with the previous level's scroll.
		moveCamera();
	}


	/**
	 * Resets one enemy to its table position and clears its fall, its visibility and its bomb.
	 */
	private void placeEnemy(Enemy enemy, int index){
		int[] points = map.leakAndEnemyPoints[levelIndex];
		enemy.posX = points[2 + (index << 1)];
		enemy.posY = points[3 + (index << 1)] - 32;
		// An enemy starting in the left half walks right (state 0), otherwise left (state 1); on a
		// 480-pixel map x = 100 gives state 0.
		enemy.state = enemy.posX < (map.pixelWidth >> 1) ? 0 : 1;
		enemy.frame = 0;
		enemy.dead = false;
		enemy.walkSprite.visible = true;
		enemy.bomb.state = 0;
		enemy.bomb.sprite.visible = false;
	}


	private boolean groundAt(int x, int y){
		if (x < 0 || x >= map.pixelWidth)
			return false;
		// Looks at the tile under the pixel just below a 32-pixel body: x = 100, y = 128 gives
		// column 6 and row (161 >> 4) = 10.
		return Hero.contains(map.currentTiles[(x >> 4) + (((y + 32) + 1) >> 4) * map.mapWidth], Hero.groundTiles);
	}


	private void updateEnemies(){
		long now = System.currentTimeMillis() - startTime;
		for (int i = 0; i < enemies.length; i++){
			Enemy enemy = enemies[i];
			// Falling lasts nine frames before the sprite hides; the respawn waits on killTime,
			// not on the frame count.
			if (enemy.state == 3 || enemy.state == 4){ // punched: falls, hides, comes back
				enemy.frame++;
				enemy.posY += 4;
				if (enemy.frame > 8){
					enemy.dead = true;
					enemy.walkSprite.visible = false;
				}
				// Four seconds after the punch the enemy is put back at its table position for
				// index i.
				if (now - enemy.killTime > 4000)
					placeEnemy(enemy, i);
			}
			else{
				if (enemy.state == 0){
					// The probe sits at x + 20 when walking right and x + 11 when walking left; on
					// a floor of columns 18 to 22 (pixels 288 to 367) that keeps x between 276 and
					// 348.
					if (groundAt(enemy.posX + 4 + 16, enemy.posY) && enemy.posX < map.pixelWidth - 32)
						enemy.posX++;
					else
						enemy.state = 1;
				}
				else{
					if (groundAt(enemy.posX - 5 + 16, enemy.posY) && enemy.posX > 0)
						enemy.posX--;
					else
						enemy.state = 0;
				}
				enemy.frame++;
				// A one-in-80 chance each frame drops a bomb, about once every four seconds at 50
				// ms frames.
				if (enemy.random.nextInt(80) == 0)
					enemy.bomb.spawn(enemy.posX, enemy.posY, true);
			}
			// Frames 0 and 1 face right and 2 and 3 face left, alternating every four frames;
			// state 1 at frame 5 gives 2 + 1 = 3.
			enemy.walkSprite.frameIndex = ((enemy.state == 1 || enemy.state == 3) ? 2 : 0) + ((enemy.frame >> 2) & 1);

			Bomb bomb = enemy.bomb;
			if (bomb.state == 1){
				bomb.counter++;
				// counter is compared with the current frame's table entry, so the entries are the
				// counter values at which each frame moves on.
				if (bomb.counter >= bomb.frameTable[bomb.sprite.frameIndex])
					bomb.sprite.frameIndex++;
				// Past the last frame the bomb is spent: frame, state and both visibility flags
				// are reset.
				if (bomb.sprite.frameIndex >= bomb.frameTable.length){
					bomb.sprite.frameIndex = 0;
					bomb.state = 0;
					bomb.visible = false;
					bomb.sprite.visible = false;
				}
			}
		}
	}


	// The camera follows the hero inside the map.
	private void moveCamera(){
		// Centres the hero's 32-pixel box, then clamps to 0 .. map size minus screen size; hero x
		// 420, screen 176, map 480 gives 348, clamped to 304, and a map smaller than the screen
		// gives 0.
		int x = hero.posX + 16 - (getWidth() >> 1);
		int y = hero.posY + 16 - (getHeight() >> 1);
		map.scrollX = Math.max(0, Math.min(x, map.pixelWidth - getWidth()));
		map.scrollY = scrollY = Math.max(0, Math.min(y, map.pixelHeight - getHeight()));
	}


	/**
	 * Blocks until running is set false; the lives are reset and startTime taken before the first
	 * level is built.
	 */
	public final void runGame(){
		hero.resetLives();
		startTime = System.currentTimeMillis();
		levelDone = false;
		restartLevel(false);
		running = true;
		while (running){
			long frameStart = System.currentTimeMillis();
			if (!paused){
				if (levelDone){
					levelDone = false;
					// After level 9 comes level 0.
					levelIndex = (levelIndex + 1) % 10;
					restartLevel(false);
				}
				hero.update();
				updateEnemies();
				if (pendingPoints > 0){
					// Rolls at most two points a frame: 5 pending become 2, 2, 1 over three
					// frames.
					int points = Math.min(pendingPoints, 2);
					pendingPoints -= points;
					setScore(score + points);
				}
				moveCamera();
			}
			repaint();
			try{
				// Aims for 50 ms a frame, but sleeps at least 10 ms even when a frame overran.
				Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - frameStart)));
			}catch (Exception e){}
		}
	}


	/**
	 * Turns map coordinates into screen coordinates by subtracting the scroll.
	 */
	private void drawAt(DirectGraphics dg, PixelSprite sprite, int x, int y){
		sprite.setPosition(x - map.scrollX, y - map.scrollY);
		sprite.draw(dg);
	}


	public final void paint(Graphics g){
		if (!ready || !running)
			return;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.setClip(0, 0, getWidth(), getHeight());
		// The map image is drawn at minus the scroll, so map pixel (scrollX, scrollY) lands at the
		// screen's corner.
		g.drawImage(map.mapImage, -map.scrollX, -map.scrollY, Graphics.TOP | Graphics.LEFT);

		boolean toolsLeft = false;
		for (int i = 0; i < grabTools.length; i++){
			PixelSprite tool = grabTools[i].sprite;
			// Stays false only once every tool sprite is hidden, which brings up the tools-ok
			// sprite below.
			toolsLeft |= tool.visible;
			// Bottom-aligns the sprite in its 32-pixel box: y + 32 - height.
			drawAt(dg, tool, grabTools[i].posX, grabTools[i].posY + 32 - tool.height);
		}
		drawAt(dg, leakSprite, leakX, leakY + 32 - leakSprite.height);
		for (int i = 0; i < enemies.length; i++){
			drawAt(dg, enemies[i].walkSprite, enemies[i].posX, enemies[i].posY);
			drawAt(dg, enemies[i].bomb.sprite, enemies[i].bomb.posX, enemies[i].bomb.posY);
		}
		hero.draw();
		hero.render(dg);

		String digits = String.valueOf(score);
		for (int i = 0; i < digits.length(); i++){
			// Each digit's frame is its value, and digits are right-aligned; score 250 with
			// 8-pixel digits on a 176-wide screen puts the first at 176 - 2 - 24 = 150.
			scoreFont.frameIndex = digits.charAt(i) - '0';
			scoreFont.setPosition(getWidth() - 2 - (digits.length() - i) * scoreFont.width, 3);
			scoreFont.draw(dg);
		}
		pauseSprite.setPosition(getWidth() - pauseSprite.width, getHeight() - pauseSprite.height);
		pauseSprite.draw(dg);
		if (!toolsLeft){
			toolsOkSprite.setPosition(2, getHeight() - toolsOkSprite.height);
			toolsOkSprite.draw(dg);
		}
		if (paused){
			pauseModeSprite.setPosition((getWidth() - pauseModeSprite.width) / 2, (getHeight() - pauseModeSprite.height) / 2);
			pauseModeSprite.draw(dg);
		}
		if (gameOver){
			g.setColor(0xFFFFFF);
			g.setFont(OilRigDeluxe.getBoldFont());
			g.drawString(LocalizedText.getString("GameOver"), getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
		}
	}


	public void keyPressed(int keyCode){
		// Right soft keys toggle the pause at any time; other keys reach the hero only while
		// unpaused.
		if (OilRigDeluxe.containsKey(keyCode, OilRigDeluxe.rightSoftKeys))
			setPaused(!paused);
		else if (!paused)
			hero.onKeyPress(keyCode);
	}


	public void keyReleased(int keyCode){
		// Releases are dropped while paused, like presses.
		if (!paused)
			hero.onKeyRelease(keyCode);
	}
}
