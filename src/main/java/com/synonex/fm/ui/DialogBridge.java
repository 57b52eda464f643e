package com.synonex.fm.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The progress dialog that the broker shows on Windows while a plugin command runs: its text, a
 * progress bar (indeterminate, or 0 to 100) and a Cancel button. The Swing parts are made when the
 * dialog is first opened.
 */
public class DialogBridge {

	private JDialog dialog = null;
	private JLabel text = null;
	private JProgressBar bar = null;
	/**
	 * Written on the Swing event thread and read by the thread running the command, so it must be
	 * volatile.
	 */
	private volatile boolean canceled = false;

	/**
	 * When the dialog is disabled nothing is shown. Later updates then do nothing, but the cancel
	 * state can still be checked.
	 */
	public void openDialog(final String message, final boolean indeterminate) {
		if (!DialogControl.isEnabled())
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog == null) {
					dialog = new JDialog((Frame) null, "JavaCompanion");
					text = new JLabel();
					bar = new JProgressBar(0, 100);
					JButton cancel = new JButton("Cancel");
					// Cancel only hides the dialog, so a later closeDialog does no harm.
					cancel.addActionListener(e -> {
						canceled = true;
						dialog.setVisible(false);
					});
					JPanel panel = new JPanel(new BorderLayout(8, 8));
					panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
					panel.add(text, BorderLayout.NORTH);
					panel.add(bar, BorderLayout.CENTER);
					panel.add(cancel, BorderLayout.SOUTH);
					dialog.setContentPane(panel);
				}
				text.setText(message);
				bar.setIndeterminate(indeterminate);
				// The dialog is reused, so each open starts the bar at 0 again.
				bar.setValue(0);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			}
		});
	}

	/** Shows the text (when given) and the percentage; answers false once Cancel was pressed. */
	public boolean updateDialog(final String message, final int percent) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog == null)
					return;
				if (message != null)
					text.setText(message);
				bar.setValue(percent);
			}
		});
		// This answers from the current flag without waiting for the queued update to run.
		return checkContinue();
	}

	public boolean checkContinue() {
		return !canceled;
	}

	public void closeDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.setVisible(false);
			}
		});
	}

	/** Clears the cancel before the next command. */
	public void reset() {
		// Until this is called, every check after a Cancel returns false.
		canceled = false;
	}
}
