/*
 * Holds named page regions, each a JSON string listing CSS selectors under "select" and under
 * "unselect", returned as text by value().
 */
package com.hp.hpl.ccs.jobserver;

public class ClippingConsts {
		
		public enum SelectionRegions {
				YAHOO_FINANCE_MARKET("{\"select\":[\"div#ms-tab1\"],\"unselect\":[\"div#ms-tab1 a.more\"]}"),
				YAHOO_FINANCE_STOCK("{\"select\":[\"div.yfi_quote_summary\",\"div.yfi_summary_chart\"],\"unselect\":[\"div#display_links>a\"]}");
				private String value;
				public String value() {
						return value;
				}
				SelectionRegions(String value) {
						this.value = value;
				}
		}
		
}
