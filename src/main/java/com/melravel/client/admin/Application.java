/*
 * Runs the JavaFX admin window with Guice injection, adding LodeClientModule to the modules before
 * injection happens. On start it loads a font, builds the scene from lode.fxml and lode.css, and
 * shows it. It then starts the injected Model, and a close handler stops it when the window is
 * closed.
 */
package com.melravel.client.admin;

import com.cathive.fx.guice.GuiceApplication;
import com.cathive.fx.guice.GuiceFXMLLoader;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.melravel.client.model.Model;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Application extends GuiceApplication {

    @Inject
    private Model model;

    @Override
    public void init(List<Module> modules) throws Exception {
        modules.add(new LodeClientModule());
    }

    @Inject
    private GuiceFXMLLoader fxmlLoader;

    @Override
    public void start(final Stage stage) throws Exception {
        // Loading registers the font family for the stylesheet; the size 10 only applies to the
        // Font object returned here.
        Font.loadFont(getClass().getResource("/META-INF/CarroisGothicSC-Regular.ttf").toExternalForm(), 10);
        // Both resources resolve relative to this class's package.
        final Parent root = fxmlLoader.load(getClass().getResource("lode.fxml")).getRoot();
        final Scene scene = new Scene(root);
        final String css = this.getClass().getResource("lode.css").toExternalForm();
        scene.getStylesheets().add(css);
        stage.setTitle("Lode Admin");
        stage.setScene(scene);
        stage.show();
        // Stops discovery when the user closes the window.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                model.destroy();
            }
        });
        // Discovery starts only after the window is shown; an IOException here propagates out of
        // start.
        model.init();
    }


    public static void main(String[] args) {
        launch(args);
    }

}
