/*
 * Each test drives the window of the program that the first test started. That test runs the
 * program's main on its own thread, polls until the window shows, and stores the thread, the stage
 * and the list in the static fields, which the later tests rely on. Every touch of the list goes
 * through fx, so it happens on the FX thread.
 */
package com.melravel.client.admin;

import com.melravel.client.model.Player;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Starts the real program as its main does and works its window; the tests share that one start,
 * so they run in order and the last one closes the window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ApplicationTest {

    /**
     * Null until the first test sets them, so a later test run alone fails.
     */
    private static Thread program;
    private static Stage stage;
    private static ListView<Player> list;

    /** Runs on the FX thread, after what is already queued there. */
    public static <T> T fx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Platform.runLater throws IllegalStateException while the FX toolkit is not started yet;
        // the first test catches that and retries.
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                // Passing the failure to the future makes get throw an ExecutionException on the
                // test thread, instead of the error being lost on the FX thread.
                result.completeExceptionally(t);
            }
        });
        // Throws TimeoutException if the FX thread does not run the task within 10 s.
        return result.get(10, TimeUnit.SECONDS);
    }

    private static List<String> cellTexts() {
        // Applying CSS and laying out makes the list create and fill its cells now rather than at
        // the next pulse; it must run on the FX thread.
        list.applyCss();
        list.layout();
        // Gives every cell, empty ones included, whose text is then null.
        return list.lookupAll(".list-cell").stream()
                .map(cell -> ((ListCell<?>) cell).getText()).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void windowStartsWithTheListInTheBundledFont() throws Exception {
        // Runs main on its own thread so the test goes on while the program runs; the last test
        // waits for this thread to end.
        program = new Thread(() -> Application.main(new String[0]));
        program.start();
        // Tries up to 100 times, 200 ms apart, so for about 20 s, until a stage with that title
        // exists.
        for (int i = 0; i < 100 && stage == null; i++) {
            Thread.sleep(200);
            try {
                stage = fx(() -> (Stage) Window.getWindows().stream()
                        .filter(w -> w instanceof Stage && "Lode Admin".equals(((Stage) w).getTitle()))
                        .findFirst().orElse(null));
            } catch (IllegalStateException notStartedYet) {
            }
        }
        assertNotNull(stage, "no window titled Lode Admin");
        // The cast is unchecked, hence the suppressed warning.
        list = (ListView<Player>) fx(() -> stage.getScene().lookup("#browseList"));
        assertEquals("Carrois Gothic SC", fx(() -> {
            list.getItems().setAll(new Player("127.0.0.2"));
            cellTexts();
            return ((ListCell<?>) list.lookup(".list-cell")).getFont().getFamily();
        }));
    }

    @Test
    @Order(2)
    void aRowLeftEmptyShowsNoText() throws Exception {
        List<String> texts = fx(() -> {
            // Two players first make the list create two cells; when the list shrinks to one, the
            // second cell is reused for an empty row, and its text must become null, so filtering
            // out the nulls leaves only the first text.
            list.getItems().setAll(new Player("127.0.0.2"), new Player("127.0.0.3"));
            cellTexts();
            list.getItems().setAll(new Player("127.0.0.2"));
            return cellTexts();
        });
        assertEquals(List.of("Lode unit found at:\n127.0.0.2"),
                texts.stream().filter(t -> t != null).collect(Collectors.toList()));
    }

    @Test
    @Order(3)
    void aClickOpensTheSelectedUnitOnly() throws Exception {
        Path opened = Path.of("target/opened.txt");
        // Deleting the file first keeps one left by an earlier run from passing the test.
        Files.deleteIfExists(opened);
        fx(() -> {
            list.getItems().setAll(new Player("127.0.0.2"), new Player("127.0.0.3"));
            // The first click comes with nothing selected, and the expected file holds only the
            // second address, so this click must open nothing.
            click();
            list.getSelectionModel().select(1);
            click();
            return null;
        });
        for (int i = 0; i < 50 && !Files.exists(opened); i++) {
            Thread.sleep(100);
        }
        // The extra wait lets a late second write show up in the file before it is read.
        Thread.sleep(500);
        assertEquals(List.of("http://127.0.0.3"), Files.readAllLines(opened));
    }

    private static void click() {
        // One primary-button click at (10, 10), fired at the list itself rather than at a cell.
        Event.fireEvent(list, new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    @Test
    @Order(4)
    void closingTheWindowStopsDiscoveryAndEndsTheProgram() throws Exception {
        fx(() -> {
            Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        program.join(10000);
        assertFalse(program.isAlive(), "the program did not end");
        // Binding TCP 10696 throws if a socket still holds the port, so this checks that the ended
        // program released it.
        new ServerSocket(10696).close();
    }
}
