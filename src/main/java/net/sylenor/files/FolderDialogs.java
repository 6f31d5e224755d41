package net.sylenor.files;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;

/**
 *
 * Contains the logic for creating and deleting folders on the local system (renaming files / 
 * directories is not currently supported).
 * 
 * 
 */
public class FolderDialogs {

    /**
     * 
     * tries to add at least basic local file capabilities.
     * opens a dialog to prompt for a name of a new folder.
     * Does error checking - the OK button is disabled if 
     * new folder name is blank, 
     * or if there is already a folder with the same name.
     * 
     * @param currentPath the current directory that we are in to check if folder exists
     * @return true if we created the directory.
     */
    public boolean promptForFolderName (File currentPath) {

        // Create the custom dialog.
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Create Folder");
        dialog.setHeaderText("New Folder");
        dialog.setGraphic(new ImageView(this.getClass().getResource("/net/sylenor/images/foldernew.png").toString()));

        // Set the button types
        ButtonType createButtonType = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(createButtonType,
                ButtonType.CANCEL);

        // Create the folder name label and field.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField folderName = new TextField();
        folderName.setPromptText("New Folder");
        Label errorMessage = new Label("");
        errorMessage.setTextFill(Paint.valueOf("Red"));

        grid.add(new Label("Folder Name:"), 0, 0);
        grid.add(folderName, 1, 0);
        grid.add(errorMessage, 0, 1, 2 ,1);

        // Enable/Disable create button depending on whether a folder name was entered
        // and whether there is already a folder with that name.
        Node createButton = dialog.getDialogPane().lookupButton(createButtonType);
        // The button starts disabled because the field starts empty and the listener only runs on
        // a text change.
        createButton.setDisable(true);

        // Do some validation (using the Java 8 lambda syntax).
            folderName.textProperty().addListener((observable, oldValue, newValue) -> {
            String error = "";
            // A blank or all-space name is rejected, though the message speaks of spaces; a name
            // with inner spaces passes this test.
            if ( newValue.trim().isEmpty()) {
                    error = "Folder name cannot contain spaces";
            } else {
                // The check runs on every keystroke, so the Create button tracks the file system
                // as the name is typed.
                File newF = new File(currentPath.getAbsolutePath() + "/" + newValue );
                if (newF.exists() ) {
                    error = "Folder name already exists";
                }
            }
            errorMessage.setText(error);
            createButton.setDisable(!error.isEmpty());
            });

        dialog.getDialogPane().setContent(grid);

        // The dialog's window exists once the pane is in a scene, so its icon can be set before
        // showing.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/net/sylenor/images/SylenorLogo16.png").toString()));

            // Request focus on the folder name field by default.
        Platform.runLater(() -> folderName.requestFocus());

        // Convert the result to a string when the create button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == createButtonType) {
                return folderName.getText();
            }
            // Cancel or closing the window gives null, which showAndWait turns into an empty
            // Optional.
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            File newF = new File(currentPath.getAbsolutePath() + "/" + result.get() );
            // mkdir() creates one level only and returns false if the folder exists or the parent
            // is missing.
            if (!newF.mkdir()) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error Dialog");
                alert.setHeaderText("Could not create new folder");
                alert.setContentText(newF.getAbsolutePath());
                stage = (Stage)alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(this.getClass().getResource("/net/sylenor/images/SylenorLogo16.png").toString()));
                alert.showAndWait();
                return false;
            } 
            
            return true;
        }            
        return false;
    }

    /**
     * 
     * confirm with user, then delete a file or directory.
     * 
     * @param currentPath directory we are currently in
     * @param itemToDelete name of file or directory to delete
     * @return true if we deleted.
     */
    public boolean confirmDeletion (File currentPath, String itemToDelete ) {
        boolean result = false;
        
        File newF = new File(currentPath.getAbsolutePath() + "/" + itemToDelete );
        String item = "File";
        if ( newF.isDirectory()) {
            item = "Directory";
        }
        
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm Deletion of " + item);
        alert.setHeaderText(newF.getAbsolutePath());
        alert.setContentText("Do you want to continue?");

        ButtonType buttonNo = new ButtonType("No");
        ButtonType buttonYes = new ButtonType("Yes");

        alert.getButtonTypes().setAll(buttonNo, buttonYes);

        Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/net/sylenor/images/SylenorLogo16.png").toString()));
        
        Optional<ButtonType> userChoice = alert.showAndWait();
        // Closing the alert without a button press may leave the Optional empty, in which case
        // get() throws.
        if (userChoice.get() == buttonYes){
            try {
                // delete() removes a directory only if it is empty; any exception is swallowed so
                // result stays false.
                result = newF.delete();
            } catch ( Exception x ) {}
            if ( ! result ) {
                alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error Dialog");
                // The header text reads "Could Delete" even though it reports a failure.
                alert.setHeaderText("Could Delete " + item);
                alert.setContentText(newF.getAbsolutePath() + "\n"
                        + "Please check file permissions, directories must be empty.");
                stage = (Stage)alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(this.getClass().getResource("/net/sylenor/images/SylenorLogo16.png").toString()));
                alert.showAndWait();
            }    
        } 

        return result;
    }

}
