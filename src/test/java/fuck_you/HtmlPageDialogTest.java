/*
 * Tests HtmlPageDialog through the editor pane in its centre panel. The pane must be read-only and
 * sized to the given width and height. It must show the page's text once the asynchronous load
 * ends, and take hyperlink events without throwing. A page file that does not exist must leave it
 * empty. No window is shown, because only createCenterPanel is called.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlPageDialogTest {

    private static JEditorPane pane(HtmlPageDialog dialog) {
        // Relies on the pane being the first child of the panel that createCenterPanel returns.
        return (JEditorPane) dialog.createCenterPanel().getComponent(0);
    }

    /** The page loads on another thread; its read lock keeps the loader out while the text is read. */
    private static String text(JEditorPane pane) {
        AbstractDocument doc = (AbstractDocument) pane.getDocument();
        doc.readLock();
        try {
            return pane.getText();
        } finally {
            doc.readUnlock();
        }
    }

    @Test
    void showsThePageReadOnlyAndPassesLinkEvents(@TempDir Path dir) throws Exception {
        Path page = Files.writeString(dir.resolve("page.html"),
                "<html><body><a href=\"other.html\">Hello page</a></body></html>");
        JEditorPane pane = pane(new HtmlPageDialog("Title", page.toUri().toString(), 300, 200));

        assertFalse(pane.isEditable());
        assertEquals(new Dimension(300, 200), pane.getPreferredSize());
        // Polls every 20 ms for up to 5 seconds, because the text appears only after the
        // background load finishes. The assertion after the loop fails if it never appears.
        long deadline = System.currentTimeMillis() + 5000;
        while (!text(pane).contains("Hello page") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(text(pane).contains("Hello page"));

        URL link = dir.resolve("other.html").toUri().toURL();
        // These events go to the pane's hyperlink listeners; the test only needs neither call to
        // throw.
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ENTERED, link));
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link));
    }

    @Test
    void aPageThatCannotBeReadLeavesThePaneEmpty(@TempDir Path dir) {
        JEditorPane pane = pane(new HtmlPageDialog("Title", dir.resolve("missing.html").toUri().toString(), 300, 200));

        // Checked at once with no wait: a missing file gives a document of length zero.
        assertEquals(0, pane.getDocument().getLength());
    }
}
