/*
 * Drives each of the program's user-facing jobs end to end through one running window, in the
 * fixed order given by the @Order values. State carries from test to test: the shared stage, the
 * controller's playlist document, the device tree, the LocalDir singleton's current folder and the
 * UPnP service all persist. Most tests therefore begin with newPlayList, and the last test shuts
 * the service down, so it must stay last. Browsing and network work finish after the triggering
 * call returns, so the helpers poll through waitFor on the FX thread instead of asserting at once.
 * Handlers that open a modal dialog are queued with later, so the test thread stays free to find
 * and press the dialog.
 */
package net.sylenor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.WindowEvent;

import net.sylenor.files.LocalDir;
import net.sylenor.playlist.LoadPlayList;
import net.sylenor.playlist.PlayListDocument;
import net.sylenor.upnp.DeviceTreeView;
import net.sylenor.upnp.PlayListView;
import net.sylenor.upnp.UPNPServiceManager;
import net.sylenor.upnp.resolvetrack.TrackToTemp;

import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static net.sylenor.App.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * One test for each of the program's jobs, acting on the running program's own controls against
 * the stand-in media servers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JobsTest {

    /**
     * Friendly names the two media servers advertise; child and hostOf match them exactly.
     */
    static final String MINIDLNA = "Stand-in MiniDLNA";
    static final String GERBERA = "Stand-in Gerbera";

    /**
     * Looked up once in startProgram. Because start() returns early once the stage exists, every
     * test sees the same controls.
     */
    static TreeView<DeviceTreeView> tree;
    static ListView<PlayListView> playList;

    @BeforeAll
    static void startProgram() throws Exception {
        start();
        tree = node("treeView");
        playList = node("listView");
    }

    // ---- helpers acting as a user would

    static TreeItem<DeviceTreeView> child(TreeItem<DeviceTreeView> parent, String title) throws Exception {
        // A one-slot array lets the polling lambda hand its match back; creating the generic array
        // this way is unchecked.
        TreeItem<DeviceTreeView>[] found = new TreeItem[1];
        // Children are added after browsing returns, so this polls every 100 ms for up to 30 s and
        // fails with the title in the message.
        waitFor(title, () -> {
            // Loops over a snapshot so the children list can change without disturbing the
            // iteration; with duplicate titles the first one wins.
            for (TreeItem<DeviceTreeView> c : List.copyOf(parent.getChildren())) {
                if (c.getValue().getValue().equals(title)) {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void select(TreeItem<DeviceTreeView> item) throws Exception {
        fxRun(() -> {
            // A collapsed ancestor hides the item, and getRow gives no usable row for a hidden
            // item, so every ancestor is expanded before selecting.
            for (TreeItem<DeviceTreeView> p = item.getParent(); p != null; p = p.getParent()) {
                p.setExpanded(true);
            }
            // clearAndSelect leaves exactly this row selected, so handlers reading the selection
            // see one item.
            tree.getSelectionModel().clearAndSelect(tree.getRow(item));
        });
    }

    /** Selects the server or container and presses Enter, then waits for the child. */
    static TreeItem<DeviceTreeView> open(TreeItem<DeviceTreeView> parent, String title) throws Exception {
        // Only an item with no children yet is browsed with Enter; an item opened earlier keeps
        // its children and is just searched.
        if (fx(() -> parent.getChildren().isEmpty())) {
            select(parent);
            key(tree, KeyCode.ENTER, "");
        }
        return child(parent, title);
    }

    /**
     * Walks from the root to the server, then opens each title in turn. For morningSong the path
     * is root, MINIDLNA, Music, All Music, Morning Song.
     */
    static TreeItem<DeviceTreeView> track(String server, String... path) throws Exception {
        TreeItem<DeviceTreeView> item = child(fx(tree::getRoot), server);
        for (String title : path) {
            item = open(item, title);
        }
        return item;
    }

    static TreeItem<DeviceTreeView> morningSong() throws Exception {
        return track(MINIDLNA, "Music", "All Music", "Morning Song");
    }

    static void newPlayList() throws Exception {
        // The state is set to new first, so the handler clears the list without the confirmation
        // dialog that unsaved changes raise (see newAsksBeforeDroppingChanges).
        fxRun(() -> {
            ((PlayListDocument) fieldOf("playList")).setState(PlayListDocument.PLAYLIST_NEW);
            controller.newPlayList(null);
        });
    }

    /**
     * Wraps field's checked exception so the lookup can run inside the Runnable and Callable
     * lambdas given to fxRun and fx.
     */
    static Object fieldOf(String name) {
        try {
            return field(name);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    static String text(String id) throws Exception {
        // Throws a ClassCastException if the id belongs to something other than a Label.
        return fx(() -> ((Label) stage.getScene().lookup("#" + id)).getText());
    }

    static MenuItem menu(String text) throws Exception {
        MenuBar bar = node("menuBar");
        // Searches only the direct items of each top-level menu and takes the first exact text
        // match; get() throws if no item matches.
        return fx(() -> bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> i.getText().equals(text)).findFirst().get());
    }

    static Path writeM3U(String name, String text) throws Exception {
        // Written into the temporary home folder, replacing any earlier file of the same name.
        Path p = home.resolve(name);
        Files.writeString(p, text);
        return p;
    }

    static void load(Path m3u) throws Exception {
        // Loads into the controller's own document and the visible list view; the boolean result
        // is ignored here.
        fxRun(() -> new LoadPlayList().loadFile((PlayListDocument) fieldOf("playList"), m3u.toFile(), playList));
    }

    static String hostOf(String friendlyName) throws Exception {
        // Gives the host:port of the device's descriptor URL from the UPnP registry, so tests can
        // build the URLs that server hands out.
        return fx(() -> UPNPServiceManager.getInstance().getUpnpService().getRegistry().getRemoteDevices().stream()
                .filter(d -> d.getDetails().getFriendlyName().equals(friendlyName)).findFirst()
                .map(d -> d.getIdentity().getDescriptorURL().getAuthority()).get());
    }

    static String log() throws Exception {
        TextArea area = node("textArea");
        return fx(area::getText);
    }

    /** A real mouse drag, through the X server, from one node's centre to another's. */
    static void drag(Node from, Node to) throws Exception {
        // Both centres are read on the FX thread as screen coordinates, because xdotool moves the
        // real pointer.
        double[] a = fx(() -> centre(from));
        double[] b = fx(() -> centre(to));
        // Moves to the source and holds button 1 down.
        xdotool("mousemove", (int) a[0], (int) a[1], "mousedown", 1);
        // Ten 50 ms steps let the toolkit see a moving drag instead of a jump. From (100, 200) to
        // (300, 200) the pointer visits x = 120, 140, ..., 300, with each x truncated to an int.
        for (int i = 1; i <= 10; i++) {
            xdotool("mousemove", (int) (a[0] + (b[0] - a[0]) * i / 10), (int) (a[1] + (b[1] - a[1]) * i / 10));
            Thread.sleep(50);
        }
        // Releasing over the target is what triggers the drop.
        xdotool("mouseup", 1);
    }

    static double[] centre(Node n) {
        Bounds b = n.localToScreen(n.getBoundsInLocal());
        return new double[] {b.getCenterX(), b.getCenterY()};
    }

    static void xdotool(Object... args) throws Exception {
        // Each argument is turned into text; inherited IO sends the tool's output to the test log,
        // and any nonzero exit status fails the test.
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        for (int i = 0; i < args.length; i++) {
            cmd[i + 1] = String.valueOf(args[i]);
        }
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** The track's row, clicked first as a user does before dragging it. */
    static Node cellOf(TreeItem<DeviceTreeView> item) throws Exception {
        select(item);
        fxRun(() -> {
            // Cells exist only for rows in view, so the row is scrolled to and laid out before the
            // cell is searched for.
            tree.scrollTo(tree.getRow(item));
            tree.layout();
        });
        // Cells that are not visible are skipped, so only the cell actually showing this item is
        // taken.
        return fx(() -> tree.lookupAll(".tree-cell").stream()
                .filter(c -> c.isVisible() && ((TreeCell<?>) c).getTreeItem() == item).findFirst().get());
    }

    // ---- the jobs

    @Test
    @Order(1)
    void startOpensTheMainWindow() throws Exception {
        assertTrue(fx(stage::isShowing));
        // The window must carry four icons; the text area and the Explore and Search tabs must
        // exist.
        assertEquals(4, fx(() -> stage.getIcons().size()));
        assertNotNull(node("textArea"));
        TabPane tabs = node("mediaSourceTab");
        assertEquals(List.of("Explore", "Search"), fx(() -> tabs.getTabs().stream().map(t -> t.getText()).toList()));
        // The tree's root item is titled Servers.
        assertEquals("Servers", fx(() -> tree.getRoot().getValue().getValue()));
    }

    @Test
    @Order(2)
    void discoveryListsBothServers() throws Exception {
        // Each call waits up to 30 s for discovery to add the server under the root.
        child(fx(tree::getRoot), MINIDLNA);
        child(fx(tree::getRoot), GERBERA);
        assertTrue(log().contains("Remote device available"));
    }

    @Test
    @Order(3)
    void browseByClickEnterAndTypeAhead() throws Exception {
        TreeItem<DeviceTreeView> server = child(fx(tree::getRoot), MINIDLNA);
        select(server);
        Node cell = cellOf(server);
        // A single primary-button click with no modifier keys on the server's row. The next line's
        // wait shows the click browsed the server.
        fxRun(() -> cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        TreeItem<DeviceTreeView> music = child(server, "Music");
        select(music);
        // The same browsing through the Enter key.
        key(tree, KeyCode.ENTER, "");
        TreeItem<DeviceTreeView> album = child(music, "Album");
        TreeItem<DeviceTreeView> manyPages = open(album, "Many Pages");
        open(manyPages, "Filler 0000");
        // Filler 0000 can appear before all of the container's children have arrived, so the count
        // is polled until it reaches 1000.
        waitFor("every page of 1000 tracks", () -> manyPages.getChildren().size() == 1000);
        child(music, "Genre");
        select(album);
        // Type-ahead: with Album selected, releasing G with text "g" must move the selection to
        // the sibling Genre.
        key(tree, KeyCode.G, "g");
        assertEquals("Genre", fx(() -> tree.getSelectionModel().getSelectedItem().getValue().getValue()));
    }

    @Test
    @Order(4)
    void selectingATrackShowsItsInformation() throws Exception {
        select(morningSong());
        assertEquals("Morning Song", text("trackTitleLabel"));
        assertEquals("Alpha Band", text("artistLabel"));
        assertEquals("First Album", text("albumLabel"));
        // Duration is shown as hours:minutes:seconds.milliseconds.
        assertEquals("0:00:20.000", text("durationLabel"));
        // The URI must point at MINIDLNA's own host and port.
        assertTrue(text("uriLabel").startsWith("http://" + hostOf(MINIDLNA) + "/"));
        // Server items report Media Server as their source; local files report This Device
        // (below).
        assertEquals("Media Server", text("trackSourceLabel"));

        ListView<File> local = node("localListView");
        fxRun(() -> local.getSelectionModel().select(home.resolve("Zebra Crossing.mp3").toFile()));
        assertEquals("Zebra Crossing", text("trackTitleLabel"));
        assertEquals("Beta Group", text("artistLabel"));
        assertEquals("This Device", text("trackSourceLabel"));
    }

    @Test
    @Order(5)
    void addByButtonInsertKeyAndDrag() throws Exception {
        // Adds the same track three ways: the Add button, the Insert key and a real drag, then a
        // local file.
        newPlayList();
        Button add = node("addButton");
        select(morningSong());
        fxRun(add::fire);
        assertEquals(1, fx(() -> playList.getItems().size()));

        select(morningSong());
        key(tree, KeyCode.INSERT, "");
        assertEquals(2, fx(() -> playList.getItems().size()));
        // Insert also moves the tree selection on to the next row, here Zebra Crossing.
        assertEquals("Zebra Crossing", fx(() -> tree.getSelectionModel().getSelectedItem().getValue().getValue()));

        drag(cellOf(morningSong()), playList);
        // A drop is handled after the mouse is released, so the count is polled; the dropped track
        // goes to the end, at index 2.
        waitFor("the dropped track", () -> playList.getItems().size() == 3);
        assertEquals("Morning Song", fx(() -> playList.getItems().get(2).getTitle()));

        ListView<File> local = node("localListView");
        fxRun(() -> {
            // Clearing first makes the select a real change, so the selection listener runs even
            // if this file was already selected.
            local.getSelectionModel().clearSelection();
            local.getSelectionModel().select(home.resolve("Zebra Crossing.mp3").toFile());
        });
        fxRun(add::fire);
        assertEquals("Zebra Crossing", fx(() -> playList.getItems().get(3).getTitle()));
        // A local entry's resource is the file's URI.
        assertEquals(home.resolve("Zebra Crossing.mp3").toFile().toURI().toString(),
                fx(() -> playList.getItems().get(3).getMusicTrack().getFirstResource().getValue()));
    }

    @Test
    @Order(6)
    void editThePlayList() throws Exception {
        newPlayList();
        for (String title : new String[] {"Morning Song", "Evening Song", "Zebra Crossing"}) {
            select(track(MINIDLNA, "Music", "All Music", title));
            key(tree, KeyCode.INSERT, "");
        }
        // Both labels are left-padded, and the time label is the total of the three tracks.
        assertEquals("   3", text("playListTracksLabel"));
        assertEquals("   0:01:00", text("playListTimeLabel"));
        // A trailing (*) in the title marks unsaved changes.
        assertTrue(fx(stage::getTitle).endsWith("(*)"));

        fxRun(() -> playList.getSelectionModel().select(2));
        // Up on index 2 turns [Morning, Evening, Zebra] into [Morning, Zebra, Evening]. Down on
        // index 0 then gives [Zebra, Morning, Evening].
        fxRun(((Button) node("upButton"))::fire);
        assertEquals("Zebra Crossing", fx(() -> playList.getItems().get(1).getTitle()));
        fxRun(() -> playList.getSelectionModel().select(0));
        fxRun(((Button) node("downButton"))::fire);
        assertEquals("Morning Song", fx(() -> playList.getItems().get(1).getTitle()));
        // Type-ahead in the list selects Zebra Crossing, now at index 0.
        key(playList, KeyCode.Z, "z");
        assertEquals("Zebra Crossing", fx(() -> playList.getSelectionModel().getSelectedItem().getTitle()));

        fxRun(((Button) node("deleteButton"))::fire);
        assertEquals(2, fx(() -> playList.getItems().size()));
        File edited = home.resolve("edited.m3u").toFile();
        // Saving names the document, so the next edit gives the title edited.m3u(*).
        fxRun(() -> controller.saveFile(edited));
        fxRun(() -> playList.getSelectionModel().select(0));
        key(playList, KeyCode.DELETE, "");
        assertEquals(1, fx(() -> playList.getItems().size()));
        assertEquals("edited.m3u(*)", fx(stage::getTitle));
        fxRun(() -> playList.getSelectionModel().clearSelection());
        // With no row selected the toolbar is disabled, and Delete must leave the list unchanged.
        assertTrue(fx(((ToolBar) node("toolbar"))::isDisable));
        key(playList, KeyCode.DELETE, "");
        assertEquals(1, fx(() -> playList.getItems().size()));
        fxRun(() -> playList.getSelectionModel().select(0));
        Button add = node("addButton");
        // With a playlist row selected, the Add button reads Del From List and removes that row.
        assertEquals("Del From List", fx(add::getText));
        fxRun(add::fire);
        assertEquals(0, fx(() -> playList.getItems().size()));
        assertEquals("   0", text("playListTracksLabel"));
    }

    @Test
    @Order(7)
    void newAsksBeforeDroppingChanges() throws Exception {
        newPlayList();
        select(morningSong());
        key(tree, KeyCode.INSERT, "");
        // Queued with later because the handler waits on its confirmation dialog, so fx would not
        // return until the dialog closed.
        later(() -> controller.newPlayList(null));
        DialogPane confirm = dialog();
        assertEquals("Your changes will be lost", fx(confirm::getHeaderText));
        // No keeps the list; the second round, through the New menu item, answers Yes and clears
        // it.
        press(confirm, "No");
        assertEquals(1, fx(() -> playList.getItems().size()));
        later(() -> menu0("New").fire());
        press(dialog(), "Yes");
        assertEquals(0, fx(() -> playList.getItems().size()));
    }

    /**
     * Same as menu, with the checked exception wrapped for use inside lambdas.
     */
    static MenuItem menu0(String text) {
        try {
            return menu(text);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    @Test
    @Order(8)
    void loadAnM3UAndRejectOneWithoutHeader() throws Exception {
        newPlayList();
        // The EXTINF line carries 125 seconds and "album - title"; only the part after the dash
        // becomes the title.
        Path good = writeM3U("good.m3u", "#EXTM3U\n#EXTINF:125,First Album - Morning Song\nhttp://"
                + hostOf(MINIDLNA) + "/MediaItems/1.mp3\n");
        Path bad = writeM3U("bad.m3u", "#EXTINF:125,First Album - Morning Song\nhttp://x/1.mp3\n");
        PlayListDocument document = (PlayListDocument) field("playList");
        assertTrue(fx(() -> new LoadPlayList().loadFile(document, good.toFile(), playList)));
        assertEquals("Morning Song", fx(() -> playList.getItems().get(0).getTitle()));
        // A successful load records the file in the document.
        assertEquals(good.toFile(), document.getFile());

        // A file without the #EXTM3U header is refused with a message, and the list keeps its one
        // earlier entry.
        assertFalse(fx(() -> new LoadPlayList().loadFile(document, bad.toFile(), playList)));
        assertEquals("#EXTM3U header not found - not a valid m3u file", document.getLastSaveMessage());
        assertEquals(1, fx(() -> playList.getItems().size()));
    }

    @Test
    @Order(9)
    void saveAndSaveAs() throws Exception {
        newPlayList();
        select(morningSong());
        key(tree, KeyCode.INSERT, "");
        Path saved = home.resolve("saved.m3u");
        fxRun(() -> controller.saveFile(saved.toFile()));
        String url = fx(() -> playList.getItems().get(0).getMusicTrack().getFirstResource().getValue());
        // Exact file layout: a header, a blank line, then per track an EXTINF line with whole
        // seconds (20 here) and "album - title", followed by the URL.
        assertEquals("#EXTM3U\n\n#EXTINF:20,First Album - Morning Song\n" + url + "\n", Files.readString(saved));
        assertEquals("saved.m3u", fx(stage::getTitle));

        select(track(MINIDLNA, "Music", "All Music", "Zebra Crossing"));
        key(tree, KeyCode.INSERT, "");
        assertEquals("saved.m3u(*)", fx(stage::getTitle));
        // With a file already set, saving with a null event writes to saved.m3u again and clears
        // the (*).
        fxRun(() -> controller.savePlayList(null));
        assertTrue(Files.readString(saved).endsWith("Second Album - Zebra Crossing\n"
                + fx(() -> playList.getItems().get(1).getMusicTrack().getFirstResource().getValue()) + "\n"));
        assertEquals("saved.m3u", fx(stage::getTitle));
    }

    @Test
    @Order(10)
    void selectingAnUnverifiedEntryReadsItsID3Header() throws Exception {
        newPlayList();
        TreeItem<DeviceTreeView> item = track(GERBERA, "Music", "All Tracks", "Morning Song");
        // The tree item's backing data is the server's MusicTrack; its first resource URL is
        // reused in the playlist file.
        String url = ((MusicTrack) item.getValue().getBackingData()).getFirstResource().getValue();
        // An entry holding only a title and 2 seconds starts unverified.
        load(writeM3U("verify.m3u", "#EXTM3U\n#EXTINF:2,Morning Song\n" + url + "\n"));
        assertFalse(fx(() -> playList.getItems().get(0).isVerified()));
        fxRun(() -> playList.getSelectionModel().select(0));
        PlayListView entry = fx(() -> playList.getItems().get(0));
        // Checked straight after selecting, so the header must be read and the entry updated
        // before the selection handler returns.
        assertTrue(entry.isVerified());
        assertEquals("First Album", entry.getMusicTrack().getAlbum());
        assertEquals("Alpha Band", entry.getMusicTrack().getArtists()[0].getName());
        assertEquals("First Album", text("albumLabel"));
    }

    @Test
    @Order(11)
    void fixBrokenLinksFindsTheAlternative() throws Exception {
        newPlayList();
        track(GERBERA, "Music", "All Tracks", "Morning Song");
        String host = hostOf(GERBERA);
        // The URL keeps GERBERA's host but names object id 999, which the repair must replace with
        // another object id.
        load(writeM3U("broken.m3u", "#EXTM3U\n#EXTINF:2,First Album - Morning Song\nhttp://" + host
                + "/content/media/object_id/999/res_id/0/ext/file.mp3\n"));
        fxRun(menu("Fix Broken Links")::fire);
        // The repair finishes after the menu handler returns, so its result, its log line and the
        // re-enabled Save item are each polled.
        waitFor("the repair", () -> playList.getItems().get(0).isVerified());
        String fixed = fx(() -> playList.getItems().get(0).getMusicTrack().getFirstResource().getValue());
        assertTrue(fixed.startsWith("http://" + host + "/content/media/object_id/"), fixed);
        assertFalse(fixed.contains("/999/"));
        waitFor("the log", () -> log0().contains("Alternative found for track: Morning Song"));
        waitFor("the controls back", () -> !menu0("Save").isDisable());
        // A repaired link counts as an unsaved change.
        assertTrue(fx(stage::getTitle).endsWith("(*)"));
    }

    static String log0() {
        try {
            return log();
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
    }

    @Test
    @Order(12)
    void resetTheDeviceTree() throws Exception {
        // Opening Music gives the server node children, so the reset can be seen to empty it.
        track(MINIDLNA, "Music");
        TreeItem<DeviceTreeView> oldRoot = fx(tree::getRoot);
        fxRun(menu("Reset Tree")::fire);
        assertNotSame(oldRoot, fx(tree::getRoot));
        // child0 does not wait, so the MINIDLNA node must exist, with no children, right after the
        // reset; GERBERA may appear later.
        assertTrue(fx(() -> child0(tree.getRoot(), MINIDLNA).getChildren().isEmpty()));
        child(fx(tree::getRoot), GERBERA);
    }

    /**
     * Non-waiting lookup; get() throws if no child has the title.
     */
    static TreeItem<DeviceTreeView> child0(TreeItem<DeviceTreeView> parent, String title) {
        return parent.getChildren().stream().filter(c -> c.getValue().getValue().equals(title)).findFirst().get();
    }

    @Test
    @Order(13)
    void searchAServerByField() throws Exception {
        TabPane tabs = node("mediaSourceTab");
        fxRun(() -> tabs.getSelectionModel().select(1));
        ChoiceBox<DeviceTreeView> device = node("searchDevice");
        TextField text = node("searchText");
        Button search = node("searchButton");
        ListView<PlayListView> results = node("searchListView");

        // Text made only of a space counts as no text. The error dialog is modal, so search is
        // fired with later.
        fxRun(() -> text.setText(" "));
        later(search::fire);
        DialogPane error = dialog();
        assertEquals("You must enter some search text", fx(error::getContentText));
        press(error, "OK");

        fxRun(() -> {
            device.getSelectionModel().select(device.getItems().stream()
                    .filter(d -> d.getValue().equals(MINIDLNA)).findFirst().get());
            text.setText("Zebra");
        });
        fxRun(search::fire);
        // The Search button stays disabled while a search runs, so results are trusted only once
        // it is enabled again.
        waitFor("a result", () -> !results.getItems().isEmpty() && !search.isDisable());
        assertEquals(List.of("Zebra Crossing"), fx(() -> results.getItems().stream().map(PlayListView::getTitle).toList()));
        int listed = fx(() -> playList.getItems().size());
        // Insert in the results list must not add to the playlist.
        key(results, KeyCode.INSERT, "");
        assertEquals(listed, fx(() -> playList.getItems().size()));

        ChoiceBox<String> field = node("searchField");
        fxRun(() -> {
            field.getSelectionModel().select("Artist");
            text.setText("Page");
        });
        fxRun(search::fire);
        waitFor("every page of results", () -> !search.isDisable());
        // An Artist search for Page must gather all 1000 matches before the button comes back.
        assertEquals(1000, fx(() -> results.getItems().size()));
        fxRun(() -> results.getSelectionModel().select(0));
        assertEquals("Page & Band", text("artistLabel"));

        fxRun(() -> device.getSelectionModel().clearSelection());
        later(search::fire);
        error = dialog();
        assertEquals("You must select a device", fx(error::getContentText));
        press(error, "OK");
        // Returns to the Explore tab for the tests that follow.
        fxRun(() -> tabs.getSelectionModel().select(0));
    }

    @Test
    @Order(14)
    void theLocalDevicePanel() throws Exception {
        ListView<File> local = node("localListView");
        Label dir = node("localDir");
        assertEquals(home.toString(), fx(dir::getText));
        // The folder listing starts in the home folder, with .. as its first entry.
        assertEquals("..", fx(() -> local.getItems().get(0).getName()));

        // new folder through the context menu's item and its dialog
        fxRun(() -> local.getSelectionModel().clearSelection());
        // Selection is cleared first; the context menu's first item is the new-folder action, and
        // its dialog holds one text field.
        MenuItem newFolder = fx(() -> local.getContextMenu().getItems().get(0));
        later(newFolder::fire);
        DialogPane ask = dialog();
        fxRun(() -> ((TextField) ask.lookup(".text-field")).setText("Mix"));
        press(ask, "Create");
        File mix = home.resolve("Mix").toFile();
        assertTrue(mix.isDirectory());
        waitFor("the new folder", () -> local.getItems().contains(mix));

        // into it, download a server track by dropping it on the list, then back up
        fxRun(() -> local.getSelectionModel().select(mix));
        // Enter on a folder moves into it.
        key(local, KeyCode.ENTER, "");
        assertEquals(mix.toString(), fx(dir::getText));
        // Dropping a server track on the local list downloads it into the current folder as title
        // plus .mp3.
        drag(cellOf(morningSong()), local);
        File downloaded = new File(mix, "Morning Song.mp3");
        waitFor("the download", () -> local.getItems().contains(downloaded));
        fxRun(() -> local.getSelectionModel().select(downloaded));
        assertEquals("Alpha Band", text("artistLabel"));
        assertEquals("This Device", text("trackSourceLabel"));

        // delete it with the Delete key and its confirmation
        keyLater(local, KeyCode.DELETE);
        press(dialog(), "Yes");
        assertFalse(downloaded.exists());
        // Index 0 is .., so Enter there moves up one level.
        fxRun(() -> local.getSelectionModel().select(0));
        key(local, KeyCode.ENTER, "");
        assertEquals(home.toString(), fx(dir::getText));

        // up to the root, then the drive list
        while (!fx(dir::getText).equals("/")) {
            fxRun(() -> local.getSelectionModel().select(0));
            key(local, KeyCode.ENTER, "");
        }
        // One more step up leaves the root for the drive list, which holds only / on this system.
        fxRun(() -> local.getSelectionModel().select(0));
        key(local, KeyCode.ENTER, "");
        assertTrue(LocalDir.getInstance().isCurrentDirDriveList());
        assertEquals(List.of(new File("/")), fx(() -> List.copyOf(local.getItems())));
        // LocalDir is a singleton, so the home folder is restored for any later use.
        fxRun(() -> {
            LocalDir.getInstance().downOneDirectory(home.toFile());
            LocalDir.getInstance().readCurrentDirectory(local);
        });
    }

    @Test
    @Order(15)
    void playStopAndSeek() throws Exception {
        select(morningSong());
        MediaView view = node("mediaView");
        Slider progress = node("trackProgress");
        fxRun(((Button) node("playButton"))::fire);
        waitFor("playing", () -> view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING);
        // Playback starts after the button returns, so the status and the slider are both polled.
        waitFor("the slider to move", () -> progress.getValue() > 0);
        fxRun(() -> {
            // The seek is made as a finished drag: value changing on, the new value, then off. The
            // checks treat the slider as a percentage of the 20 s track: 60 maps to about 12 s,
            // hence the wait for 11 s or more, and the end check pairs 19 s with 95.
            progress.setValueChanging(true);
            progress.setValue(60);
            progress.setValueChanging(false);
        });
        waitFor("the seek", () -> view.getMediaPlayer().getCurrentTime().toSeconds() >= 11);
        waitFor("playback and the slider on to the end",
                () -> view.getMediaPlayer().getCurrentTime().toSeconds() >= 19 && progress.getValue() >= 95);
        fxRun(((Button) node("stopButton"))::fire);
        waitFor("stopped", () -> view.getMediaPlayer().getStatus() == MediaPlayer.Status.STOPPED);
    }

    @Test
    @Order(16)
    void aboutBox() throws Exception {
        // Queued with later because the About handler waits on its dialog.
        later(() -> menu0("About").fire());
        DialogPane about = dialog();
        assertEquals("MT PlayList Editor", fx(about::getHeaderText));
        press(about, "OK");
    }

    @Test
    @Order(17)
    void closeAndExitAskFirstThenShutDown() throws Exception {
        // Adding a track leaves unsaved changes, so closing must ask first. The temporary track
        // file must exist before shutdown.
        select(morningSong());
        key(tree, KeyCode.INSERT, "");
        File temp = TrackToTemp.getTempFile();
        assertTrue(temp.exists());
        // The close request is handed straight to the window's handler; answering No must consume
        // it and leave the UPnP router running.
        WindowEvent close = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        later(() -> stage.getOnCloseRequest().handle(close));
        press(dialog(), "No");
        assertTrue(close.isConsumed());
        assertTrue(UPNPServiceManager.getInstance().getUpnpService().getRouter().isEnabled());

        later(() -> menu0("Exit").fire());
        DialogPane confirm = dialog();
        // Yes is fired through later rather than press, so the test thread does not block on the
        // FX thread while shutdown runs.
        later(() -> confirm.getButtonTypes().stream().filter(b -> b.getText().equals("Yes"))
                .forEach(b -> ((Button) confirm.lookupButton(b)).fire()));
        // Polls for up to 100 × 100 ms = 10 s for the router to stop; the temporary file must be
        // gone afterwards.
        for (int i = 0; i < 100 && UPNPServiceManager.getInstance().getUpnpService().getRouter().isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertFalse(UPNPServiceManager.getInstance().getUpnpService().getRouter().isEnabled());
        assertFalse(temp.exists());
    }
}
