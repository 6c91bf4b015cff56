package com.qualevan.liriklaguostikatancinta.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Android that Robolectric leaves out: it creates the services that the app
 * starts or binds, hands them the intents the app started, and runs the main looper, the
 * IntentServices' worker threads and AsyncTasks until nothing is left to do. A service that stops
 * itself is destroyed, so the next start creates a new one, as on a device.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric lists bindService's intents among the started ones; a device never starts them. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private final List<Thread> stopping = new ArrayList<>();
    private int startId;

    /** The services named here get their binder registered, so the app's bindService reaches them. */
    @SafeVarargs
    Host(Class<? extends Service>... bound) {
        for (Class<? extends Service> type : bound) {
            IBinder binder = service(type).onBind(new Intent(app, type));
            bindIntents.add(new Intent.FilterComparison(new Intent(app, type)));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, type), new ComponentName(app, type), binder);
        }
    }

    /** The running instance of the service, created first when it isn't running. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Collects the local broadcasts of these actions, sent with category DEFAULT as the app does. */
    List<Intent> record(String... actions) {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** Hands each intent the app started to its service; true when there was one. */
    boolean dispatch() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            any = true;
            try {
                Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
                destroyIfStopped(type.getName(), false);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return any;
    }

    /** Runs everything the app set going until the main looper is idle and nothing new started. */
    void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = dispatch();
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Looper worker = workerLooper(controller.get());
                if (worker != null) {
                    shadowOf(worker).idle();
                }
            }
            flushAsyncTasks();
            for (String name : new ArrayList<>(running.keySet())) {
                destroyIfStopped(name, true);
            }
            for (Thread worker : stopping) {
                try {
                    worker.join(30000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            stopping.clear();
            if (!started && shadowOf(Looper.getMainLooper()).isIdle()
                && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Destroys the service if it stopped itself: at once after stopSelf(), which on a device stops
     * it with intents still queued, but after stopSelf(startId) only once its work is done. An
     * IntentService's onDestroy quits its worker looper, dropping what is queued; settle waits for
     * the intent its worker thread is still handling.
     */
    private void destroyIfStopped(String name, boolean workDone) {
        ServiceController<? extends Service> controller = running.get(name);
        if (shadowOf(controller.get()).isStoppedBySelf() && (workDone || shadowOf(controller.get()).getStopSelfId() == 0)) {
            Looper worker = workerLooper(controller.get());
            if (worker != null) {
                stopping.add(worker.getThread());
            }
            running.remove(name);
            controller.destroy();
        }
    }

    /** Waits until every AsyncTask queued so far has run and posted its result. */
    static void flushAsyncTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        try {
            if (!latch.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("AsyncTasks did not finish");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
