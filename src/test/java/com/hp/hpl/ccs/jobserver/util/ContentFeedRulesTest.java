package com.hp.hpl.ccs.jobserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.hp.hpl.ccs.jobserver.util.jsoup.HtmlToPageSemantics;

/**
 * Rules the content-feed jobs rest on, on small inputs.
 */
public class ContentFeedRulesTest {

	private SyndFeedItemInfo apEntry(String xml) throws Exception {
		File f = File.createTempFile("story", "-entry.xml");
		try {
			FileUtils.writeStringToFile(f, xml, "UTF-8");
			return APFeedUtil.ConvertToPageSemantics(f.getPath());
		} finally {
			f.delete();
		}
	}

	/** An AP story is converted only when it is usable and its body has one block. */
	@Test
	public void apStoryNeedsUsableStatusAndOneBlock() throws Exception {
		String xml = IOUtils.toString(getClass().getResource("/contentfeeds/ap/storm-entry.xml"), "UTF-8");
		SyndFeedItemInfo info = apEntry(xml);
		assertTrue(info.getFeed_item_content().contains("Several roads were closed."));
		assertEquals("2014-03-12 15:30:00", info.getFeed_entry_content_nitf_head_docdata_dateissue());
		assertEquals("", apEntry(xml.replace(">Usable<", ">Withheld<")).getFeed_item_content());
		assertEquals("", apEntry(xml.replace("</block>", "</block><block><p>More</p></block>")).getFeed_item_content());
	}

	/** Captions naming a filtered agency are dropped; a byline holds at most one sentence end. */
	@Test
	public void captionAndBylineRules() {
		assertTrue(HtmlToPageSemantics.isFilterOutImageCaption("Boats in the harbor ap"));
		assertFalse(HtmlToPageSemantics.isFilterOutImageCaption("Apples in a bowl"));
		assertTrue(HtmlToPageSemantics.isAuthorStr("By J. Smith"));
		assertFalse(HtmlToPageSemantics.isAuthorStr("It rained. Then it stopped."));
	}
}
