/*
 * Maps service types and a yes/no service option to integer codes, read through v() and value()
 * respectively.
 */
package com.hp.hpl.ccs.jobserver;

public class WebkitServiceConsts {
		
		// service type
		public enum SERVICE_TYPE {
				JSON				(1),
				SMART_PRINT_ALGORITHM		(2);
				private int value;
				SERVICE_TYPE (int value) {
						this.value = value;
				}
				public int v() {
						return value;
				}
		}
		
		// service option
		public enum SERVICE_OPTION {
				/**
				 * YES maps to 1 and NO to 0.
				 */
				YES(1),
				NO(0);
				private int value;
				SERVICE_OPTION(int value) {
						this.value = value;
				}
				public int value() {
						return value;
				}
		};

}
