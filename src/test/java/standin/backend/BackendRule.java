package standin.backend;

import com.obdaro.mlndata.network.OkNetwork;

import java.io.File;

import okhttp3.OkHttpClient;
import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in backend on stubs/data for a test and points OkNetwork at it.
 */
public class BackendRule extends ExternalResource {
	public Backend backend;

	@Override
	protected void before() throws Throwable {
		backend = Backend.start(new File("stubs/data"));
		System.setProperty(OkNetwork.BACKEND_PROPERTY, backend.url());
	}

	@Override
	protected void after() {
		backend.stop();
		System.clearProperty(OkNetwork.BACKEND_PROPERTY);
	}

	public OkNetwork network() {
		return new OkNetwork(new OkHttpClient());
	}
}
