import java.util.Random;

public final class Enemy {
	
	
	
	public int frame = 0;
	public Hero game;
	public GameCanvas level;
	public int posX;
	public int posY;
	public MapRenderer tracker;
	public long lastTime;
	public PixelSprite walkSprite;
	public int state;
	public Bomb route;
	public int kind;
	
	public Random random = new Random(System.currentTimeMillis());
	
	public boolean dead;
	
	public long timeAlive;
	
	public Enemy (GameCanvas ll, Hero clgame, int monsterType) {
		
		game = clgame;
		level = ll;
		
		kind = monsterType;
		
		if (kind == 0) {
			walkSprite = ResourceLoader.getSprite("monster_walk.kspr");
			
		} else {
			walkSprite = ResourceLoader.getSprite("pirat_walk.kspr");
		}
		
		
		route = new Bomb();
	}
	
	public final void kill() {
		
		// already dying or dead
		if ((state == 3) || (state == 4)) {
			return;
		}
		
		timeAlive = System.currentTimeMillis() - level.startTime;
		if (kind == 0) {
			level.setScore(level.score+2);
		} else {
			level.setScore(level.score+4);
		}
		
		
		if (state == 1) {
			state = 3;
		} else {
			state = 4;
		}
		
		frame = 0;
		
	}
	

}
