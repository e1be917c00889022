/*
 * Runs AppReleaseInfo's main in both modes and checks three values in each. With "-t" the release
 * values are expected as printed text; with no argument a window titled with the project name is
 * expected to open.
 */
package com.lanbelor.releaseinfo.spiritjgroupsintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

public class AppReleaseInfoTest {

	@Test
	public void textOptionPrintsTheValues() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Standard output is swapped for an in-memory stream and restored in finally, so a failing
		// main does not leave later output captured.
		System.setOut(new PrintStream(bytes, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(out);
		}
		String text = bytes.toString();
		assertTrue(text.contains("Project: SpiritJGroupsIntegration"), text);
		assertTrue(text.contains("Version: TRUNK-SNAPSHOT"), text);
		assertTrue(text.contains("Build Number: 7343"), text);
	}

	@Test
	public void noArgumentOpensTheWindow() throws Exception {
		AppReleaseInfo.main(new String[0]);
		JFrame frame = null;
		// Frame.getFrames returns every frame in the JVM, so only a showing frame with the project
		// title is taken.
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "SpiritJGroupsIntegration".equals(f.getTitle())) {
				frame = (JFrame) f;
			}
		}
		assertTrue(frame != null, "no window open");
		List<String> texts = new ArrayList<String>();
		// The content pane's first child is the label panel, and its labels alternate name and
		// value, so each value sits right after its name label.
		for (Component c : ((Container) frame.getContentPane().getComponent(0)).getComponents()) {
			texts.add(((JLabel) c).getText());
		}
		// The window is disposed before the asserts, so it is closed even if a check fails.
		frame.dispose();
		assertEquals("SpiritJGroupsIntegration", texts.get(texts.indexOf("Project:") + 1));
		assertEquals("TRUNK-SNAPSHOT", texts.get(texts.indexOf("Version:") + 1));
		assertEquals("7343", texts.get(texts.indexOf("Build Number:") + 1));
	}
}
