package com.privinor.ostthorragnarok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android that Robolectric leaves out: started and bound services reach one real instance
 * each, the media player accepts the app's sources, the station stand-in runs. Run as the app's start with
 * {@code mvn -q test -Dtest=AppHost}: it launches the screen, prints what it shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    static {
        // Robolectric then binds the app's real services (one instance per component).
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private static final Map<Service, Integer> lastStartIds = new HashMap<>();

    /** Sets up the host for a run: the media player and the station. */
    static void install() {
        lastStartIds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        try {
            station.Station.start();
        } catch (IllegalStateException e) {
            // Another run on this machine has the station's port: its station serves the same urls.
        }
    }

    /** Launches the screen as the launcher would and lets it settle. */
    static ActivityController<Audio216236> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Audio216236> controller = Robolectric.buildActivity(Audio216236.class, intent).setup();
        settle();
        return controller;
    }

    /** Delivers started services and posted work until the app is quiet. */
    static void settle() {
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 5; round++) {
            quiet = step() ? 0 : quiet + 1;
            sleep(10);
        }
    }

    /** Settles until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            step();
            sleep(10);
        }
    }

    /** One round of the host's work; true when something happened. */
    static boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            busy = true;
            Service service = service(intent.getComponent());
            int startId = lastStartIds.getOrDefault(service, 0) + 1;
            lastStartIds.put(service, startId);
            service.onStartCommand(intent, 0, startId);
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            destroy(intent.getComponent(), true);
        }
        for (Service service : lastStartIds.keySet().toArray(new Service[0])) {
            // An IntentService stops itself with the id of the last intent it was given.
            if (shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                busy |= destroy(new ComponentName(service, service.getClass()), false);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    /** The running instance of the service, made (and created) when there is none. */
    static Service service(ComponentName component) {
        try {
            Map<ComponentName, Object> records = records();
            Object record = records.get(component);
            if (record == null) {
                Class<?> recordClass = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
                Constructor<?> constructor = recordClass.getDeclaredConstructor(ComponentName.class);
                constructor.setAccessible(true);
                record = constructor.newInstance(component);
                Method create = recordClass.getDeclaredMethod("create");
                create.setAccessible(true);
                create.invoke(record);
                records.put(component, record);
            }
            Field field = record.getClass().getDeclaredField("service");
            field.setAccessible(true);
            return (Service) field.get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys a service that is stopped, unless a client is still bound to it. */
    private static boolean destroy(ComponentName component, boolean byClient) {
        try {
            Object record = records().get(component);
            if (record == null) {
                return false;
            }
            Field connections = record.getClass().getDeclaredField("connections");
            connections.setAccessible(true);
            if (!((java.util.Set<?>) connections.get(record)).isEmpty()) {
                return false;
            }
            Field field = record.getClass().getDeclaredField("service");
            field.setAccessible(true);
            Service service = (Service) field.get(record);
            records().remove(component);
            lastStartIds.remove(service);
            service.onDestroy();
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<ComponentName, Object> records() throws ReflectiveOperationException {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field bound = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
        bound.setAccessible(true);
        Object services = bound.get(instrumentation);
        Field records = services.getClass().getDeclaredField("records");
        records.setAccessible(true);
        return (Map<ComponentName, Object>) records.get(services);
    }

    /**
     * Android's managed dialogs (robolectric.properties names this shadow): Robolectric's Activity prepares a
     * dialog only when it makes it and drops it on removeDialog without dismissing it.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            Reflector.reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Reflector.reflector(Real.class, activity).removeDialog(id);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The start: launches the screen, prints it and saves a screenshot. */
    @Test
    public void start() throws Exception {
        install();
        Activity activity = launch().get();
        until(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null);
        RecyclerView list = activity.findViewById(R.id.recycler);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + text(list.getChildAt(i)));
        }
        System.out.println("Controls: " + text(activity.findViewById(R.id.music_controls)));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The texts and visible buttons of a view tree. */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.widget.ImageButton) {
            return view.getVisibility() == View.VISIBLE ? "[" + view.getContentDescription() + "]" : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
