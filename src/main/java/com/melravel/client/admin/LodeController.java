/*
 * Backs lode.fxml: it shows the model's discovered players in a list and opens a unit's web page
 * when an entry is clicked. The list view shares the model's observable list, so additions and
 * removals the model makes appear without further calls here.
 */
package com.melravel.client.admin;

import com.cathive.fx.guice.FXMLController;
import com.google.inject.Inject;
import com.melravel.client.model.Model;
import com.melravel.client.model.Player;

import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

@FXMLController
public class LodeController {

    @FXML
    private ListView<Player> browseList;

    /**
     * Used only for its host services, which open the browser.
     */
    @Inject
    private Application app;

    @Inject
    Model model;

    public LodeController() {
        System.out.println("LodeController.LodeController()");
    }

    /**
     * FXML calls this after injecting browseList, so the list binding and cell factory are set
     * before the view is used.
     */
    @FXML
    public void initialize() {
        assert browseList != null : "fx:id=\"browseList\" was not injected: check your FXML file 'lode.fxml'.";
        // The same list instance is shared, not copied.
        browseList.setItems(model.getPlayers());
        browseList.setCellFactory(new Callback<ListView<Player>, ListCell<Player>>() {
            @Override
            public ListCell<Player> call(ListView<Player> listView) {
                // Cells are reused, so a cell that later gets a null item must clear the previous
                // unit's text.
                return new ListCell<Player>() {
                    @Override
                    protected void updateItem(Player item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            this.setText("Lode unit found at:\n" + item.getIp());
                        } else {
                            this.setText(null);
                        }
                    }
                };
            }
        });
    }

    /**
     * The selection can be null if nothing has been selected yet, so nothing opens then; any
     * failure is printed instead of reaching the event thread.
     */
    @FXML
    public void browseItemSelected(MouseEvent event) {
        System.out.println("clicked on " + browseList.getSelectionModel().getSelectedItem());
        try {
            Player item = browseList.getSelectionModel().getSelectedItem();
            if (item != null) {
                app.getHostServices().showDocument("http://" + item.getIp());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
