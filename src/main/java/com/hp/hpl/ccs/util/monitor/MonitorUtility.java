package com.hp.hpl.ccs.util.monitor;

import com.hp.hpl.ccs.helper.ConfigProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records the steps a feed item passes (start and end of the algorithm, webkit, clipping ...) in
 * the log category "acw.monitor", when the key monitor.enable is true.
 */
public class MonitorUtility {
	private static Log monitorLog = LogFactory.getLog("acw.monitor");

	public static boolean IS_MONITOR_ENABLE = ConfigProperties.getInstance().getBoolean("monitor.enable", false);

	/**
	 * One record: the feed item id, the step, its status ("Start"/"End") and a message. The first
	 * three arguments are written only when given.
	 */
	public static void sendLogContent(Object ref1, Object ref2, Object ref3, Long resourceId, String step,
			String status, String message) {
		StringBuilder record = new StringBuilder();
		record.append("resourceId->").append(resourceId).append(",step->").append(step).append(",status->")
				.append(status).append(",msg->").append(message);
		for (Object ref : new Object[] { ref1, ref2, ref3 }) {
			if (ref != null) {
				record.append(",ref->").append(ref);
			}
		}
		monitorLog.info(record.toString());
	}
}
