/*
 * Keeps fixed build and project metadata in static fields and hands it out through instance
 * getters for the ReleaseInfo type. A main method passes this class to a JReleaseInfoViewer.
 */
package com.lanbelor.releaseinfo.spiritjgroupsintegration;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

//The class which represents the ReleaseInfo with information about the application.
public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Built once from a fixed millisecond count and shared by every instance; getBuildDate returns
	 * this same Date object, so a caller that changes it changes it for all.
	 */
	private static Date buildDate = new Date(1741476618487L);

	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "SpiritJGroupsIntegration";

	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "2025-03-08T23:06:59Z";

	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Company GmbH.";

	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@example-company.example";

	public String getMail() {
		return mail;
	}

	private static String version = "TRUNK-SNAPSHOT";

	public String getVersion() {
		return version;
	}

	private static String company = "Example Company GmbH.";

	public String getCompany() {
		return company;
	}

	private static String buildHost = "build-host.example 203.0.113.10";

	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "7343";

	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.example-company.example";

	public String getHome() {
		return home;
	}

	/**
	 * With no arguments, or any first argument other than "-t", the viewer runs showInfo; "-t"
	 * selects showText.
	 */
	public static void main(String[] args) throws Exception {
		JReleaseInfoViewer view = null;

		if (args.length == 0) {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
			return;
		}
		// Only the first argument is read; any others are ignored.
		String option = args[0];

		// The match is case sensitive, so "-T" falls through to showInfo.
		if (option.equals("-t")) {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
