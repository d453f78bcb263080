/*
 * Shows a dialog holding a read-only JEditorPane that loads the given URL and reacts to activated
 * hyperlinks. Frame links are applied inside the HTML document. Other links, and frame links when
 * shouldDelegate returns true, are opened in the system browser. Load failures, browse failures
 * and the delegate decision each go through a call site that is bootstrapped on first use and
 * cached in one slot of CallSiteLinker's four-slot array, so later calls reuse the same site or
 * rethrow the same linkage error.
 */
package fuck_you;

import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * A DialogWrapper that displays a HTML page.
 */
public class HtmlPageDialog extends DialogWrapper {

    /**
     * Kept from the constructor; url is loaded in createCenterPanel, and width and height become
     * the editor's preferred size.
     */
    private String title;
    private String url;
    private int width;
    private int height;

    /**
     * All fields are assigned before init(), because DialogWrapper's init builds the content
     * through createCenterPanel, which reads url, width and height.
     */
    public HtmlPageDialog(String title, String url, int width, int height) {
        super(true);
        this.title = title;
        this.url = url;
        this.width = width;
        this.height = height;
        setTitle(title);
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        // If the page cannot be loaded, the failure goes to logPageError and the pane is still
        // added, empty.
        try {
            editorPane.setPage(url);
        } catch (IOException ex) {
            logPageError(ex);
        }

        // Set up the hyperlink handling
        editorPane.addHyperlinkListener(e -> {
            // The delegate decision is fetched for every hyperlink event, including entered and
            // exited events, before the event type is checked.
            boolean delegate = shouldDelegate();
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                JEditorPane editor = (JEditorPane) e.getSource();
                if (e instanceof HTMLFrameHyperlinkEvent) {
                    HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                    HTMLDocument doc = (HTMLDocument) editor.getDocument();
                    doc.processHTMLFrameHyperlinkEvent(evt);
                    // Without delegation, a frame link only changes the frame inside the document.
                    if (!delegate) {
                        return;
                    }
                }
                // Delegate to the OS to open in the users default web browser.
                if (!Desktop.isDesktopSupported()) {
                    return;
                }
                Desktop desktop = Desktop.getDesktop();
                try {
                    if (desktop.isSupported(Desktop.Action.BROWSE)) {
                        desktop.browse(e.getURL().toURI());
                    }
                } catch (URISyntaxException | IOException e1) {
                    logBrowseError(e1);
                }
            }
        });

        editorPane.setPreferredSize(new Dimension(width, height));
        panel.add(editorPane);
        return panel;
    }

    /**
     * Slot 0 holds the site of type (IOException, long, long)void; a LinkageError from linking is
     * cached so every later call rethrows it.
     */
    private static void logPageError(IOException exception) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", pageErrorType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        // invokeExact needs the exact argument types; site() has already checked that the target
        // type equals pageErrorType. Any throwable is rethrown unchecked through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(exception,
                    3982088021244829090L,
                    123266000238428L);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by slots 0, 2 and 3; a reflective lookup failure
     * is turned into a LinkageError by failure before caching.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DynamicLinker.class, "a", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap signature: lookup, name and call-site type in, CallSite out.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] paramsTypes = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, paramsTypes);
    }

    private static MethodType pageErrorType() {
        Class<?>[] paramsTypes = {
                IOException.class,
                long.class,
                long.class
        };
        return MethodType.methodType(void.class, paramsTypes);
    }

    /**
     * Slot 2 links a site of type (long, long)boolean whose result decides whether frame links
     * also open in the browser.
     */
    private static boolean shouldDelegate() {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", delegateType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(
                    3172465342413577268L,
                    41605423180828L);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType delegateType() {
        Class<?>[] paramsTypes = {
                long.class,
                long.class
        };
        return MethodType.methodType(boolean.class, paramsTypes);
    }

    /**
     * Slot 3 follows the same lazy pattern as logPageError, with an Exception parameter type.
     */
    private static void logBrowseError(Exception exception) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", browseErrorType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(exception,
                    3186868800967847880L,
                    41605423180828L);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType browseErrorType() {
        Class<?>[] paramsTypes = {
                Exception.class,
                long.class,
                long.class
        };
        return MethodType.methodType(void.class, paramsTypes);
    }

    /**
     * A call site link class used to defer linkage of call sites.
     */
    private static final class CallSiteLinker {
        /**
         * Slots are indexed 0 to 3 by the callers above, and each starts null until its first link
         * attempt.
         */
        private static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(4);


        private final LinkageError error;
        /**
         * compareAndSet lets only the first stored result win; a thread that loses the race
         * returns the instance already in the slot, so all callers see one outcome.
         */
        static CallSiteLinker keep(int ix, Object cs,
                                   LinkageError err) {
            cells.compareAndSet(ix, null,
                    new CallSiteLinker(cs, err));
            return cells.get(ix);
        }

        CallSiteLinker(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }

        private final Object site;
        /**
         * A cached error is thrown again on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return site;
        }

        /**
         * Passes lookup, name and type to the bootstrap; a result that is not a CallSite, or whose
         * target type differs from args[2], is rejected, and non-Error throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object res;
            try {
                res = bootstrap.invokeWithArguments(args);
                if (!(res instanceof CallSite)) throw new ClassCastException();
                CallSite cs = (CallSite) res;
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return res;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and
         * passes its result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                else
                    throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError, reusing a LinkageError cause directly and
         * otherwise keeping the original cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError res = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                res = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                res = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                res = new NoSuchFieldError(ex.getMessage());
            res.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return res;
        }

        /**
         * The generic cast is erased, so any throwable, checked or not, leaves unchanged; the
         * return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }


}
