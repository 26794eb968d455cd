/*
 * Holds back the MIDlet's real start behind a LicenseChecker: the first startApp sets both flags
 * and begins an asynchronous check, and later calls run the superclass start only while the static
 * flag is cleared.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends OilRigDeluxe
{

	private boolean started;
	private static boolean licensed;

	public static void verifyAndDestroy(MIDlet arg)
	{
		if(arg instanceof WRAPPER)
		{
			licensed = true;
			LicenseChecker checker = new LicenseChecker(arg);
			checker.setKey("0000000000000000");
			checker.setApp((WRAPPER) arg);
			checker.verify();
		} else {
			arg.notifyDestroyed();
		}
	}

	public final void finishDestroy(){
		licensed = false;
		notifyDestroyed();
	}

	public void startApp()
	{
		if(started)
		{
			if(!licensed)
			{
				try
				{
					super.startApp();
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			licensed = true;
			started = true;
			LicenseChecker checker = new LicenseChecker(this);
			checker.setKey("0000000000000000");
			checker.setApp(this);
			checker.checkAsync();
		}
	}

	public final void restartApp()
	{
		// This is cleared first so the nested startApp, with started already set, runs the
		// superclass start; init or start exceptions are rethrown as Errors.
		licensed = false;
		try
		{
			super.initApp();
		}
		catch (Exception e)
		{
			throw new Error(e.toString());
		}
		try
		{
			startApp();
		}
		catch (Exception e)
		{
			throw new Error(e.getMessage());
		}
	}
}
