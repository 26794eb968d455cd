/*
 * Holds a grab pickup sprite tied to the running game; pickUp plays a sound when sound is on,
 * hides the sprite and returns the seconds left.
 */
import com.nokia.mid.sound.Sound;

public final class GrabTool {
	public int posX,posY;
	public PixelSprite sprite;
	public MapRenderer part;
	public long startOffset;

	private Sound grabSound;

	public GameCanvas game;

	public GrabTool(GameCanvas game){
			this.game = game;
			sprite = ResourceLoader.getSprite("tools.kspr");
			this.grabSound = ResourceLoader.loadSound("/res/grab.snd");
		}

	public final boolean isActive()
	{
		return sprite.visible;
	}

	public final int pickUp()
	{
		try{
			if (OilRigDeluxe.soundOn)
			grabSound.play(1);
		} catch (Exception e){}
        sprite.visible = false;
		// Counts 80 s down from game.startTime plus startOffset and never returns less than 10; 75
		// s elapsed gives 5, which is returned as 10.
		int timeInSeconds=80-(int)(System.currentTimeMillis()-game.startTime-startOffset)/1000;
		return timeInSeconds<10?10:timeInSeconds;
	}
}
