/*
 * Drives the running debugger from tests through its Swing components, so that tests act as a user
 * would. start sets up a temporary home that holds a version file and launches the program once;
 * after that, frame, dir and versionMessage are shared by every test class. Reads and clicks
 * mostly go through onEdt, which runs them on the event dispatch thread and hands back the result.
 * waitFor polls such checks every 20 ms until they hold or 30 seconds pass. Buttons are matched by
 * their text and dialogs by their title; the log table, console and HTML panes are found by their
 * place in the frame's layout.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;

/** Drives the debugger as a user does: buttons by their text, the file dialog, the console, dialogs. */
public class Gui {

    /**
     * Set only after startup and the version dialog are done. A non-null value makes start return
     * at once, so all test classes share one window.
     */
    static Debugger frame;
    /**
     * Message of the version dialog that start closes, kept so that a test can check it later.
     */
    static String versionMessage;
    /**
     * Temporary folder that holds the fake home and the program files written by load.
     */
    static File dir;

    /** Starts the program once, as Debugger.main does, with a newer version named beside the home folder. */
    static synchronized void start() throws Exception {
        // The method is synchronized and the field is set only at the end, so a second
        // @BeforeClass call just reuses the running window.
        if (frame != null) {
            return;
        }
        dir = Files.createTempDirectory("dana").toFile();
        File home = new File(dir, "home");
        home.mkdir();
        // Points user.home at the new empty folder, so the program's lookups under home see only
        // what is written here.
        System.setProperty("user.home", home.getPath());
        // Writes the newer version number 9.99 at a fixed path under the new home before startup,
        // so the program announces an update.
        write(new File(home.getPath() + "\\Dropbox\\מדעי המחשב והנדסת תוכנה 2012\\סמסטר ה\\קורסי חובה\\"
                + "קומפיליציה\\דיבאגר לשפה של Dana\\autovercheck"), "9.99\n");
        // main opens the update dialog, and it must be dismissed before the frame is used; dialog
        // waits for it by its title.
        Debugger.main(new String[0]);
        versionMessage = dialog("Version Update", null, "OK");
        frame = Debugger.INSTANCE;
        waitFor(() -> frame.isShowing(), "the window");
    }

