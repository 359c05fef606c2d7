/*
 * Loads the context, queues an AlgorithmTaskResponse that points at a new temp JSON file, runs the
 * cleanJob bean and expects the file to be gone.
 */
package com.hp.hpl.ccs.jobserver.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.CleanJobData;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;

/**
 * CleanJob as the context of JobServer builds it: the JSON file of a queued task is deleted.
 */
public class CleanJobTest {

	@Test
	public void deletesJsonFileOfQueuedTask() throws Exception {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		try {
			// The check of deletion only holds when isRemoveJSON is on, so the test fails here
			// first if the configuration turns it off.
			assertTrue(ConfigProperties.isRemoveJSON);
			File json = File.createTempFile("task", ".json");
			AlgorithmTaskResponse task = new AlgorithmTaskResponse();
			task.setJsonFilePath(json.getAbsolutePath());
			CleanJobData.addItem(task);

			((CleanJob) ctx.getBean("cleanJob")).execute();

			assertFalse(json.exists());
		} finally {
			ctx.close();
		}
	}
}
