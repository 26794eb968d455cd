/**
 * Brackets an optional next callback with the owner's beginTask on start and finishTask on success
 * or failure; a failure without a next callback goes to the owner's handleError.
 */
final class ChainedCallback implements TaskCallback{

	private final LicenseChecker owner;
	private final TaskCallback next;


	public ChainedCallback(LicenseChecker owner, TaskCallback next){
		this.owner = owner;
		this.next = next;
	}


	public final void onSuccess( ){
		owner.finishTask();
		if( next != null )
			next.onSuccess();
	}


	public final void onFailure( Exception reason ){
		owner.finishTask();
		if( next != null )
			next.onFailure( reason );
		else
			owner.handleError( reason );
	}


	public final void onStart( ){
		owner.beginTask();
		if( next != null )
			next.onStart();
	}
}
