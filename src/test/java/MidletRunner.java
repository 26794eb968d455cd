import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test in a MIDlet suite started as the phone starts it, in a JVM of its own:
 * MicroEmulator's Headless host starts WRAPPER from OilRigDeluxe.jad with an in-memory record
 * store, and the test class is loaded again through the MIDlet's class loader, beside the
 * game's own classes. That loader copies the host's own classes too, so the MIDlet is handed
 * to the test as Phone.app.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Each test method runs in a fresh JVM through main(), so the game's statics and the
     * emulator's record store start empty.
     */
    protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // The child uses this JVM's java and class path, so it sees the same test and game
                // classes.
                Process phone = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                        "-cp", System.getProperty("java.class.path"), MidletRunner.class.getName(),
                        getTestClass().getName(), method.getName()).redirectErrorStream(true).start();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                InputStream in = phone.getInputStream();
                // The child's output is read to the end before waitFor(). Otherwise a full pipe
                // could block the child.
                for (int b = in.read(); b != -1; b = in.read())
                    output.write(b);
                if (phone.waitFor() != 0) {
                    String text = output.toString();
                    // Only the text from the last marker onward is shown, which is the failure's
                    // stack trace.
                    throw new AssertionError(text.substring(text.lastIndexOf("TEST FAILED")));
                }
            }
        };
    }

    public static void main(String[] args) throws Exception {
        try {
            // Both class directories go on the MIDlet's class path so its loader can load the test
            // classes and Phone.
            Headless.main(new String[]{"--quiet", "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                    "--propertiesjad", "OilRigDeluxe.jad", "WRAPPER"});
            MIDlet app = MIDletBridge.getCurrentMIDlet();
            ClassLoader loader = app.getClass().getClassLoader();
            // Phone and the test class come from the MIDlet's loader, not this one, so they share
            // the game's statics with the running MIDlet.
            loader.loadClass("Phone").getField("app").set(null, app);
            Class<?> test = loader.loadClass(args[0]);
            test.getMethod(args[1]).invoke(test.getDeclaredConstructor().newInstance());
        } catch (Throwable e) {
            System.out.println("TEST FAILED");
            (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace(System.out);
            // The exit code is all the parent reads: 1 means failed, 0 means passed.
            System.exit(1);
        }
        System.exit(0);
    }
}
