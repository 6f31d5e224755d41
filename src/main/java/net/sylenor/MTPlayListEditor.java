package net.sylenor;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Entry point for main class loader. Just starts program
 * see FXMLDocumentController for the rest of the program.
 *
 */
public class MTPlayListEditor extends Application {
    
    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
        Pane myPane        = fxmlLoader.load();
        
        // Several icon sizes let the platform pick the one that best fits the title bar or task
        // bar.
        stage.getIcons().addAll(
                new Image(getClass().getResourceAsStream("/net/sylenor/images/SylenorLogo16.png")),
                new Image(getClass().getResourceAsStream("/net/sylenor/images/SylenorLogo32.png")),
                new Image(getClass().getResourceAsStream("/net/sylenor/images/SylenorLogo48.png")),
                new Image(getClass().getResourceAsStream("/net/sylenor/images/SylenorLogo64.png")));

        // The controller exists only after load() has run, so it is read after the load above.
        FXMLDocumentController controller = fxmlLoader.getController();
        Scene scene = new Scene(myPane);
        stage.setScene(scene);
        // Closing the window goes through the controller's handler, which can act on the playlist
        // before the stage closes.
        stage.setOnCloseRequest(controller.getCloseRequest());
        stage.show();
    }

    /**
     * the main() method.
     * 
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // launch() creates the JavaFX application and calls start() on the JavaFX thread.
        launch(args);
    }
    
}
