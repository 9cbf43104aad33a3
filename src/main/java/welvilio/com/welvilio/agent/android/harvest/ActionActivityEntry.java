/*
 * Holds one activity's recorded span in microseconds, its id and name, and whether it was the
 * newest entry of a sent batch. The tracker in this package reads and writes these package-private
 * fields directly.
 */
package welvilio.com.welvilio.agent.android.harvest;

final class ActionActivityEntry {

	/**
	 * 
	 * 开始时间
	 */
	long startTimeUs ;
	/**
	 * 结束时间
	 */
	long endTimeUs ;

	String activityId;
	String activityName;

	boolean uploaded;

	ActionActivityEntry() {
		this.startTimeUs = 0L;
		this.endTimeUs = 0L;
		this.activityId = "";
		this.activityName = "";
		this.uploaded = false;
	}

	@Override
	public final String toString() {
		return "ActionActivity [startTimeUs=" + this.startTimeUs + ", endTimeUs=" + this.endTimeUs
				+ ", activityId=" + this.activityId + ", activityName=" + this.activityName + ", uploaded=" + this.uploaded+"]";
	}
}
