package com.obmevio.android.api.response;

/**
 * A questionnaire: shown for its trigger code between its start and end date (seconds).
 */
public class PollData {
	private String id;
	private String triggerCode;
	private long startDate;
	private long endDate;
	private String url;

	public String getId() {
		return id;
	}
	public String getTriggerCode() {
		return triggerCode;
	}
	public long getStartDate() {
		return startDate;
	}
	public long getEndDate() {
		return endDate;
	}
	/** the poll's page */
	public String getUrl() {
		return url;
	}
}
