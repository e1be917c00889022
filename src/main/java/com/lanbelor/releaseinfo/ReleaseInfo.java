/*
 * Defines the contract for a build's metadata: a concrete subclass implements all ten getters, and
 * only the build date is typed as a Date rather than as text.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

//The base class of a build's ReleaseInfo; each getter returns one value that JReleaseInfoViewer shows.
public abstract class ReleaseInfo {

	public abstract Date getBuildDate();

	public abstract String getProject();

	public abstract String getBuildTimeStamp();

	public abstract String getCopyright();

	public abstract String getMail();

	public abstract String getVersion();

	public abstract String getCompany();

	public abstract String getBuildHost();

	public abstract String getBuildNumber();

	public abstract String getHome();
}
