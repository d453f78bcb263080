/*
 * Stand-in for the IDE's DialogWrapper: the IDE that hosts the plug-in is not rebuilt here.
 * It holds only what the plug-in calls, and shows the centre panel in a plain modal window.
 */
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {

    private String title;
    private JComponent centerPanel;

    protected DialogWrapper(boolean canBeParent) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected void init() {
        centerPanel = createCenterPanel();
    }

    protected abstract JComponent createCenterPanel();

    /** Shows the centre panel in a modal window with the title, until the window is closed. */
    public void show() {
        JDialog dialog = new JDialog(null, title, JDialog.DEFAULT_MODALITY_TYPE);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.add(centerPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }
}
