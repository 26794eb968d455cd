/*
 * Holds one enemy's state (position, animation frame, state code, kind-chosen walk sprite and a
 * bomb); kill() scores it, records its kill time and moves it into a terminal state.
 */
import java.util.Random;

public final class Enemy {
	
	
	
	public int frame = 0;
	public Hero hero;
	public GameCanvas game;
	public int posX;
	public int posY;
	public MapRenderer tracker;
	public long lastTime;
	public PixelSprite walkSprite;
	public int state;
	public Bomb bomb;
	public int kind;
	
	public Random random = new Random(System.currentTimeMillis());
	
	public boolean dead;
	
	public long killTime;
	
	public Enemy (GameCanvas game, Hero hero, int monsterType) {
		
		this.hero = hero;
		this.game = game;
		
		kind = monsterType;
		
		// Kind 0 loads the monster sprite; any other kind value gets the pirate sprite.
		if (kind == 0) {
			walkSprite = ResourceLoader.getSprite("monster_walk.kspr");
			
		} else {
			walkSprite = ResourceLoader.getSprite("pirat_walk.kspr");
		}
		
		
		bomb = new Bomb();
	}
	
	public final void kill() {
		
		// already dying or dead
		if ((state == 3) || (state == 4)) {
			return;
		}
		
		// Milliseconds since game.startTime, not wall-clock time.
		killTime = System.currentTimeMillis() - game.startTime;
		if (kind == 0) {
			// Kind 0 scores 2, others 4.
			game.setScore(game.score+2);
		} else {
			game.setScore(game.score+4);
		}
		
		
		// State 1 goes to 3; every other live state goes to 4, so the guard above skips later
		// calls.
		if (state == 1) {
			state = 3;
		} else {
			state = 4;
		}
		
		frame = 0;
		
	}
	

}
