/*
 * Adds the held command to the owner once a task succeeds and sends any failure to the owner's
 * handleError, ignoring start.
 */
import javax.microedition.lcdui.Command;

final class CommandAddCallback implements TaskCallback{

	private final LicenseChecker owner;
	private final Command command;


	public CommandAddCallback( LicenseChecker owner, Command command ){
		this.owner = owner;
		this.command = command;
	}


	public final void onSuccess( ){
		owner.addCommand(command);
	}


	public final void onStart( ){}


	public final void onFailure( Exception reason ){
		owner.handleError(reason);
	}
}
