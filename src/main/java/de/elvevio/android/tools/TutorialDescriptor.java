/*
 * Holds one tutorial step as plain serializable data: the progress value at which it applies, the
 * simple class names of the activity and fragment it targets, and the resource names of its text
 * and target button. TutorialManager fills an array of these from JSON with Gson and matches them
 * against its saved progress counter.
 */
package de.elvevio.android.tools;

import java.io.Serializable;

public class TutorialDescriptor implements Serializable {

	private static final long serialVersionUID = -247041098166059741L;
	/**
	 * Matched by equality with TutorialManager's counter, so each step value should be unique; the
	 * first match in array order wins.
	 */
	private int progress;
	private String filter = "";
	private String fragment = "";
	private String contentResourceId = "";
	private String contentOptionalResourceId = "";
	private String targetButton = "";
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public String getFilter() {
		return filter;
	}
	public String getFragment() {
		return fragment;
	}
	public void setFragment(String fragment) {
		this.fragment = fragment;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	public String getContentResourceId() {
		return contentResourceId;
	}
	public String getContentOptionalResourceId() {
		return contentOptionalResourceId;
	}
	public void setContentOptionalResourceId(String contentOptionalResourceId) {
		this.contentOptionalResourceId = contentOptionalResourceId;
	}
	public void setContentResourceId(String contentResourceId) {
		this.contentResourceId = contentResourceId;
	}
	public String getTargetButton() {
		return targetButton;
	}
	public void setTargetButton(String targetButton) {
		this.targetButton = targetButton;
	}

}
