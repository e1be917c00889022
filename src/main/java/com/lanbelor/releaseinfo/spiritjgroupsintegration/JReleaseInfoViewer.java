/*
 * Creates one instance of a given ReleaseInfo subclass and turns its values into name/value rows,
 * which are either printed to standard output or placed in a two-column Swing window. Both outputs
 * read the same row table, so they always list the same fields in the same order.
 */
package com.lanbelor.releaseinfo.spiritjgroupsintegration;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

//Shows the values of a ReleaseInfo class as text or in a window.
public class JReleaseInfoViewer {

	private ReleaseInfo info = null;

	public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {
		// The subclass needs an accessible no-argument constructor; without one the reflective
		// call throws and no viewer is built.
		info = releaseInfoClass.getDeclaredConstructor().newInstance();
	}

	private String[][] values() {
		// String.valueOf turns a null build date into the text "null" instead of throwing; the
		// other getters are passed in unchanged.
		return new String[][] { { "Build Date", String.valueOf(info.getBuildDate()) },
				{ "Project", info.getProject() }, { "Build Time Stamp", info.getBuildTimeStamp() },
				{ "Copyright", info.getCopyright() }, { "Mail", info.getMail() }, { "Version", info.getVersion() },
				{ "Company", info.getCompany() }, { "Build Host", info.getBuildHost() },
				{ "Build Number", info.getBuildNumber() }, { "Home", info.getHome() } };
	}

	public void showText() {
		for (String[] value : values()) {
			System.out.println(value[0] + ": " + value[1]);
		}
	}

	/**
	 * Opens the window on the event thread and returns once it is shown; closing it ends the program.
	 */
	public void showInfo() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// A row count of zero lets GridLayout add rows as needed, so ten pairs give ten rows
			// of two columns.
			JPanel panel = new JPanel(new GridLayout(0, 2, 10, 4));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			for (String[] value : values()) {
				panel.add(new JLabel(value[0] + ":"));
				panel.add(new JLabel(value[1]));
			}
			JFrame frame = new JFrame(info.getProject());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(panel);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
