/*
 * Drives the main window of a playlist editor: tracks found by browsing or searching UPnP media
 * servers, or in a local folder, are added to a playlist by button, Insert key or drag and drop,
 * then saved to or loaded from files. initialize wires the FXML controls, and selection listeners
 * then send each chosen track to showTrackInformation, which fills the details panel and downloads
 * a temporary copy for the play button. While the targetDevices map is non-empty a broken-link
 * repair is running and setButtons keeps the editing controls disabled. Search and repair tasks
 * run on daemon threads and report back through their completion handlers.
 */
package net.sylenor;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import net.sylenor.files.FolderDialogs;
import net.sylenor.files.LocalDir;
import net.sylenor.handlers.HandleTreeSelection;
import net.sylenor.playlist.LoadPlayList;
import net.sylenor.playlist.PlayListDocument;
import net.sylenor.playlist.SavePlayList;
import net.sylenor.upnp.DeviceManager;
import net.sylenor.upnp.DeviceTreeView;
import net.sylenor.upnp.HelperMethods;
import net.sylenor.upnp.PlayListView;
import net.sylenor.upnp.UPNPServiceManager;
import net.sylenor.upnp.resolvetrack.DirectAccessSearchTask;
import net.sylenor.upnp.resolvetrack.DirectAccessTask;
import net.sylenor.upnp.resolvetrack.GetTrack;
import net.sylenor.upnp.resolvetrack.MakeMusicTrackFromFile;
import net.sylenor.upnp.resolvetrack.TrackToTemp;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * Controller for the main FXML file
 *
 */
public class FXMLDocumentController implements Initializable {

    @FXML
    private Button addButton;
    @FXML
    private Button playButton;
    @FXML
    private Button stopButton;
    @FXML
    private Slider trackProgress;
    /**
     * The root layout; its scene supplies the window for dialogs and the title, and the cursor
     * that drag and drop changes.
     */
    @FXML
    private BorderPane borderPane;
    /**
     * Holds the playlist edit buttons; setButtons enables or disables it as a whole, and a
     * disabled toolbar disables every button inside it whatever their own state.
     */
    @FXML
    private ToolBar toolbar;
    @FXML
    private Button deleteButton;
    @FXML
    private Button upButton;
    @FXML
    private Button downButton;
    @FXML
    private Pane trackInformationPane;
    @FXML
    private Label trackTitleLabel;
    @FXML
    private Label artistLabel;
    @FXML
    private Label albumLabel;
    @FXML
    private Label durationLabel;
    @FXML
    private Label composerLabel;
    @FXML
    private Label uriLabel;
    @FXML
    private ImageView albumCover;
    /**
     * Show the playlist's track count and total running time; setButtons rewrites both after each
     * playlist change.
     */
    @FXML
    private Label playListTracksLabel;
    @FXML
    private Label playListTimeLabel;
    /**
     * Log panel handed to the UPnP service manager in initialize; album art failures are appended
     * here as well.
     */
    @FXML
    private TextArea textArea;
    /**
     * Device browse tree, handed to DeviceManager in initialize; the backing data of each node's
     * DeviceTreeView is checked here as a Device, Container or MusicTrack to decide what a key,
     * click or drag does.
     */
    @FXML
    private TreeView<DeviceTreeView> treeView;
    /**
     * The playlist itself: SavePlayList writes these items, LoadPlayList fills them, and
     * setButtons derives the counts and button states from them.
     */
    @FXML
    private ListView<PlayListView> listView;
    @FXML
    private ImageView trackSourceIcon;
    @FXML
    private Label trackSourceLabel;
    @FXML
    private MenuBar menuBar;
    /**
     * Starts fixBrokenLinks; kept disabled while the playlist is empty or a repair is already
     * running.
     */
    @FXML
    private MenuItem brokenLinksMenuItem;
    @FXML
    private MenuItem loadMenuItem;
    @FXML
    private MenuItem newMenuItem;
    @FXML
    private MenuItem saveMenuItem;
    @FXML
    private MenuItem saveAsMenuItem;
    @FXML
    private MenuItem exitMenuItem;
    @FXML
    private MenuItem aboutMenuItem;
    /**
     * Usable only while the Explore tab is shown; the tab listener disables it when Search is
     * selected.
     */
    @FXML
    private MenuItem resetTreeMenuItem;
    @FXML
    private MediaView mediaView;
    /**
     * Tabs choosing the track source; the selected tab's text (Search or Explore) drives both the
     * tab listener and isSearchSelected.
     */
    @FXML
    private TabPane mediaSourceTab;
    /**
     * Results of the last search; the search task receives this view and puts its results in it,
     * and they can be dragged or Insert-ed into the playlist.
     */
    @FXML
    private ListView<PlayListView> searchListView;
    /**
     * Raw ChoiceBox filled with the service manager's device list; validateAndSearch casts the
     * selected item to DeviceTreeView and its backing data to Device.
     */
    @FXML
    private ChoiceBox searchDevice;
    /**
     * Holds the field names set in initialize; the selected string goes to the search task
     * unchanged as the field to match.
     */
    @FXML
    private ChoiceBox searchField;
    @FXML
    private TextField searchText;
    @FXML
    private Button searchButton;
    /**
     * Files of the current local folder as read by LocalDir; an entry named '..' is treated as the
     * way up.
     */
    @FXML
    private ListView<File> localListView;
    @FXML
    private ContextMenu localListMenu;
    @FXML
    private MenuItem localListMenuItemNewFolder;
    @FXML
    private MenuItem localListMenuItemDelete;
    /**
     * Shows the current local folder path, set from the strings LocalDir's navigation calls
     * return.
     */
    @FXML
    private Label localDir;

    
    /**
     * Document state for the playlist (file, change state, last save message); a fresh document
     * replaces it on New, while the tracks themselves live in listView.
     */
    private PlayListDocument playList;
    /**
     * Last tree item selected; drag start, drop, Insert, Enter and the add button read it to find
     * the track or container to act on, and resetTreeControl sets it back to null.
     */
    private TreeItem<DeviceTreeView> currentItem;
    /**
     * URI of the album art now on albumCover, so consecutive tracks from one album do not reload
     * the image; an empty string means the generic cover or none.
     */
    private String currentAlbumURI = "";
    /**
     * These images are loaded in initialize; the three 48-pixel icons mark the source of the shown
     * track, the rest decorate cells and the add button.
     */
    private Image mediaServerIcon = null;
    private Image playListIcon = null;
    private Image musicIcon = null;
    private Image deviceIcon = null;
    private Image addTrackImage = null;
    private Image deleteTrackImage = null;
    private Image folderImage = null;
    private Image driveImage = null;
    private ImageView folderImageView = null;
    /**
     * Single views shared by the add button; showTrackInformation swaps between them as the button
     * switches between adding and deleting.
     */
    private ImageView addTrackImageView = null;
    private ImageView deleteTrackImageView = null;
    private ImageView musicImageView = null;
    private HashMap<String, Device> targetDevices; // used for fix broken links
    private boolean trackPlayable = false; // used to keep track of whether slider is to be updated etc.
    /**
     * Holds the scene cursor from the start of a drag so the drop handlers and the end of the drag
     * can put it back after switching to the MOVE cursor.
     */
    private Cursor standardCursor = Cursor.DEFAULT; // used as we change cursor during drag and drop to indicate where can drop
    private LocalDir localDevice = null; // represents the device instance for the local computer
    
    private long lastKeyPress = -1; // used in tree view search, holds time of last key press
    private StringBuilder searchString = new StringBuilder(""); // used in tree view search
    
    protected int lastLocalListMouseHoverIndex = 0; // updated by mouse listener on list view
    
    // source of the track shown in the track information panel
    private static final int MEDIA_SERVER = 0; 
    /**
     * showTrackInformation(MusicTrack, boolean) maps true to MEDIA_SERVER and false to
     * MEDIA_PLAYLIST; MEDIA_DEVICE is used only for files picked in the local list.
     */
    private static final int MEDIA_PLAYLIST = 1;
    private static final int MEDIA_DEVICE = 2;
    
