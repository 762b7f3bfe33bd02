package stubs;

import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the forum stand-in on a free port for each test and points the app's forum module at it.
 */
public abstract class ForumServerCase {
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.forumManager.module.url = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Whether the avatar's controller asks for the image at the address. */
    public static boolean requests(SimpleDraweeView avatar, String address) {
        return ((PipelineDraweeController) avatar.getController()).isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri(address).build());
    }

    public static boolean showsDefaultAvatar(SimpleDraweeView avatar, int resource) {
        return avatar.getController() == null && shadowOf(avatar.getDrawable()).getCreatedFromResId() == resource;
    }

    /** Runs the main looper while the background tasks work, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
