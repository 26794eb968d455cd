/*
 * Extends the LCDUI Command with three extra text values (key, hint and alt) that are read back
 * through getters.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {

	private final String key;
	private final String hint;
	private final String alt;
	private final Runnable action;


	/**
	 * This is the shared constructor: label, type and priority go to Command, and the other values
	 * are stored here.
	 */
	private LabeledCommand( String key, int commandType, int priority,
	                        String alt, String hint, String label,
	                        Runnable action )
	{
		super( label, commandType, priority );
		this.key = key;
		this.alt = alt;
		this.hint = hint;

		this.action = null;
	}


	/**
	 * Builds a command that has only alt text; key and hint stay null.
	 */
	public LabeledCommand( String alt, String label,
	                       int commandType, int priority )
	{
		this( null, commandType, priority, alt, null, label, null );
	}


	/**
	 * Sets every text value and passes no action.
	 */
	public LabeledCommand( String key, int commandType, int priority,
	                       String alt, String hint, String label )
	{
		this( key, commandType, priority, alt, hint, label, null );
	}
	
	public final String getKey()
	{
		return key;
	}

	public final String getHint()
	{
		return hint;
	}


	public final String getAlt()
	{
		return alt;
	}

	public final Runnable getAction()
	{
		return action;
	}
}
