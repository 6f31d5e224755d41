package net.sylenor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: starts the real program once per test JVM (inside the stand-in network), with
 * user.home in a fresh folder holding the stand-in network's sample MP3s, and acts on the FX thread.
 */
public class App {

    public static Stage stage;
    public static FXMLDocumentController controller;
    public static Path home;

    public static synchronized void start() throws Exception {
        // Starts the program only once per test JVM. Being synchronized, two callers cannot both
        // see a null stage and start it twice.
        if (stage != null) {
            return;
        }
        String work = System.getenv("STANDIN_WORK");
        assertTrue(work != null, "run the tests through stubs/network/standin-network.sh");
        home = Files.createTempDirectory("mtpl-home");
        // This throws a NullPointerException if the music folder is missing, because listFiles
        // then gives null.
        for (File mp3 : new File(work, "music").listFiles()) {
            Files.copy(mp3.toPath(), home.resolve(mp3.getName()));
        }
        // Set before the program starts, so its local folder panel opens here; the local panel
        // test checks that the panel shows this path.
        System.setProperty("user.home", home.toString());
        toolkit();
        // Without this, closing the last window would shut down the FX runtime, and every later
        // fx() call would time out.
        Platform.setImplicitExit(false);
        fx(() -> {
            stage = new Stage();
            new MTPlayListEditor().start(stage);
            // the close handler is the controller's own inner class
            Object handler = stage.getOnCloseRequest();
            // The handler's this$0 field holds its enclosing controller, which is the only route
            // to the controller here.
            Field outer = handler.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            controller = (FXMLDocumentController) outer.get(handler);
            return null;
        });
    }

    /** A track with one resource, as the playlist and the servers give them. */
    public static MusicTrack track(String title, String album, String url) {
        MusicTrack mt = new MusicTrack();
        mt.setTitle(title);
        mt.setAlbum(album);
        Res r = new Res();
        r.setValue(url);
        mt.getResources().add(r);
        return mt;
    }

    /** Starts only the JavaFX toolkit, for tests of parts that need its controls. */
    public static synchronized void toolkit() throws Exception {
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // startup throws IllegalStateException if the toolkit is already running, so later
            // callers and other test classes fall through to completing the future themselves.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyStarted) {
            started.complete(null);
        }
        started.get(30, TimeUnit.SECONDS);
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        // Already on the FX thread, the call runs directly. Queuing it and then waiting would
        // block the only thread that could complete it.
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable x) {
                // The failure reaches the caller wrapped in an ExecutionException rather than
                // being lost on the FX thread.
                result.completeExceptionally(x);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void fxRun(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /** Queues the action on the FX thread without waiting, for handlers that open a dialog. */
    public static void later(Runnable run) {
        // A handler that shows a dialog and waits keeps its runLater call from finishing until the
        // dialog closes. Waiting here would therefore stall the test, so dialog() and press() pick
        // it up instead.
        Platform.runLater(run);
    }

    /**
     * Polls every 100 ms for up to 30 s. The condition is read on the FX thread so it sees the
     * controls in a consistent state. It is always checked at least once.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!fx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String id) throws Exception {
        // Gives null when no node has this id. A wrong type shows up as a ClassCastException where
        // the caller assigns the result.
        return fx(() -> (T) stage.getScene().lookup("#" + id));
    }

    public static Object field(String name) throws Exception {
        // This fails with NoSuchFieldException if the controller's private field has another name.
        Field f = FXMLDocumentController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(controller);
    }

    /** Waits for a dialog other than the main window and gives its pane. */
    public static DialogPane dialog() throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        DialogPane[] found = new DialogPane[1];
        waitFor("a dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w != stage && w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                    found[0] = (DialogPane) w.getScene().getRoot();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses the dialog's button with the given text. */
    public static void press(DialogPane pane, String text) throws Exception {
        // The window is read before firing, so the wait is on this dialog closing and a following
        // dialog() call cannot find it again.
        Window window = fx(() -> pane.getScene().getWindow());
        fxRun(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(text)) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
        });
        waitFor("the dialog to close", () -> !window.isShowing());
    }

    /** A key released on the node, as the handlers listen for. */
    public static void key(Node target, KeyCode code, String text) throws Exception {
        fxRun(() -> Event.fireEvent(target, released(code, text)));
    }

    /** The same for a key whose handler opens a dialog: does not wait for it. */
    public static void keyLater(Node target, KeyCode code) {
        later(() -> Event.fireEvent(target, released(code, "")));
    }

    static KeyEvent released(KeyCode code, String text) {
        // Key events are released events. The character and the text both carry the typed letter,
        // for type-ahead.
        return new KeyEvent(KeyEvent.KEY_RELEASED, text, text, code, false, false, false, false);
    }
}
