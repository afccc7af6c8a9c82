/*
 * Checks EventBus dispatch with two recording modules and a null listener between them. Each
 * dispatch method must call the matching hook on every module in the order added, and the null
 * entry adds no call and no failure. The crash path is checked with no screen and with a
 * BitmapAndViewNode, whose view tree must reach the hook as the same object. There is no runner
 * annotation, so the test runs on the plain JVM.
 */
package com.lanviza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.modules.capture.BitmapAndViewNode;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * LanviZaImpl's bus hands each event to its modules' own hooks, in the order the modules were added.
 */
public class EventBusTest {
    /**
     * Records "name hook" for every hook call of both modules, in call order.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Screens passed to onCrash, one per module per dispatch: indexes 0 and 1 belong to the
     * dispatch without a screen, 2 and 3 to the one with a screen.
     */
    final List<BitmapAndViewNode> crashScreens = new ArrayList<>();

    class Module extends LifecycleCallbacks {
        final String name;

        Module(String name) {
            this.name = name;
        }

        @Override public void onStartNewSession(Context context) { calls.add(name + " start"); }
        @Override public void onStartSessionFailure() { calls.add(name + " failure"); }
        @Override public void onStopSession() { calls.add(name + " stop"); }
        @Override public void onLogThrowable(Throwable t) { calls.add(name + " throwable"); }
        @Override public void onLogThrowable(String msg) { calls.add(name + " " + msg); }
        @Override public void onAttachFile(File file) { calls.add(name + " " + file.getName()); }
        @Override public void onCrash(Context context, BitmapAndViewNode screen) {
            calls.add(name + " crash");
            crashScreens.add(screen);
        }
    }

    @Test
    public void eachEventReachesTheModulesHookInOrder() {
        EventBus bus = new EventBus();
        bus.addListener(new Module("a"));
        // A null listener between the two modules; the expected call list shows that it is
        // skipped.
        bus.addListener(null);
        bus.addListener(new Module("b"));

        bus.dispatchOnStartNewSession(null);
        bus.dispatchOnStartSessionFailure();
        bus.dispatchOnLogThrowable(new RuntimeException());
        bus.dispatchOnLogThrowable("text");
        bus.dispatchOnAttachFile(new File("log.txt"));
        bus.dispatchStopSession();
        assertEquals(List.of("a start", "b start", "a failure", "b failure", "a throwable", "b throwable",
                "a text", "b text", "a log.txt", "b log.txt", "a stop", "b stop"), calls);

        // A crash is told with no screen when none was taken, and with the screen's parts when one was.
        calls.clear();
        bus.dispatchOnCrash(null, null);
        ViewNode tree = new ViewNode();
        bus.dispatchOnCrash(null, new BitmapAndViewNode(null, tree));
        assertEquals(List.of("a crash", "b crash", "a crash", "b crash"), calls);
        assertNull(crashScreens.get(0));
        // Index 3 is module b's call from the second dispatch; the very same tree instance must
        // come through.
        assertSame(tree, crashScreens.get(3).getViewNode());
    }
}
