/*
 * Stand-in for the device that runs the app: Robolectric. It launches the launcher activity that
 * the manifest names, as a tap on the app's icon does, and prints the native modules that
 * JavaScript then reaches by name. Run with: mvn -q test -Dtest=AppHost
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.ReactApplication;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> main =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(main, launch).setup().get();
    TreeSet<String> modules = new TreeSet<>(((ReactApplication) activity.getApplication())
        .getReactNativeHost().getReactContext().getNativeModules().keySet());
    System.out.println(activity.getLocalClassName() + " started; JavaScript reaches these "
        + modules.size() + " native modules by name: " + String.join(", ", modules));
  }
}
