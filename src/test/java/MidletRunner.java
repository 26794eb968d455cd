import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs each test in a MIDlet suite started as the phone starts it: MicroEmulator's Headless
 * host starts WRAPPER from OilRigDeluxe.jad with an in-memory record store, and the test
 * class is loaded again through the MIDlet's class loader, beside the game's own classes. That
 * loader copies the host's own classes too, so the MIDlet is handed to the test as Phone.app.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Headless.main(new String[]{"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                        "--propertiesjad", "OilRigDeluxe.jad", "WRAPPER"});
                MIDlet app = MIDletBridge.getCurrentMIDlet();
                ClassLoader loader = app.getClass().getClassLoader();
                loader.loadClass("Phone").getField("app").set(null, app);
                Class<?> test = loader.loadClass(getTestClass().getName());
                try {
                    test.getMethod(method.getName()).invoke(test.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    // The host ends a MIDlet the test left running, so that the next one starts alone.
                    MIDletContext context = MIDletBridge.getMIDletContext(app);
                    if (context != null)
                        MIDletBridge.getMicroEmulator().notifyDestroyed(context);
                }
            }
        };
    }
}
