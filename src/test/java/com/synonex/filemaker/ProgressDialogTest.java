/*
 * Pretends the OS is Windows on x86 so the broker shows its progress dialog, then runs a long
 * probe command on a second thread. The test finds the showing JDialog, waits for the bar to move
 * and clicks Cancel, which must end the command with "ERR: User Canceled" and hide the dialog. It
 * is skipped where there is no display.
 */
package com.synonex.filemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import fmhost.FileMakerHost;
import fmhost.TestHost;

/** On Windows (os.arch x86) a plug-in's progress calls show the broker's dialog, whose Cancel ends the command. */
public class ProgressDialogTest {

	static FileMakerHost host;

	@BeforeClass
	public static void start() throws Exception {
		// With no display Swing can't show the dialog, so the whole class is skipped.
		Assume.assumeFalse("the dialog needs a display", GraphicsEnvironment.isHeadless());
		// Set before start so the broker chooses the dialog path.
		System.setProperty("os.arch", "x86");
		host = TestHost.start("Probe.properties", ProbePlugin.SETTINGS);
		host.call("JAVB-SetPreference|EnableCancel|true");
	}

	@Test
	public void dialogShowsProgressAndItsCancelEndsTheCommand() throws Exception {
		// host.call blocks until the reply, so the 100-tenth command runs on its own thread while
		// this one inspects the window.
		FutureTask<String> call = new FutureTask<>(() -> host.call("PROBE-Progress|100"));
		new Thread(call).start();
		JDialog dialog = null;
		// Polls up to 100 × 50 ms = 5 s for a showing JDialog.
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		JProgressBar bar = find(dialog, JProgressBar.class);
		// Waits for at least three updates, about 0.3 s of the command.
		for (int i = 0; i < 100 && bar.getValue() < 3; i++)
			Thread.sleep(50);
		assertTrue(bar.getValue() >= 3);
		assertTrue(find(dialog, JLabel.class).getText().startsWith("Sending "));

		JButton cancel = find(dialog, JButton.class);
		assertEquals("Cancel", cancel.getText());
		// Clicks on the Swing event thread and waits, so the cancel flag is set before the reply
		// is awaited.
		SwingUtilities.invokeAndWait(cancel::doClick);
		assertEquals("ERR: User Canceled", call.get(10, TimeUnit.SECONDS));
		assertFalse(dialog.isShowing());
	}

	/**
	 * Depth-first search for the first component of a type; a matching subtree is searched a
	 * second time to return its result, and null means none found.
	 */
	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container && find((Container) c, type) != null)
				return find((Container) c, type);
		}
		return null;
	}
}
