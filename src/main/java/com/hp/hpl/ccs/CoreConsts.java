package com.hp.hpl.ccs;

/**
 * Codes of the processing side: the state of a feed item, the algorithm a page is sent to, the
 * kind of content an article holds and the outcome of an operation.
 */
public class CoreConsts {

	/**
	 * FeedItem.processFlag, the value named like the constant. NEW marks a new item; the steps
	 * leave AS (algorithm result saved), SS (SmartPrint result saved), CS (clipping saved), PE (no
	 * page semantics), JE (no JSON), HE (HTML not parsed) or CE (clipping failed).
	 */
	public enum PROCESS_FLAG {
		NEW("N"),
		E("E"),
		PE("PE"),
		JE("JE"),
		HE("HE"),
		CE("CE"),
		AS("AS"),
		SS("SS"),
		CS("CS");

		private String value;

		PROCESS_FLAG(String value) {
			this.value = value;
		}

		public String v() {
			return value;
		}
	}

	public enum ALGORITHM_TYPE {
		ARTICLECLIPPER(1),
		SMARTPRINT(2);

		private int value;

		ALGORITHM_TYPE(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}
	}

	/**
	 * What an article holds: one bit for images, one for text.
	 */
	public enum NODE_FLAG {
		EMPTY(0),
		IMAGE_ONLY(1),
		TEXT_ONLY(2),
		IMAGE_TEXT_MIXED(3);

		private int value;

		NODE_FLAG(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}
	}

	public enum COMMON_RETURN_FLAG {
		SUCCESS(1),
		FAILURE(0);

		private int value;

		COMMON_RETURN_FLAG(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
