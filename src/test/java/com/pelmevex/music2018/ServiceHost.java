package com.pelmevex.music2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Plays Android's part under Robolectric, where startService only records the intent: it starts
 * each service intent that the code started, keeping one instance per service class, and idles
 * the main looper so that broadcasts are delivered. It holds none of the services' own logic.
 */
public class ServiceHost {

    final Application application = RuntimeEnvironment.getApplication();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** How many of the sent broadcasts next has handed out. */
    private int seen;

    /** Starts AudioCacheService with START and binds to it. */
    public AudioCacheService startCache() {

        final Intent intent = new Intent(this.application, AudioCacheService.class);
        this.application.startService(new Intent(intent).setAction("com.pelmevex.music2018.AudioCache.action.START"));
        this.step();

        // The binding intent carries no action, and onBind is called straight on the held
        // instance.
        return ((ServiceBinder) this.services.get(AudioCacheService.class.getName()).get().onBind(intent)).getService();
    }

    /** Starts AudioCacheService with an action and one string extra. */
    public void command(String action, String extra, String value) {

        this.application.startService(new Intent(this.application, AudioCacheService.class).setAction(action).putExtra(extra, value));
        this.step();
    }

    /** Starts every service intent recorded so far and runs what the main looper holds. */
    public void step() {

        // The loop checks again after each start, so services that a start command starts are also
        // run here.
        for(Intent intent; (intent = shadowOf(this.application).getNextStartedService()) != null; ) {

            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = this.services.get(name);

            // A service is created only once per class name until stop removes it.
            if(controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch(ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                this.services.put(name, controller);
            }

            // Start ids rise across all services and never reset, so each start gets its own id.
            controller.withIntent(intent).startCommand(0, ++this.startId);
        }

        // Idling runs the work posted to the main looper, which is how sent broadcasts get
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys a running service, so that onDestroy runs; a later start creates a new one. */
    public void stop(Class<? extends Service> serviceClass) {

        // The service has to be running here.
        this.services.remove(serviceClass.getName()).destroy();
        this.step();
    }

    /** The next broadcast sent, or null once timeout_ms pass without one. */
    public Intent next(long timeout_ms) {

        final List<Intent> sent = shadowOf(this.application).getBroadcastIntents();
        final long deadline = System.currentTimeMillis() + timeout_ms;

        // The seen count carries over between calls, so each broadcast is handed out once; the
        // deadline counts from this call.
        while(this.seen >= sent.size()) {

            if(System.currentTimeMillis() > deadline) { return null; }

            try {
                // The short sleep gives other threads time to post work, and step then runs it.
                Thread.sleep(10);
            } catch(InterruptedException e) {
                throw new IllegalStateException(e);
            }
            this.step();
        }

        return sent.get(this.seen++);
    }

    /** Runs until a broadcast that matches is sent, passing over the others. */
    public Intent await(Predicate<Intent> match) {

        // Each wait restarts with every broadcast, so non-matching ones keep this going past ten
        // seconds.
        for(Intent intent; (intent = this.next(10000)) != null; ) {

            if(match.test(intent)) { return intent; }
        }

        throw new AssertionError("no such broadcast within ten seconds");
    }

    public Intent await(String action) {

        return this.await(intent -> action.equals(intent.getAction()));
    }
}
