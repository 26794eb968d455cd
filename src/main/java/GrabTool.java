import com.nokia.mid.sound.Sound;

public final class GrabTool {
	public int width,height;
	public PixelSprite sprite;
	public MapRenderer part;
	public long startOffset;

	private Sound grabSound;

	public GameCanvas state;

	public GrabTool(GameCanvas state){
			this.state = state;
			sprite = ResourceLoader.getSprite("tools.kspr");
			this.grabSound = ResourceLoader.loadSound("/res/grab.snd");
		}

	public final boolean isActive()
	{
		return sprite.visible;
	}

	public final int remainingSeconds()
	{
		try{
			if (OilRigDeluxe.soundOn)
			grabSound.play(1);
		} catch (Exception e){}
        sprite.visible = false;
		int timeInSeconds=80-(int)(System.currentTimeMillis()-state.startTime-startOffset)/1000;
		return timeInSeconds<10?10:timeInSeconds;
	}
}