    /**
     * Writes the text as UTF-8, replacing any earlier content, and returns the same file so that
     * calls can be chained, e.g. into new AssemblyFile(...).
     */
    static File write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Runs the call on the event dispatch thread and returns its value. If already on that thread
     * it calls directly; otherwise it uses invokeAndWait, and the list carries the value out of
     * the lambda. Exceptions from the call are rethrown as RuntimeException.
     */
    static <T> T onEdt(Callable<T> call) {
        List<T> result = new ArrayList<>();
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                return call.call();
            }
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(call.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Holds exactly one element here, because invokeAndWait returns only after the task has
        // added it.
        return result.get(0);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // The deadline is 30 seconds from now. Each check runs on the event dispatch thread, so
        // component state is read consistently.
        long end = System.currentTimeMillis() + 30000;
        while (!onEdt(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Depth-first search of all descendants, but not of root itself. A match that is also a
     * container is searched too, so nested matches are all returned, in component order.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns the first button, in that depth-first order, whose text equals the given text
     * exactly; throws AssertionError when there is none.
     */
    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /** Presses a button of the main window; it returns at once, as a dialog may open. */
    static void click(String text) {
        // The lookup runs on the event dispatch thread, but doClick is queued with invokeLater. A
        // modal dialog opened by the click would otherwise block invokeAndWait until it closed.
        AbstractButton b = onEdt(() -> button(frame, text));
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Only showing dialogs count, so a hidden dialog with the same title left from an earlier step
     * is skipped; returns null when none is showing.
     */
    static JDialog showingDialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /** Waits for the dialog of that title, types the input if any, presses the button and returns the message. */
    static String dialog(String title, String input, String buttonText) {
        waitFor(() -> showingDialog(title) != null, "dialog " + title);
        try {
            // An option pane clears its value when told it was shown; that notice comes after this.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return onEdt(() -> {
            JDialog d = showingDialog(title);
            // The first option pane in the dialog is kept so that its message can still be read
            // after the button is clicked; String.valueOf turns a null message into "null".
            JOptionPane pane = find(d, JOptionPane.class).get(0);
            if (input != null) {
                // Input goes into the first text field inside the dialog, as in a JOptionPane
                // input dialog.
                find(d, JTextField.class).get(0).setText(input);
            }
            button(d, buttonText).doClick();
            return String.valueOf(pane.getMessage());
        });
    }

    /** Writes the program file and picks it through the "Choose file" dialog. */
    static File load(String name, String text) throws Exception {
        // The file lies in dir, so a later load with the same name overwrites it.
        File file = write(new File(dir, name), text);
        click("Choose file");
        // This condition runs on the event dispatch thread. As soon as a showing dialog contains a
        // JFileChooser, the file is set and approved there, and returning true ends the wait.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && !find((JDialog) w, JFileChooser.class).isEmpty()) {
                    JFileChooser chooser = find((JDialog) w, JFileChooser.class).get(0);
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                    return true;
                }
            }
            return false;
        }, "the file dialog");
        // The load counts as finished only when Run is enabled and some label of the frame shows
        // the file's full path.
        waitFor(() -> button(frame, "Run").isEnabled() && find(frame, javax.swing.JLabel.class).stream()
                .anyMatch(l -> file.getPath().equals(l.getText())), "the file to be chosen");
        return file;
    }

    static JTable table() {
        return find(frame, JTable.class).get(0);
    }

    static int rows() {
        return onEdt(() -> table().getModel().getRowCount());
    }

    static String cell(int row, int column) {
        return onEdt(() -> String.valueOf(table().getModel().getValueAt(row, column)));
    }

    /** Waits until the last logged row is selected, as Run and the steps do when they finish. */
    static void awaitLastRowSelected(int rows) {
        // Both the row count and the selection must match, e.g. for 5 rows the selected row must
        // be 4.
        waitFor(() -> table().getModel().getRowCount() == rows && table().getSelectedRow() == rows - 1,
                rows + " rows, the last selected");
    }

    /** Waits until the table is laid out for as many rows as it has been told of. */
    static void awaitShownRows(int rows) {
        // The height equals rows times the row height only once the table's layout has caught up,
        // e.g. a height of 0 for an empty log.
        waitFor(() -> table().getHeight() == rows * table().getRowHeight(), rows + " rows shown");
    }

    /** Loads the program, presses Run and waits for its STOP_MACHINE row to be selected. */
    static void run(String program) throws Exception {
        load("prog.c", program);
        click("Run");
        waitFor(() -> {
            // Ends only when the selected row is the last one and its command column reads
            // STOP_MACHINE;. A run that stops elsewhere keeps this waiting until the 30-second
            // limit.
            int last = table().getModel().getRowCount() - 1;
            return last >= 0 && table().getSelectedRow() == last
                    && table().getModel().getValueAt(last, 1).equals("STOP_MACHINE;");
        }, "the run to stop");
    }

    static JTextArea console() {
        return find(frame, JTextArea.class).get(0);
    }

    /** The console's text since the last reset, which loading a file makes too. */
    static String consoleText() {
        // Starts at the last reset marker, marker included, so text from earlier runs is dropped.
        return onEdt(() -> console().getText().substring(console().getText().lastIndexOf("--- RESET ---")));
    }

    /** Types a line into the console and presses Enter. */
    static void type(String line) {
        onEdt(() -> {
            JTextArea c = console();
            // Typed input is taken at the end of the document, so the caret is moved there first.
            c.setCaretPosition(c.getDocument().getLength());
            long now = System.currentTimeMillis();
            for (char ch : line.toCharArray()) {
                // Each character is sent straight to the area as a KEY_TYPED event. Enter follows
                // as both a press and a typed newline, so listeners on either event see the line
                // end; an empty line sends only Enter.
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
            }
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_ENTER, '\n'));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, '\n'));
            return null;
        });
    }

    static JSplitPane centerSplit() {
        // Assumes the content pane uses BorderLayout with a split pane in the center. Its bottom
        // holds the state pane, and the top is split again.
        return (JSplitPane) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
    }

    static JEditorPane statePane() {
        return (JEditorPane) ((JScrollPane) centerSplit().getBottomComponent()).getViewport().getView();
    }

    static JEditorPane stackPane() {
        // The left part of the top split is itself split, and its right side scrolls the stack
        // pane.
        JSplitPane logAndStack = (JSplitPane) ((JSplitPane) centerSplit().getTopComponent()).getLeftComponent();
        return (JEditorPane) ((JScrollPane) logAndStack.getRightComponent()).getViewport().getView();
    }

    static String text(JEditorPane pane) {
        // Reads the document's full text content without markup, on the event dispatch thread.
        return onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
    }

    /** Selects a log row and waits until the state pane shows the given text. */
    static void select(int row, String expected) {
        onEdt(() -> {
            // Selecting the row makes the state pane update; the wait then polls its text for the
            // expected words.
            table().setRowSelectionInterval(row, row);
            return null;
        });
        waitFor(() -> text(statePane()).contains(expected), "the state of row " + row);
    }

    /** The link elements of a pane. */
    static List<Element> anchors(JEditorPane pane) {
        List<Element> anchors = new ArrayList<>();
        ElementIterator it = new ElementIterator(pane.getDocument());
        for (Element e = it.first(); e != null; e = it.next()) {
            // Link text is stored in leaf elements whose attributes carry an HTML.Tag.A attribute
            // set, which also holds the HREF.
            if (e.isLeaf() && e.getAttributes().getAttribute(HTML.Tag.A) != null) {
                anchors.add(e);
            }
        }
        return anchors;
    }

    static String text(Element e) throws Exception {
        // Not wrapped in onEdt; links and clickLink call it inside onEdt.
        return e.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
    }

    /** The links of a pane as "text@row". */
    static List<String> links(JEditorPane pane) {
        return onEdt(() -> {
            List<String> links = new ArrayList<>();
            for (Element e : anchors(pane)) {
                AttributeSet a = (AttributeSet) e.getAttributes().getAttribute(HTML.Tag.A);
                // The HREF holds the row number, so "8@4" means the text 8 links to row 4.
                links.add(text(e) + "@" + a.getAttribute(HTML.Attribute.HREF));
            }
            return links;
        });
    }

    /** Clicks the link of a pane whose text is the given value. */
    static void clickLink(JEditorPane pane, String value) {
        onEdt(() -> {
            for (Element e : anchors(pane)) {
                if (text(e).equals(value)) {
                    // Clicks 2 pixels into the link's first character at half its height, so the
                    // point falls inside the anchor. The click is dispatched directly as a single
                    // left-button MOUSE_CLICKED.
                    Rectangle r = pane.modelToView2D(e.getStartOffset()).getBounds();
                    pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                            r.x + 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                    return null;
                }
            }
            throw new AssertionError("No link " + value);
        });
    }
}