    // <editor-fold defaultstate="collapsed" desc="Action Handler methods for Playlist Buttons">
    @FXML
    private void deleteButtonAction(ActionEvent event) {
            // Removes the selected playlist row; the button sits on the toolbar, which setButtons
            // enables only while a row is selected. updateStatus refreshes the document's change
            // state before setButtons redraws counts and title.
            int selectedItem = listView.getSelectionModel().getSelectedIndex();
            listView.getItems().remove(selectedItem);
            playList.updateStatus();
            setButtons();
    }
    
    @FXML
    private void upButtonAction(ActionEvent event) {
            // Moves the selected row up by taking out its upper neighbour and reinserting it at
            // the old index: with rows A,B,C and B selected (1), A is removed giving B,C, then put
            // back at 1 giving B,A,C.
            int selectedItem = listView.getSelectionModel().getSelectedIndex();
            if (selectedItem > 0) {
                PlayListView prv = listView.getItems().get(selectedItem - 1);
                listView.getItems().remove(selectedItem - 1);
                listView.getItems().add(selectedItem, prv);
                playList.updateStatus();
                setButtons();
            }
    }
    
    @FXML
    private void downButtonAction(ActionEvent event) {
            // Mirror of the up move: the lower neighbour is removed and inserted at the selected
            // index, so with A,B,C and A selected (0), B is removed and reinserted at 0, giving
            // B,A,C. The last row cannot move down.
            int selectedItem = listView.getSelectionModel().getSelectedIndex();
            if (selectedItem < listView.getItems().size() -1 ) {
                PlayListView prv = listView.getItems().get(selectedItem + 1);
                listView.getItems().remove(selectedItem + 1);
                listView.getItems().add(selectedItem, prv);
                playList.updateStatus();
                setButtons();
            }
        
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Action Handler methods for Menu items">   
    @FXML
    public void exitApplication(ActionEvent event) {
        // Only when the user accepts losing unsaved changes is the temporary track copy deleted
        // and the UPnP service closed before the FX platform stops; on refusal the event is
        // consumed and the window stays open.
        if (confirmedOKToContinue() == true) {
            TrackToTemp.removeTempFile();
            UPNPServiceManager.getInstance().closeService();
            Platform.exit();
        }
        else {
            event.consume();
        }
    }
    
    @FXML
    public void showAboutBox(ActionEvent event) {
        // Builds an information dialog whose expandable area lists build and library details,
        // opened already expanded, and blocks until it is closed.
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle("About");
        alert.setHeaderText("MT PlayList Editor");
        alert.setContentText("(C) 2017 Sam Example\nTrading As Example Software");
        Label version = new Label("Version 1.1.0 2017-04-21");
        version.setTextAlignment(TextAlignment.CENTER);
        Label cling = new Label("Built using Cling (contains LGPL software)");
        cling.setTextAlignment(TextAlignment.CENTER);
        Label cling1 = new Label("Cling homepage http://4thline.org/projects/cling/");
        cling1.setTextAlignment(TextAlignment.CENTER);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(version, 0, 0);
        expContent.add(cling, 0, 1);
        expContent.add(cling1, 0, 2);

        
        alert.getDialogPane().setExpandableContent(expContent);
        alert.getDialogPane().setExpanded(true);
        
        // Set the icon for the dialog
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        // The dialog's own stage gets the application icon; every alert in this class repeats this
        // step.
        stage.getIcons().add(new Image(this.getClass()
                .getResource("/net/sylenor/images/SylenorLogo16.png").toString()));

        alert.showAndWait();
        
    }
    
    @FXML
    void savePlayListAs(ActionEvent event) {
        // Always prompts for a name; a cancelled dialog returns null and nothing is saved.
        File x = chooseFileName();
        if (x != null) {
            saveFile(x);
        }
    }
    
    @FXML
    public void savePlayList(ActionEvent event) {
        // A new playlist, changed or not, has no usable file name yet, so the user is asked for
        // one; any other state saves to the current file.
        if (playList.getState() == PlayListDocument.PLAYLIST_NEW_AND_CHANGED || playList.getState() == PlayListDocument.PLAYLIST_NEW) { 
            // have to choose a name
            File x = chooseFileName();
            if (x != null) {
                saveFile(x);
            }
        }
        else {
            // A document that already has a real file is written back to that same file without
            // asking.
            saveFile(playList.getFile());
        }
    }
    
    public File chooseFileName() {
        // The current document's file seeds both the starting folder and the suggested name; the
        // dialog returns null when the user cancels.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save File");
        fileChooser.setInitialDirectory(playList.getFile().getParentFile());
        fileChooser.setInitialFileName(playList.getFile().getName());
        addFileFilters(fileChooser);
        
        return fileChooser.showSaveDialog(borderPane.getScene().getWindow());
    }
    
    public void saveFile(File playListFile) {
        if (playListFile != null) {
            // The document takes the chosen file before writing, so the title shows the new name
            // whatever the outcome; SavePlayList writes the listView items and returns false on
            // failure, and the dialog then shows the document's last save message.
            playList.setFile(playListFile);
            // Write the new file
            SavePlayList spl = new SavePlayList();
            boolean isOK = spl.SaveFile(playList, listView);
            if (isOK == false) {
                // Show error dialog
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error Dialog");
                alert.setHeaderText("File Did Not Save");
                alert.setContentText(playList.getLastSaveMessage());
                // Set the icon for the dialog
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(this.getClass()
                        .getResource("/net/sylenor/images/SylenorLogo16.png").toString()));
                alert.showAndWait();
            }
        }
        // Runs on every path, even for a null file, so the change marker in the title reflects the
        // result.
        updateWindowTitle();
    }
    
    private void updateWindowTitle() {
        // The root has no scene yet while initialize runs, so the title is set only once it sits
        // in a window; a changed document shows as e.g. 'mix.m3u(*)'.
        if (borderPane != null && borderPane.getScene() != null) {
            Stage primary = (Stage) borderPane.getScene().getWindow();
            if (playList.isDocumentChanged()) {
                primary.setTitle(playList.getFile().getName() + "(*)");
            } else {
                primary.setTitle(playList.getFile().getName());
            }
        }
    }
    
    @FXML
    public void newPlayList(ActionEvent event) {
       // After confirmation the rows are cleared and a fresh document replaces the old one; hiding
       // the details panel also stops any playing track.
       if (confirmedOKToContinue() == true) {
            listView.getItems().clear();
            playList = new PlayListDocument();
            showTrackInformation(null, false);
            setButtons();
        } 
    }
    
    @FXML
    public void loadPlayList(ActionEvent event) {
        // Gives up before any dialog if the user wants to keep unsaved changes.
        if (confirmedOKToContinue() == false) {
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Playlist File");
        fileChooser.setInitialDirectory(playList.getFile().getParentFile());
        fileChooser.setInitialFileName(playList.getFile().getName());
        addFileFilters(fileChooser);
        File x = fileChooser.showOpenDialog(borderPane.getScene().getWindow());
        if (x != null) {
            // LoadPlayList fills listView from the chosen file and updates the document; on false
            // an error dialog shows the document's last message.
            LoadPlayList lpl = new LoadPlayList();
            if (lpl.loadFile(playList, x, listView) == false) {
                // Show error dialog
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error Dialog");
                alert.setHeaderText("Failed to Load PlayList");
                alert.setContentText(playList.getLastSaveMessage());
                // Set the icon for the dialog
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(this.getClass()
                        .getResource("/net/sylenor/images/SylenorLogo16.png").toString()));
                alert.showAndWait();
            }
        }
        // Runs even when the dialog was cancelled, which just leaves title and buttons as they
        // were.
        updateWindowTitle();
        setButtons();
    }
    
    /**
     * Sets extension filters for file chooser
     * @param fc file chooser object
     */
    protected void addFileFilters(FileChooser fc) {
        //Set extension filter
        FileChooser.ExtensionFilter M3UFilter = new FileChooser.ExtensionFilter("M3U files (*.m3u)", "*.m3u");
        FileChooser.ExtensionFilter AllFilter = new FileChooser.ExtensionFilter("any file (*.*)", "*.*");
        // The playlist filter is added first, then a catch-all pattern so files with other
        // extensions can still be picked.
        fc.getExtensionFilters().add(M3UFilter);
        fc.getExtensionFilters().add(AllFilter);
    }
    
