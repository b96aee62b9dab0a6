/*
 * Three static tables, shared by the shadows below, join sessions to controllers by token object.
 * A session is recorded when its callback is set, and each metadata it sets is recorded and pushed
 * to the controllers already built on its token. A controller joins the list when it is
 * constructed and starts from the metadata last recorded for its token. Transport-control calls
 * look up the session by the controller's token and invoke its dispatch method reflectively, so a
 * session whose callback was never set receives nothing. The reset clears all three tables between
 * tests.
 */
package standin;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the system's media session service, the part of the host that Robolectric leaves
 * out: the metadata that a session publishes reaches the controllers made from its token, and their
 * transport controls reach the session's callback, as they do across processes on a device.
 * Registered for every test in robolectric.properties.
 */
public final class MediaSessionHost {
	/**
	 * Keyed by identity, so a session is found only through the very token object it returned;
	 * this table is filled only by setCallback.
	 */
	private static final Map<MediaSession.Token, MediaSession> sessions = new IdentityHashMap<>();
	private static final Map<MediaSession.Token, MediaMetadata> published = new IdentityHashMap<>();
	/**
	 * Entries stay until reset, so the controllers of a finished session are still checked on
	 * every setMetadata.
	 */
	private static final List<MediaController> controllers = new ArrayList<>();

	private MediaSessionHost() {}

	@Implements(MediaSession.class)
	public static class Session extends ShadowMediaSession {
		@RealObject
		private MediaSession session;

		@Implementation
		protected void setCallback(MediaSession.Callback callback, Handler handler) {
			sessions.put(session.getSessionToken(), session);
			// @Direct runs MediaSession's own setCallback rather than this shadow, so the call
			// does not re-enter this method.
			reflector(SessionReflector.class, session).setCallback(callback, handler);
		}

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			published.put(session.getSessionToken(), metadata);
			for (MediaController controller : controllers) {
				// Compared by reference, like the identity maps above.
				if (controller.getSessionToken() == session.getSessionToken()) {
					Shadow.<ShadowMediaController>extract(controller).executeOnMetadataChanged(metadata);
				}
			}
		}

		@Resetter
		public static void reset() {
			// Runs the parent shadow's reset as well as clearing the three tables, so no session,
			// metadata or controller from one test reaches the next.
			ShadowMediaSession.reset();
			sessions.clear();
			published.clear();
			controllers.clear();
		}
	}

	@Implements(MediaController.class)
	public static class Controller extends ShadowMediaController {
		@RealObject
		private MediaController controller;

		@Implementation
		@Override
		protected void __constructor__(Context context, MediaSession.Token token) {
			// The parent constructor runs first, so the controller already holds its token when it
			// is registered and seeded.
			super.__constructor__(context, token);
			controllers.add(controller);
			// Seeds the metadata last published for this token, or null when the session has
			// published none yet.
			setMetadata(published.get(token));
		}
	}

	@Implements(MediaController.TransportControls.class)
	public static class Controls {
		@RealObject
		private MediaController.TransportControls controls;

		@Implementation
		protected void play() { dispatch("dispatchPlay"); }

		@Implementation
		protected void pause() { dispatch("dispatchPause"); }

		@Implementation
		protected void stop() { dispatch("dispatchStop"); }

		@Implementation
		protected void skipToNext() { dispatch("dispatchNext"); }

		@Implementation
		protected void skipToPrevious() { dispatch("dispatchPrevious"); }

		@Implementation
		protected void seekTo(long position) { dispatch("dispatchSeekTo", ClassParameter.from(long.class, position)); }

		/** hands the call to the session of this controller's token, which posts it to its callback */
		private void dispatch(String method, ClassParameter<?>... arguments) {
			// The enclosing MediaController that these transport controls belong to.
			MediaController controller = ReflectionHelpers.getField(controls, "this$0");
			MediaSession session = sessions.get(controller.getSessionToken());
			// No session has set a callback on this token, or a reset cleared it, so the call is
			// dropped.
			if (session == null) return;
			// Prepends the sender to the call's own arguments: seekTo(5000) becomes
			// dispatchSeekTo(RemoteUserInfo, 5000L), with the sender given as the controller's
			// package and this process.
			ClassParameter<?>[] parameters = new ClassParameter<?>[arguments.length + 1];
			parameters[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
					new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid()));
			System.arraycopy(arguments, 0, parameters, 1, arguments.length);
			ReflectionHelpers.callInstanceMethod(session, method, parameters);
		}
	}

	@ForType(MediaSession.class)
	interface SessionReflector {
		@Direct
		void setCallback(MediaSession.Callback callback, Handler handler);
	}
}
