/*
 * The start: stands in for a device. It launches MainActivity under Robolectric, the host here,
 * as a device would (create, start, resume), then prints what the engine was sent and what is on
 * screen. Run it with: mvn -B test-compile exec:exec@start
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetia.wherewood.MainActivity;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.EngineLibrary;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() {
		// Like a device without Google's advertising id service, which the Facebook SDK looks for.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("== MainActivity launched, showing " + content.getChildAt(0).getClass().getSimpleName());
		System.out.println("== The engine was sent:");
		for (String call : EngineLibrary.sent) {
			System.out.println("  " + call);
		}
		System.out.println("== Lua received: " + Cocos2dxLuaJavaBridge.calls);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		System.out.println("== Permissions requested: "
				+ (request == null ? "none" : Arrays.toString(request.requestedPermissions)));
		System.out.println("== Requested orientation: " + activity.getRequestedOrientation());
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== Dialog on screen: " + (dialog == null || !dialog.isShowing() ? "none"
				: ((TextView) dialog.findViewById(android.R.id.message)).getText()));
	}
}
