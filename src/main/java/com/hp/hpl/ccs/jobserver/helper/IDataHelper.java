/*
 * Declares two updates that store a zip URL under a given id.
 */
package com.hp.hpl.ccs.jobserver.helper;

public interface IDataHelper {
		
		public boolean updateZipURLByFeedItemId(Long id, String zipURL);
		
		public boolean updateZipURLByMagazineId(Long id, String zipURL);
		
}
