package standin.backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.google.gson.JsonPrimitive;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.mlndata.network.OkNetwork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import okhttp3.OkHttpClient;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in backend on stubs/data for a test and points OkNetwork at it; the device has
 * the push service installed, as most do.
 */
public class BackendRule extends ExternalResource {
	public Backend backend;

	@Override
	protected void before() throws Throwable {
		backend = Backend.start(new File("stubs/data"));
		System.setProperty(OkNetwork.BACKEND_PROPERTY, backend.url());
		final PackageInfo pushService = new PackageInfo();
		pushService.packageName = PushUtils.PUSH_SERVICE_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pushService);
	}

	@Override
	protected void after() {
		backend.stop();
		System.clearProperty(OkNetwork.BACKEND_PROPERTY);
	}

	/** serves the sample app's settings file as [change] edits it */
	public void changeSettings(UnaryOperator<String> change) throws IOException {
		final String path = "/content-api.example/3034/4000/android/settings";
		final String settings = new String(Files.readAllBytes(new File("stubs/data" + path).toPath()), StandardCharsets.UTF_8);
		backend.serve(path + ".gz", change.apply(settings).getBytes(StandardCharsets.UTF_8));
	}

	/** serves the sample app's settings with one more setting, [value] quoted as a JSON string */
	public void addSetting(String name, String value) throws IOException {
		changeSettings(settings -> settings.replace("\"settings\": {",
				"\"settings\": {\n  " + new JsonPrimitive(name) + ": " + new JsonPrimitive(value) + ","));
	}

	public OkNetwork network() {
		return new OkNetwork(new OkHttpClient());
	}
}