    /**
     * Check whether it is OK to change playlists - if there are un-saved changes
     * the user will be asked for confirmation
     * @return true if user wants to proceed
     */
    public boolean confirmedOKToContinue() {
        // Asks only when the document reports changes; returns false just for the No button, true
        // for Yes or an unchanged document.
        if (playList.isDocumentChanged()) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle("Playlist Changes Not Saved");
            alert.setHeaderText("Your changes will be lost");
            alert.setContentText("Do you want to continue?");
            
            // Custom buttons replace the default OK and Cancel, so the answer is checked by
            // identity against buttonNo.
            ButtonType buttonNo = new ButtonType("No");
            ButtonType buttonYes = new ButtonType("Yes");
            
            alert.getButtonTypes().setAll(buttonNo, buttonYes);
            
            // Set the icon for the dialog
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(this.getClass()
                    .getResource("/net/sylenor/images/SylenorLogo16.png").toString()));
            
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == buttonNo) {
                return false;
            }
        }
        return true;
    }
    // </editor-fold>
    
    /**
     * Method to return a handler for the close request of the window
     * @return handler for close request
     */
    public EventHandler<WindowEvent> getCloseRequest() {
        // The returned handler serves as a stage's close request: consuming the event keeps the
        // window open when the user declines, otherwise the UPnP service is closed and the window
        // is allowed to close.
        return new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                if (confirmedOKToContinue()) {
                    UPNPServiceManager.getInstance().closeService();
                } else {
                    we.consume();
                }
            }
        };
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Load initial settings and hook up handlers
        
        // PlayList design
        playList = new PlayListDocument();
        
        // Tree View design
        treeView.setCellFactory(new Callback<TreeView<DeviceTreeView>,TreeCell<DeviceTreeView>>() {
            // Tree cells show the node's text, with the music icon only for tracks; each cell
            // builds its own ImageView because one JavaFX node can sit in only one place in the
            // scene.
            @Override
            public TreeCell<DeviceTreeView> call(TreeView<DeviceTreeView> treeView) {
                return new TreeCell<DeviceTreeView>(){
                    private final ImageView musicImg = new ImageView(musicIcon);
                    @Override
                    protected void updateItem(DeviceTreeView device, boolean empty) {
                        // super.updateItem runs first so the cell's item and empty state are
                        // current; cells are reused, so the empty branch clears the old text and
                        // graphic.
                        super.updateItem(device, empty);
                        if (empty || device == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(device.toString());
                            if (device.getBackingData() instanceof MusicTrack) {
                                setGraphic(musicImg);
                            } else {
                                setGraphic(null);
                            }
                        }
                        // The click handler is replaced on each update so it captures this cell's
                        // current item; it passes that item together with currentItem as it stands
                        // when the click fires.
                        setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                HandleTreeSelection.handleSelection(device, currentItem);
                            }
                        });
                        
                    }
                };
                
            }
            
        });
        
        // Several nodes may be selected, but the listener below follows only the single selected
        // item property.
        treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        treeView.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends TreeItem<DeviceTreeView>> observableValue, 
                        TreeItem<DeviceTreeView> oldItem, TreeItem<DeviceTreeView> newItem) -> {
                    // A cleared selection leaves currentItem as it was.
                    if (newItem == null) {
                        return;
                    }
                    currentItem = newItem;
                    // Display track details
                    if (newItem.getValue().getBackingData() instanceof MusicTrack) {
                       if (currentItem.getValue().getBackingData() instanceof MusicTrack) {
                              showTrackInformation((MusicTrack) currentItem.getValue().getBackingData(), true); 
                        } else {
                           showTrackInformation(null, false);
                        }
                    }
                    // Scrolls the new item's row into view, which matters when type-ahead or
                    // Insert moves the selection from the keyboard.
                    int idx = treeView.getRow(newItem);
                    treeView.scrollTo(idx);
                                   
        });
        
        // Key releases go to treeViewKeyReleased for Enter, Insert and type-ahead search.
        treeView.setOnKeyReleased(event -> {
            treeViewKeyReleased(event, treeView);
        });
        
        // Only the tree and the search list start drags; the playlist and the local list are drop
        // targets.
        treeView.setOnDragDetected(event -> {
            dragDetected(event);
        });

        // A drag that ends anywhere, dropped or not, puts the cursor back.
        treeView.setOnDragDone(event -> {
            borderPane.getScene().setCursor(standardCursor);
        });


        // ListView design
        listView.setCellFactory(new Callback<ListView<PlayListView>, ListCell<PlayListView>>() {

            // Playlist rows show the track title with the music icon.
            @Override
            public ListCell<PlayListView> call(ListView<PlayListView> listView) {
                return new ListCell<PlayListView>(){
                    private final ImageView musicImg = new ImageView(musicIcon);
                    @Override
                    protected void updateItem(PlayListView track, boolean empty) {
                        super.updateItem(track, empty);
                        if (empty || track == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(track.getTitle());
                            setGraphic(musicImg);                            
                        }
                    }
                    
                };
            }
        });
        listView.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends PlayListView> ov, PlayListView old_val, PlayListView new_val) -> {
                    setButtons();
                    // Rows not yet verified (rows added from devices are created verified) have
                    // their header read by GetTrack when selected; only on success is the
                    // refreshed track stored and the row marked verified, so a failed row is tried
                    // again at its next selection.
                    if (new_val != null && new_val.isVerified() == false) {
                        // This item has not been verified yet, so do it now
                        GetTrack gt = new GetTrack();
                        MusicTrack mt = new_val.getMusicTrack();
                        if (gt.getTrackHeader(mt)) {
                           new_val.setMusicTrack(mt);
                           int idx = listView.getItems().indexOf(new_val);
                           listView.getItems().get(idx).setMusicTrack(mt);
                           listView.getItems().get(idx).setVerified(true);
                        }
                    }
                    // Make track visible in list view
                    if (new_val != null) {
                       int idx = listView.getItems().indexOf(new_val);
                    listView.scrollTo(idx);
                    // false selects the playlist source, which turns the add button into a delete
                    // button for this row.
                    showTrackInformation(new_val.getMusicTrack(), false);
                    }
                 });
        
        // The playlist accepts drops only from the tree or the search list (see dragOver), and
        // dropped tracks are appended.
        listView.setOnDragOver(event -> {
            dragOver(event, listView);
        });
        
        listView.setOnDragDropped(event -> {
            dragDropped(event, listView);
        });
        
        // Delete removes the selected row; letters jump to the next title starting with that
        // letter.
        listView.setOnKeyReleased(event -> {
            listViewKeyReleased(event, listView);
        });
  
        // Search List View design
                
        searchListView.setCellFactory(new Callback<ListView<PlayListView>, ListCell<PlayListView>>() {
           
            @Override
            public ListCell<PlayListView> call(ListView<PlayListView> listView) {
                return new ListCell<PlayListView>(){
                    private final ImageView musicImg = new ImageView(musicIcon);
                    @Override
                    protected void updateItem(PlayListView track, boolean empty) {
                        super.updateItem(track, empty);
                        if (empty || track == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(track.getTitle());
                            setGraphic(musicImg);                            
                        }
                    }
                    
                };
            }
        });
        
        // A search result is shown as coming from a media server, so the add button will append
        // it.
        searchListView.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends PlayListView> ov, PlayListView old_val, PlayListView new_val) -> {
                    setButtons();
                    // Make track visible in search list view
                    if (new_val != null) {
                       int idx = searchListView.getItems().indexOf(new_val);
                    searchListView.scrollTo(idx);
                    showTrackInformation(new_val.getMusicTrack(), true);
                    }
                    
                 });
        
        searchListView.setOnDragDetected(event -> {
            dragDetected(event);
        });

        // As for the tree, the end of the drag restores the cursor saved at its start.
        searchListView.setOnDragDone(event -> {
            borderPane.getScene().setCursor(standardCursor);
        });
        
        searchListView.setOnKeyReleased(event -> {
            searchListViewKeyReleased(event);
        });
        
        // Enter in the search box starts the same validated search as the search button.
        searchText.setOnKeyReleased(event -> {
            searchTextOnKeyReleased(event);
        });
        
        // Local device list view
        localListView.setCellFactory(new Callback<ListView<File>, ListCell<File>>() {

            @Override
            public ListCell<File> call(ListView<File> listView) {
                // While LocalDir is listing drives, entries are shown by full path with the drive
                // icon; otherwise by name, with the music icon for files and the folder icon for
                // anything else.
                final ListCell<File> result = new ListCell<File>(){
                    private final ImageView musicImg = new ImageView(musicIcon);
                    private final ImageView folderImg = new ImageView(folderImage);
                    private final ImageView driveImg = new ImageView(driveImage);
                    @Override
                    protected void updateItem(File file, boolean empty) {
                        super.updateItem(file, empty);
                        if (LocalDir.getInstance().isCurrentDirDriveList() && empty == false && file != null) {
                            setText(file.toString());
                            setGraphic(driveImg);
                        }
                        else if (empty == false && file != null) {
                            setText(file.getName());
                            if (file.isFile()) {
                                setGraphic(musicImg);
                            } else {
                                setGraphic(folderImg);
                            }                         
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                    
                };
                // Remember the index of the list cell under the mouse
                result.setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        lastLocalListMouseHoverIndex = result.getIndex();
                    }
                });
                return result;
            }
            
        });
        
        localListView.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends File> ov, File old_val, File new_val) -> {
                    setButtons();
                    // Only files get a track built from their metadata by MakeMusicTrackFromFile;
                    // picking a folder leaves the panel unchanged. The device source keeps the add
                    // button in add mode.
                    if (new_val != null && new_val.isFile()) {
                        // Display track details
                        MusicTrack mt = MakeMusicTrackFromFile.getMusicTrackFromFile(new_val);
                        showTrackInformation(mt, MEDIA_DEVICE);
                    }
                    if (new_val != null) {
                       int idx = localListView.getItems().indexOf(new_val);
                       localListView.scrollTo(idx);
                    }
                 });
        
        // A primary double click opens a folder; see localListViewMouseClick.
        localListView.setOnMouseClicked(event -> {
            localListViewMouseClick(event);
        });
        
        // Local device context menu - set at the list level 
        localListView.setContextMenu(localListMenu);
        
        localListView.setOnKeyReleased(event -> {
            localListViewKeyReleased(event);
        });
        
        // Uses the same acceptance rule as the playlist: only drags from the tree or search list
        // are accepted.
        localListView.setOnDragOver(event -> {
            dragOver(event, listView);
        });
        
        // A drop here downloads the track into the shown folder instead of adding it to the
        // playlist.
        localListView.setOnDragDropped(event -> {
            dragDroppedLocalListView(event);
        });
               
        localListMenuItemNewFolder.setOnAction(event -> {
            localListMenuItemNewFolderAction(event);
        });
        
        localListMenuItemDelete.setOnAction(event -> {
            localListMenuItemDeleteAction(event);
        });
        
        
        // Set the icon for the buttons
        Image image = new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Delete.png"));
        deleteButton.setGraphic(new ImageView(image));
        Image imageu = new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Up.png"));
        upButton.setGraphic(new ImageView(imageu));
        Image imaged = new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Down.png"));
        downButton.setGraphic(new ImageView(imaged));
        Image imagePlay = new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Play.png"));
        playButton.setGraphic(new ImageView(imagePlay));
        Image imageStop = new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Stop.png"));
        stopButton.setGraphic(new ImageView(imageStop));
        addTrackImage =
                new Image(this.getClass().getResourceAsStream("/net/sylenor/images/AddTrack.png"));
        deleteTrackImage =
                new Image(this.getClass().getResourceAsStream("/net/sylenor/images/AddTrack.png"));
        addTrackImageView = new ImageView(addTrackImage);
        deleteTrackImageView = new ImageView(deleteTrackImage);
        Image searchImage =
                new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Search.png"));
        searchButton.setGraphic(new ImageView(searchImage));
        folderImage =
                new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Folder.png"));
        folderImageView = new ImageView(folderImage);
        driveImage =
                new Image(this.getClass().getResourceAsStream("/net/sylenor/images/Harddisk-small.png"));
           
        // Button handlers
        playButton.setOnAction(event -> {
            playButtonAction(event);
        });

        stopButton.setOnAction(event -> {
            stopButtonAction(event);
        });
        
        addButton.setOnAction(event -> {
            addButtonAction(event);
        });
        
        // Attach event to tab selection so it can control the reset tree menu item
        mediaSourceTab.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab t, Tab t1) {
                // Tabs are recognised by their visible text; on Search the device choice is filled
                // from the service manager's current devices and the first one preselected, so a
                // search can run straight away.
                if (t1.getText().equalsIgnoreCase("search")) {
                    resetTreeMenuItem.setDisable(true);
                    // Search tab has been selected so set up dropdown list of devices
                    searchDevice.getItems().clear();
                    searchDevice.setItems(UPNPServiceManager.getInstance().getDevices());
                    if (searchDevice.getItems().size() > 0) {
                        searchDevice.getSelectionModel().selectFirst();
                    }
                }
                else if (t1.getText().equalsIgnoreCase("explore")) {
                    resetTreeMenuItem.setDisable(false);
                }
            }
        });
        
        // These strings go to the search task unchanged as the field name.
        searchField.setItems(FXCollections.observableArrayList(
                "Album",
                "Artist",
                "Genre",
                "Title"));

        searchField.getSelectionModel().selectLast(); // "Title"
        
        searchButton.setOnAction(event -> {
            searchButtonAction(event);
        });
        
        // Attach an event handler to the track progress slider so that 
        // user changes seek the media
        trackProgress.valueProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable ov) {
                // isValueChanging is true while the user moves the thumb, so updates made by
                // updateSliderValues cause no seek. The value is read as a percentage: with a 200
                // s track and the slider at 25, the player seeks to 50 s.
                if (trackProgress.isValueChanging()) {
                    Duration duration = mediaView.getMediaPlayer().getMedia().getDuration();
                    if (duration != null) {
                        mediaView.getMediaPlayer().seek(duration.multiply(trackProgress.getValue() / 100.0));
                    }
                    updateSliderValues();
                }
            }
        });
        
        // Source icons are scaled on load to 48 by 48, ratio kept and without smoothing.
        mediaServerIcon = new javafx.scene.image.Image(this.getClass()
                .getResourceAsStream("/net/sylenor/images/MediaServer.png"),48,48, true, false);
        playListIcon = new javafx.scene.image.Image(this.getClass()
                .getResourceAsStream("/net/sylenor/images/Playlist.png"),48,48, true, false);
        deviceIcon = new javafx.scene.image.Image(this.getClass()
                .getResourceAsStream("/net/sylenor/images/Harddisk.png"),48,48, true, false);
        musicIcon = new javafx.scene.image.Image(this.getClass()
                .getResourceAsStream("/net/sylenor/images/music.png"));
        musicImageView = new javafx.scene.image.ImageView(musicIcon);
        // An empty map means no broken-link repair is running.
        targetDevices = new HashMap<>();
        
        // Sets the first control states, hides the empty details panel and tries the title, which
        // is skipped until the window exists.
        setButtons();
        showTrackInformation(null,false);
        updateWindowTitle();
        
        // Hand the tree view to the device manager
        DeviceManager.getInstance().setDeviceMasterListView(treeView);
        
        // Log box
        UPNPServiceManager.getInstance().setLogPanel(textArea, DeviceManager.getInstance());
        
        // Local folder (device)
        localDevice = LocalDir.getInstance();
        // Fills the local list from LocalDir's current folder and shows its path.
        localDevice.readCurrentDirectory(localListView);
        localDir.setText(localDevice.getDisplayPath());
        
    }

    /**
     * Starts a copy drag from the tree (music tracks only, and not during a repair) or from the
     * search list. The dragboard's plain text only marks the drag: the drop handlers rebuild the
     * track from currentItem or the search selection, not from that text. The scene cursor is
     * saved and set to MOVE; a drop or the end of the drag puts it back.
     */
    private void dragDetected(MouseEvent event) {
        if (event.getSource() == treeView) {
            if (currentItem.getValue().getBackingData() instanceof MusicTrack) {
                if (targetDevices.isEmpty()) { // no dragging while fixing broken links
                    standardCursor = borderPane.getScene().getCursor();
                    borderPane.getScene().setCursor(Cursor.MOVE);
                    Dragboard db = treeView.startDragAndDrop(TransferMode.COPY);
                    HashMap<DataFormat, Object> m = new HashMap<>();
                    m.put(DataFormat.PLAIN_TEXT, currentItem.getValue().getValue());
                    db.setContent(m);
                    event.consume();
                }
            }
        } 
        else if (event.getSource() == searchListView) {
                    standardCursor = borderPane.getScene().getCursor();
                    borderPane.getScene().setCursor(Cursor.MOVE);
                    Dragboard db = searchListView.startDragAndDrop(TransferMode.COPY);
                    HashMap<DataFormat, Object> m = new HashMap<>();
                    m.put(DataFormat.PLAIN_TEXT, searchListView.getSelectionModel().getSelectedItem().getTitle());
                    db.setContent(m);
                    event.consume();
            }
    }

    /**
     * Accepts only copy drags that carry plain text and began in the tree or the search list, so
     * text dragged from other applications or controls is refused.
     */
    private void dragOver(DragEvent event, ListView listView ) {
        Dragboard db = event.getDragboard();
        if (db.hasContent(DataFormat.PLAIN_TEXT)) {
            if ((event.getGestureSource() == treeView || event.getGestureSource() == searchListView)) {
                event.acceptTransferModes(TransferMode.COPY);
            }
        }
    }

    private void dragDropped(DragEvent event, ListView<PlayListView> listView) {

        Dragboard db = event.getDragboard();
        // The cursor is restored here as well as in the source's drag-done handler.
        borderPane.getScene().setCursor(standardCursor);
        PlayListView plv = null;
        if (db.hasContent(DataFormat.PLAIN_TEXT)) {
            // The dropped track is rebuilt from the source's current selection: a tree track is
            // wrapped as verified, while a search result is added as the same object the search
            // list holds.
            if (event.getGestureSource() == treeView) {
                if (currentItem.getValue().getBackingData() instanceof MusicTrack) {
                    plv = new PlayListView((MusicTrack) currentItem.getValue().getBackingData(), true); // item comes from device so is verified
                }
            } 
            if (event.getGestureSource() == searchListView) {
                plv = searchListView.getSelectionModel().getSelectedItem();
            }
        }
        if (plv != null) {
            listView.getItems().add(plv);
            playList.updateStatus();
            setButtons();
            // Reporting completion tells the drag source whether the drop was accepted.
            event.setDropCompleted(true);
        } else {
            event.setDropCompleted(false);
        }
    }
    
    private void dragDroppedLocalListView(DragEvent event) {

        Dragboard db = event.getDragboard();
        borderPane.getScene().setCursor(standardCursor);
        PlayListView plv = null;
        if (db.hasContent(DataFormat.PLAIN_TEXT)) {
            if (event.getGestureSource() == treeView) {
                if (currentItem.getValue().getBackingData() instanceof MusicTrack) {
                    plv = new PlayListView((MusicTrack) currentItem.getValue().getBackingData(), true); // item comes from device so is verified
                }
            } 
            if (event.getGestureSource() == searchListView) {
                plv = searchListView.getSelectionModel().getSelectedItem();
            }
        }
        if (plv != null) {
            // do the download
            if (TrackToTemp.download(plv.getMusicTrack(), LocalDir.getInstance().getDisplayPath())) {
                localDevice.readCurrentDirectory(localListView);
            }
            setButtons();
            event.setDropCompleted(true);
        } else {
            event.setDropCompleted(false);
        }
    }
    
    /**
     * Handles three cases in order: Enter on a device or container, Insert on a track, then any
     * printable character for type-ahead; each of them consumes the event.
     */
    private void treeViewKeyReleased(KeyEvent event, TreeView<DeviceTreeView> treeView) {
        if (event.isConsumed()) {
            return;
        }
        if (event.getCode() == KeyCode.ENTER && (
                currentItem.getValue().getBackingData() instanceof Container ||
                            currentItem.getValue().getBackingData() instanceof Device )) {
                // A node with no children is passed to HandleTreeSelection, the same call a mouse
                // click makes; a node that has children just toggles open or shut.
                if (currentItem.getChildren().size() < 1) {
                    HandleTreeSelection.handleSelection(currentItem.getValue(), currentItem);
                } else {
                    if (currentItem.isExpanded()) {
                        currentItem.setExpanded(false);
                    } else {
                        currentItem.setExpanded(true);
                    }
                }
                event.consume();
                return;
        }
                if (event.getCode() == KeyCode.INSERT &&
                        (currentItem.getValue().getBackingData() instanceof MusicTrack)) {
                    PlayListView plv = new PlayListView((MusicTrack) currentItem.getValue().getBackingData(), true); // item was selected from device, so is verified
                    listView.getItems().add(plv);
                    playList.updateStatus();
                    setButtons(); 
                    event.consume();
                    // Bump selection down one item
                    TreeItem<DeviceTreeView> ti = currentItem.nextSibling();
                    if (ti != null) {
                        treeView.getSelectionModel().select(ti);
                    }
                    return;
                }
                String ch = event.getText().toLowerCase();
                // Only printable characters from space up to 'z' extend the search; higher code
                // points are ignored.
                if (!ch.isEmpty() && ch.charAt(0) > 31 && ch.charAt(0) <= 122) {
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Keys within 2000 ms of the previous one extend the prefix: 'b' then 'e' a
                    // second later searches for 'be', while after a three-second pause 'c' starts
                    // again as 'c'. The starting lastKeyPress of -1 makes the first key always
                    // begin afresh.
                    if ((now - lastKeyPress) < 2000) {
                        searchString.append(ch); // if within a 2 second limit build search string
                    } else {
                        searchString = new StringBuilder(ch);
                    }
                    lastKeyPress = now;
                    event.consume();                    
                    // Starting from the current selection search siblings for same char
                    boolean found = false;
                    TreeItem<DeviceTreeView> ti;
                    // Only siblings of the current item are searched and the current item itself
                    // is never tested; the lower-cased display value is matched against the
                    // prefix.
                    for (ti = currentItem.nextSibling(); ti != null && !ti.equals(currentItem); ti = ti.nextSibling()) {
                        if (ti.getValue().getValue().toLowerCase().startsWith(searchString.toString())) {
                                treeView.getSelectionModel().select(ti);
                                found = true;
                                break;
                        }
                    }
                    if (!found) {// not found after the selection, so search before it
                        // Walking backward from the current item picks the nearest earlier match,
                        // not the first sibling in the list.
                        for (ti = currentItem.previousSibling(); ti != null && !ti.equals(currentItem); ti = ti.previousSibling()) {
                            if (ti.getValue().getValue().toLowerCase().startsWith(searchString.toString())) {
                                treeView.getSelectionModel().select(ti);
                                break; // from loop
                            }
                        }
                    }
                }
    }
    
    private void listViewKeyReleased(KeyEvent event, ListView<PlayListView> listView) {
               if (event.isConsumed()) {
                   return;
               }
               if (event.getCode() == KeyCode.DELETE) {
                   // With nothing selected the index is -1 and nothing is removed; like the delete
                   // button, the document status is refreshed.
                   int selectedItem = listView.getSelectionModel().getSelectedIndex();
                   if (selectedItem > -1) {
                       listView.getItems().remove(selectedItem);
                       playList.updateStatus();
                   }
                   setButtons();
                   event.consume();
                   return;
               }
               String ch = event.getText().toLowerCase();
               // Unlike the tree, only the first letter is matched and a space does not count, as
               // the check starts above 32.
               if (!ch.isEmpty() && ch.charAt(0) > 32 && ch.charAt(0) <= 122) {
                   // The scan starts after the selection, wraps to 0 and stops back at the
                   // selected row: with five rows and row 3 selected it tests 4, 0, 1, 2. With
                   // nothing selected (-1) it tests 0 to the end once.
                   int track = listView.getSelectionModel().getSelectedIndex() + 1;
                   PlayListView newSelection = null;
                   while (track !=  listView.getSelectionModel().getSelectedIndex()) {
                       if (track >= listView.getItems().size()) {
                           if (listView.getSelectionModel().getSelectedIndex() < 0) {
                               break; // nothing selected, so one pass is enough
                           }
                           track = 0;
                           continue;
                       }
                       if (listView.getItems().get(track).getTitle().toLowerCase().charAt(0) == ch.charAt(0)) {
                           newSelection = listView.getItems().get(track);
                           break;
                       }
                        track++;
                    }
                   listView.getSelectionModel().select(newSelection);
               }
    } 
    
    private void searchListViewKeyReleased(KeyEvent event) {
               if (event.isConsumed()) {
                   return;
               }
               // Insert appends the selected search result itself, so the same object is then held
               // by both lists.
               if (event.getCode() == KeyCode.INSERT) {
                   // If nothing is selected, nothing is added.
                   PlayListView plv = searchListView.getSelectionModel().getSelectedItem();
                   if (plv != null) {
                       listView.getItems().add(plv);
                       playList.updateStatus();
                       setButtons();
                   }
                   event.consume();
                   return;
               }
               // Same first-letter type-ahead with wrap-around as the playlist, applied to result
               // titles.
               String ch = event.getText().toLowerCase();
               if (!ch.isEmpty() && ch.charAt(0) > 32 && ch.charAt(0) <= 122) {
                   int track = searchListView.getSelectionModel().getSelectedIndex() + 1;
                   PlayListView newSelection = null;
                   while (track !=  searchListView.getSelectionModel().getSelectedIndex()) {
                       if (track >= searchListView.getItems().size()) {
                           if (searchListView.getSelectionModel().getSelectedIndex() < 0) {
                               break; // nothing selected, so one pass is enough
                           }
                           track = 0;
                           continue;
                       }
                       if (searchListView.getItems().get(track).getTitle().toLowerCase().charAt(0) == ch.charAt(0)) {
                           newSelection = searchListView.getItems().get(track);
                           break;
                       }
                        track++;
                    }
                   searchListView.getSelectionModel().select(newSelection);
               }
    }
    
    private void localListViewKeyReleased(KeyEvent event) {
               if (event.isConsumed()) {
                   return;
               }
               if (event.getCode() == KeyCode.DELETE) {
                   // Delete and the plus keys reuse the context-menu actions, passing null since
                   // those actions do not read the event.
                   localListMenuItemDeleteAction(null);
                   event.consume();
                   return;
               }
                // ADD is the numeric keypad plus, PLUS the main keyboard key.
                if (event.getCode() == KeyCode.PLUS || event.getCode() == KeyCode.ADD) {
                   localListMenuItemNewFolderAction(null);
                   event.consume();
                   return;
               } 
               if (event.getCode() == KeyCode.ENTER && localListView.getSelectionModel().getSelectedItem() != null
                       && localListView.getSelectionModel().getSelectedItem().isDirectory()) {
                   // A directory named '..' moves up and any other directory is entered; the
                   // returned display path goes to the label before the list is reread.
                   if (localListView.getSelectionModel().getSelectedItem().getName().equals("..")) {
                       localDir.setText(localDevice.upOneDirectory());
                   } else {
                       localDir.setText(localDevice.downOneDirectory(localListView.getSelectionModel().getSelectedItem()));
                   }
                   localDevice.readCurrentDirectory(localListView);
                   event.consume();
                   return;
               }
               String ch = event.getText().toLowerCase();
               // Type-ahead matches the first letter of file names with the same wrap-around scan
               // as the playlist.
               if (!ch.isEmpty() && ch.charAt(0) > 32 && ch.charAt(0) <= 122) {
                   int track = localListView.getSelectionModel().getSelectedIndex() + 1;
                   File newSelection = null;
                   while (track !=  localListView.getSelectionModel().getSelectedIndex()) {
                       if (track >= localListView.getItems().size()) {
                           if (localListView.getSelectionModel().getSelectedIndex() < 0) {
                               break; // nothing selected, so one pass is enough
                           }
                           track = 0;
                           continue;
                       }
                       if (localListView.getItems().get(track).getName().toLowerCase().charAt(0) == ch.charAt(0)) {
                           newSelection = localListView.getItems().get(track);
                           break;
                       }
                        track++;
                    }
                   localListView.getSelectionModel().select(newSelection);
               }
    }
       
    /**
     * Sets the buttons on the Playlist Panel according to the state
     * of the list selection
     */
    private void setButtons() {
        
        // Update the playlist status labels
        int trackCount = listView.getItems().size();
        // The track count is right-aligned in four characters, e.g. 7 becomes '   7'.
        playListTracksLabel.setText(String.format("%4d", trackCount));
        // Also refreshes the title, so each playlist change routed through here updates the change
        // marker.
        updateWindowTitle();
        long totalSeconds = 0;
        Iterator<PlayListView> it = listView.getItems().iterator();
        while (it.hasNext()) {
            PlayListView mt = it.next();
            // Each row's first resource supplies a duration; HelperMethods turns it into seconds
            // for the sum and the total back into hours, minutes and seconds for the label.
            totalSeconds = totalSeconds + HelperMethods.HMStoSeconds(mt.getMusicTrack().getFirstResource().getDuration());
        }
        playListTimeLabel.setText(HelperMethods.SecondsToHMS(totalSeconds));
                
        // During a repair the toolbar and file menu items stay disabled and the rest is skipped;
        // the call from the last finishing repair task finds the map empty and enables them again.
        if (targetDevices.isEmpty() == false) {
            // fix broken links is running so disable a heap of controls
            brokenLinksMenuItem.setDisable(true);
            toolbar.setDisable(true);
            saveAsMenuItem.setDisable(true);
            saveMenuItem.setDisable(true);
            loadMenuItem.setDisable(true);
            newMenuItem.setDisable(true);
            return;
        }
        
        // Set the menu access
        if (listView.getItems().isEmpty()) {
            saveAsMenuItem.setDisable(true);
            saveMenuItem.setDisable(true);
        } else {
            saveAsMenuItem.setDisable(false);
            saveMenuItem.setDisable(false);
        }
        newMenuItem.setDisable(false);
        loadMenuItem.setDisable(false);
        if (listView.getItems().isEmpty()) {
            toolbar.setDisable(true);
            brokenLinksMenuItem.setDisable(true);
            return;
        }
        brokenLinksMenuItem.setDisable(false);
        // Set the buttons
        if (listView.getSelectionModel().getSelectedIndex() > -1) {
            toolbar.setDisable(false);
            deleteButton.setDisable(false);
            if (listView.getSelectionModel().getSelectedIndex() < listView.getItems().size() -1 ) {
                downButton.setDisable(false);
            } else {
                downButton.setDisable(true);
            }
            if (listView.getSelectionModel().getSelectedIndex() > 0) {
                upButton.setDisable(false);
            } else {
                upButton.setDisable(true);
            }
        } else {
            toolbar.setDisable(true);
        }
    }
    
    /**
     * Show a result in the panel on the right of the pannelset
     *
     * @param mt the matching MusicTrack object
     * @param fromMediaServer use the icons for the media server
     */
    private void showTrackInformation(MusicTrack mt, boolean fromMediaServer) {
        int mSrc = MEDIA_PLAYLIST;
        if (fromMediaServer) {
            mSrc = MEDIA_SERVER;
        }
        showTrackInformation(mt, mSrc);
    }
    
    /**
     * Show a result in the panel on the right of the pannelset
     * @param mt the matching MusicTrack object
     * @param mediaSrc whether it is a server, playlist or device
     */
    private void showTrackInformation(MusicTrack mt, int mediaSrc) {
        // A null track hides the panel and stops the player, which is how New and startup clear
        // the display; trackPlayable keeps its value.
        if (mt == null) {
           if (mediaView.getMediaPlayer() != null) { 
               mediaView.getMediaPlayer().stop();
           }
           trackInformationPane.setVisible(false);
           return;
        }
        
        // The source also sets the add button's mode: media server and device give 'Add To List',
        // the playlist 'Del From List'. addButtonAction branches on this button text and on the
        // source label text, so these strings must stay in step.
        if (mediaSrc == MEDIA_SERVER) {
            trackSourceIcon.setImage(mediaServerIcon);
            trackSourceLabel.setText("Media Server");
            addButton.setGraphic(addTrackImageView);
            addButton.setText("Add To List");
        } else if (mediaSrc == MEDIA_PLAYLIST) {
            trackSourceIcon.setImage(playListIcon);
            trackSourceLabel.setText("Playlist");
            addButton.setGraphic(deleteTrackImageView);
            addButton.setText("Del From List");
        } else {
            trackSourceIcon.setImage(deviceIcon);
            trackSourceLabel.setText("This Device");
            addButton.setGraphic(addTrackImageView);
            addButton.setText("Add To List");
        }
        
        trackInformationPane.setVisible(true);
        trackTitleLabel.setText(mt.getTitle());
        // Only the first artist is shown; a track without artists gets an empty label.
        if (mt.getArtists() != null && mt.getArtists().length > 0) {
            artistLabel.setText(mt.getArtists()[0].getName());
        } else {
            artistLabel.setText("");
        }
        albumLabel.setText(mt.getAlbum());
        uriLabel.setText(mt.getFirstResource().getValue());
        String time = mt.getFirstResource().getDuration();
                // A missing duration shows as N/A.
                if (time == null) {
                    durationLabel.setText("N/A");
                } else {
                    durationLabel.setText(time);
                }
        // Get and display album art
        String artURI = "";
        // The art URI is taken from the first property whose descriptor name is albumArtURI;
        // without one, device tracks get the bundled generic cover and other sources hide the
        // cover.
        Iterator<DIDLObject.Property<?>> itp = mt.getProperties().iterator();
        while (itp.hasNext()) {
            DIDLObject.Property p = itp.next();
            if (p.getDescriptorName().equals("albumArtURI")) {
                artURI = p.getValue().toString();
                break;
            }
        }
        
        if (artURI.isEmpty()) {
            // Show generic album art
            if (mediaSrc == MEDIA_DEVICE) { // generic album for device tracks
                currentAlbumURI = ""; // the cover no longer shows the cached album art
                Image img = new javafx.scene.image.Image(
                    this.getClass().getResourceAsStream("/net/sylenor/images/defaultalbumart.gif"), 100, 100,
                    true, false);
                try {
                    albumCover.setImage(img);
                    albumCover.setPreserveRatio(true);
                    albumCover.setSmooth(true);
                    albumCover.setVisible(true);
                } catch (Exception e) {
                }
            } else {
                // Not device, make image blank
                albumCover.setVisible(false);
            }
        } else {
            // Cache image as may be sequential lookups on same album
            try {
                // The image is rebuilt only when the URI differs from the cached one, loaded in
                // the foreground at up to 100 pixels with ratio kept and smoothing; any error is
                // logged to the text area and the cache key is left as it was.
                if (currentAlbumURI.equals(artURI) == false) {
                    Image img = new javafx.scene.image.Image(
                        artURI, 100, 100,
                        true, true, false);
                    albumCover.setImage(img);
                    albumCover.setPreserveRatio(true);
                    albumCover.setSmooth(true);
                }
                albumCover.setVisible(true);
                currentAlbumURI = artURI;
           } catch (Exception x) {
               textArea.appendText("Error Getting Album Art: " + x.getMessage() + " for:" + artURI + "\n");
           }
        }
        // Load the track into player
        trackPlayable = false;
        if (mediaView.getMediaPlayer() != null) { 
            mediaView.getMediaPlayer().stop();
        }
        if (TrackToTemp.download(mt)) {
            trackPlayable = true;
        }
    }
        
    @FXML
    private void resetTreeControl(ActionEvent event) {
        // Playback is stopped and the tree emptied, then each remote device in Cling's registry is
        // added again through the device manager; other devices in the registry are skipped.
        stopButtonAction(event);
        treeView.setRoot(null);
        currentItem = null;
        
        Collection<Device> c = UPNPServiceManager.getInstance().getUpnpService()
            .getControlPoint().getRegistry().getDevices();
        Iterator<Device> it = c.iterator();
        DeviceManager.getInstance().resetDeviceMasterListView();
        while (it.hasNext()) {
            Device d = it.next();
            if (d instanceof RemoteDevice) {
               DeviceManager.getInstance().addDeviceToList((RemoteDevice) d); 
            }  
        }
    }
    
    /**
     * Works in two steps: find the device behind each host seen in unverified rows, then start one
     * DirectAccessTask per device. Hosts are keyed by the address and port taken from the track's
     * first resource URI, so rows from one server share a task; hosts the service manager cannot
     * match are left out.
     */
    @FXML
    private void fixBrokenLinks(ActionEvent event) {
        // Step 1 is to determine which devices might have changed
        UPNPServiceManager.getInstance().logMessage("Checking Playlist for tracks to fix....");
        // Contains device objects keyed by Ip address
        Iterator<PlayListView> it = listView.getItems().iterator();
        PlayListView lv;
        while (it.hasNext()) {
            lv = it.next();
            if (lv.isVerified() == false) {
                // Resource not checked so flag the host to check
                String hostIP = HelperMethods.getIPAddressAndPort(lv.getMusicTrack().getFirstResource().getValue());
                if (targetDevices.containsKey(hostIP) == false) {
                    Device newDevice = UPNPServiceManager.getInstance().getDeviceForIPAddress(hostIP);
                    if (newDevice != null) {
                        targetDevices.put(hostIP, newDevice);
                    }
                }
            }
        }
        if (targetDevices.isEmpty()) {
            UPNPServiceManager.getInstance().logMessage("Complete - no tracks to fix.");
            return;
        }
         // Step 2 - check each device for missing tracks by getting all possible track data
        // and running the tracks through for verify and fix
        // This is run as a separate task for each device
        // Update buttons here as it is to run in new threads
        setButtons();
        try {
        
        Iterator<String> dlit = targetDevices.keySet().iterator();
        while (dlit.hasNext()) {
            String ip = dlit.next();
            Device device = targetDevices.get(ip);
            UPNPServiceManager.getInstance().logMessage("Getting track data and fixing tracks for " + device.getDetails().getFriendlyName());
            // Each task gets the playlist view and its host key, which the completion handler uses
            // to drop it from targetDevices.
            DirectAccessTask dat = new DirectAccessTask(device, ip, listView);
            // The handler runs on the FX thread when the task succeeds or fails and removes its
            // device; the controls come back only when the map is empty.
            dat.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    if (t.getSource() instanceof DirectAccessTask) {
                        DirectAccessTask src = (DirectAccessTask) t.getSource();
                        // Only tasks that changed rows refresh the document state and title; an
                        // error there is logged and does not stop the device being removed from
                        // the map.
                        if (src.isChangesMade()) {
                            try {
                                // as changes have been made get the lists updated
                                playList.updateStatus();
                                updateWindowTitle(); 
                            } catch (Exception x) {
                                UPNPServiceManager.getInstance().logException(x);
                            }
                        }
                        targetDevices.remove(src.getIPAddress());    
                        setButtons();
                    }
                }
            });
            dat.setOnFailed(dat.getOnSucceeded());
            // Daemon threads do not keep the JVM alive if the application exits while a repair is
            // still running.
            Thread th = new Thread(dat);
            th.setDaemon(true);
            th.start();  
        }
    } finally {
        // The finally block refreshes the title even when starting a task throws.
        updateWindowTitle(); // plus whatever else may have failed            
    }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Media Player Code and Handlers">
    
    private void playButtonAction(ActionEvent event) {
        // Always plays the temporary copy made for the last track shown, not the selected row
        // directly; a new player is created on each press.
        Media nowPlaying = new Media(TrackToTemp.getTempURI().toString());
        // The previous player is released before its place is taken.
        if (mediaView.getMediaPlayer() != null) {
            mediaView.getMediaPlayer().dispose();
        }
        MediaPlayer player = new MediaPlayer(nowPlaying);
        // Each change of playback position moves the slider through updateSliderValues.
        player.currentTimeProperty().addListener(new ChangeListener() {
            @Override
            public void changed( ObservableValue observable, Object oldValue, Object newValue) {
                            	updateSliderValues();
                    }
        });
        
        mediaView.setMediaPlayer(player);
        mediaView.getMediaPlayer().play();
    }
  
    
    private void stopButtonAction(ActionEvent event) {
      // Does nothing until a player exists; stopping keeps the player in the view.
      if (mediaView.getMediaPlayer() != null) {
           mediaView.getMediaPlayer().stop();
       }
    }
    
    /** 
     * Allows media player to update the track progress slider
     */
    protected void updateSliderValues() {
        // Does nothing until the shown track has been copied successfully. The update is queued on
        // the FX thread; the slider is disabled while the duration is unknown and left alone while
        // the user drags it. Position is a percentage: 30 s into a 120 s track gives 0.25 times
        // 100, i.e. 25.
        if (trackPlayable) {
            Platform.runLater(new Runnable() {
            	@Override
            	public void run() {
                    Duration currentTime = mediaView.getMediaPlayer().getCurrentTime();
                    Duration duration = mediaView.getMediaPlayer().getMedia().getDuration();
                    trackProgress.setDisable(duration.isUnknown());
                    if (!trackProgress.isDisabled() 
                        && duration.greaterThan(Duration.ZERO) 
                        && !trackProgress.isValueChanging()) {
                        trackProgress.setValue(currentTime.divide(duration).toMillis()
                            * 100.0);
                    }
            	}
            });
        }
    }
    
    /**
     * Returns true if the Search Tab is the currently selected tab
     * @return is search selected or not
     */
    private boolean isSearchSelected() {
        // Compares the selected tab's text case-insensitively by prefix, so the Search tab's text
        // must begin with that word.
        if (mediaSourceTab.getSelectionModel().selectedItemProperty().getValue().getText().toLowerCase().startsWith("search")) {
            return true;
        } else {
            return false;
        }
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Add button code">
    private void addButtonAction(ActionEvent event) {
    // The button's text picks add or delete mode, as set by showTrackInformation; any text not
    // starting with 'add' deletes the selected playlist row.
    if (addButton.getText().toLowerCase().startsWith("add")) {
            PlayListView toAdd = null;
            // The track shown from the local device is added as it is; otherwise it comes from the
            // tree selection unless the search tab is open, in which case the search result is used.
            if (trackSourceLabel.getText().equals("This Device")) {
                toAdd = new PlayListView(MakeMusicTrackFromFile.getMusicTrackFromFile(localListView.getSelectionModel().getSelectedItem()), true);
            } else if (!isSearchSelected()) {
                // item was selected from device, so is verified
                if (currentItem.getValue().getBackingData() instanceof MusicTrack) {
                    toAdd = new PlayListView((MusicTrack) currentItem.getValue().getBackingData(), true);
                }
            } else if (isSearchSelected()) {
                toAdd = searchListView.getSelectionModel().getSelectedItem();
            }
            // Nothing is added when the tree selection is a folder or device or when no search
            // result is selected.
            if (toAdd != null) {
                listView.getItems().add(toAdd);
                playList.updateStatus();
                setButtons();
            }
        } else if(!addButton.getText().toLowerCase().startsWith("add")) {
            deleteButtonAction(event);
        }
    }
    //</editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Search Tab Code and Handlers">
    private void searchTextOnKeyReleased(KeyEvent event) {
        if (event.isConsumed()) {
            return;
        }
        // Only Enter starts a search; the event is consumed first so nothing else handles it.
        if (event.getCode() == KeyCode.ENTER) {
            event.consume();
            validateAndSearch();
        }         
    }
    
   
    private void searchButtonAction(ActionEvent event) {
        validateAndSearch();
    }
    
    /** 
     * Executes a validated search and populates results image list.
     */
    private void validateAndSearch() {
            String errorMessage = null;
            // Validate entries - specifically selected devices and search string
            if (searchDevice.getSelectionModel().getSelectedItem() == null) {
                errorMessage = "You must select a device";
            } 
            else if (searchText.getText().trim().isEmpty()) {
                errorMessage = "You must enter some search text";
            } 
            if (errorMessage != null) {
                // Show error dialog
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error Dialog");
                alert.setHeaderText("Invalid Selection");
                alert.setContentText(errorMessage);
                // Set the icon for the dialog
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(this.getClass()
                        .getResource("/net/sylenor/images/SylenorLogo16.png").toString()));
                alert.showAndWait();
            } else {
                // Executes the search and waits for the results
                searchListView.getItems().clear();
                searchListView.setTooltip(new Tooltip("Criteria: " + searchDevice.getSelectionModel().getSelectedItem().toString() + "\n"
                        + "Field: " + searchField.getSelectionModel().getSelectedItem() + "\n"
                        + "For:" + searchText.getText().trim()));
                // The search button is disabled until the task succeeds or fails.
                searchButton.setDisable(true);
                // The search task receives the device, field name and text, and fills
                // searchListView with its results.
                DeviceTreeView dtv = (DeviceTreeView) searchDevice.getSelectionModel().getSelectedItem();
                Device device = (Device) dtv.getBackingData();
                DirectAccessSearchTask dat = new DirectAccessSearchTask(
                        device,
                        (String) searchField.getSelectionModel().getSelectedItem(),
                        searchText.getText(),
                        searchListView);
                // One handler serves both success and failure and enables the search button again.
                dat.setOnSucceeded(event -> {
                    if (event.getSource() instanceof DirectAccessSearchTask) {
                        searchButton.setDisable(false);
                        setButtons();
                    }
                });
                dat.setOnFailed(dat.getOnSucceeded());
                // Runs off the FX thread so the window keeps responding during the search.
                Thread th = new Thread(dat);
                th.setDaemon(true);
                th.start();
            }
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Local Device Code and Handlers">
    private void localListViewMouseClick(MouseEvent mouseEvent) {
        // Ignores clicks with nothing selected; a primary double click on a directory opens it,
        // and '..' goes up.
        File sel = localListView.getSelectionModel().getSelectedItem();
        if (sel == null) {
            return;
        }
        if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
         if (mouseEvent.getClickCount() == 2) {
               if (sel.isDirectory()) {
                   if (sel.getName().equals("..")) {
                       localDir.setText(localDevice.upOneDirectory());
                   } else {
                       localDir.setText(localDevice.downOneDirectory(sel));
                   }
                   localDevice.readCurrentDirectory(localListView);
               }  
               }
    }
    }
    
    private void localListMenuItemNewFolderAction(ActionEvent event) {
        // FolderDialogs asks for a name for a folder in the shown directory; the list is reread
        // only when it reports success.
        FolderDialogs nfd = new FolderDialogs();
        if (nfd.promptForFolderName(new File(LocalDir.getInstance().getDisplayPath()))) {
            localDevice.readCurrentDirectory(localListView);
        }
    }
    
    private void localListMenuItemDeleteAction(ActionEvent event) {
        File sel = localListView.getSelectionModel().getSelectedItem();
        // Entries whose names start with '..' are never deleted; FolderDialogs asks for
        // confirmation first and the list is reread when it reports success.
        if (sel == null || sel.getName().startsWith("..")) {
            return;
        }
        FolderDialogs nfd = new FolderDialogs();
        if (nfd.confirmDeletion(new File(LocalDir.getInstance().getDisplayPath()), sel.getName())) {
            localDevice.readCurrentDirectory(localListView);
        }
    }
    
    // </editor-fold>
       
}
