package com.hp.hpl.ccs.jobserver.util.jsoup;

import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.pvplatform.pagesem.Chunk;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.hp.hpl.pvplatform.pagesem.TextChunk;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a PageContent as a page semantics XML file, in the order HtmlToPageSemantics builds its
 * documents: title, author, date, then paragraphs and images.
 */
public class PageSemanticsBuilder {

	private static Log log = LogFactory.getLog(PageSemanticsBuilder.class);
	public static final String PS_IMAGE_START_LEGACY = "src=\"data:image, ";
	public static final String PS_IMAGE_START = "src=\"";

	/**
	 * Writes nothing when the content has no paragraph: callers take a missing file as a page that
	 * could not be converted.
	 */
	public static void constructPageSemanticsToXmlFile(PageContent pc, String pageSemanticsFilePath) throws IOException {
		if (pc == null || !pc.hasText()) {
			log.warn(":::[constructPageSemanticsToXmlFile]no article text found, nothing written->" + pageSemanticsFilePath);
			return;
		}
		PageSemantics ps = new PageSemantics();
		ReadingPath readingPath = ps.newBackbone();
		if (!StringHelper.isEmpty(pc.getTitle())) {
			Chunk chunk = readingPath.addTitle();
			chunk.addText(pc.getTitle());
		}
		if (!StringHelper.isEmpty(pc.getAuthor())) {
			TextChunk bylineText = readingPath.addAuthor();
			bylineText.addText(pc.getAuthor());
		}
		if (!StringHelper.isEmpty(pc.getDate())) {
			TextChunk dateText = readingPath.addDate();
			dateText.addText(pc.getDate());
		}
		for (PageContent.Block block : pc.getBlocks()) {
			if (block.isImage()) {
				// the description is the URL, the delimiter, then the caption
				readingPath.addIllustration(block.getSrc(), block.getSrc() + PagesemanticsUtil.ALT_DELIMITER + block.getText(),
						block.getWidth(), block.getHeight());
			} else {
				TextChunk textChunk = readingPath.addPara();
				textChunk.addText(block.getText());
			}
		}
		FileUtils.writeStringToFile(new File(pageSemanticsFilePath),
				ps.toXml().replaceAll(PS_IMAGE_START_LEGACY, PS_IMAGE_START), "UTF-8");
		log.info(":::[constructPageSemanticsToXmlFile]written->" + pageSemanticsFilePath);
	}
}
