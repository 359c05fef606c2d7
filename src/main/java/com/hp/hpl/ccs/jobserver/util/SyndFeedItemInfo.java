/*
 * Holds one feed entry's metadata as string fields and converts them to and from a flat JSON
 * object whose keys are the field names. Every string field starts as "" and each string setter
 * ignores null, so among the getters only getFeedItem can return null. mapToJson copies 23 of the
 * fields into a HashMap and hands it to json-lib. jsonToMap parses such text and overwrites only
 * the fields whose keys are present with non-null values, leaving the rest as they were. The
 * FeedItem reference is kept alongside and takes no part in either conversion.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.model.FeedItem;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutable and unsynchronized: the setters and jsonToMap write fields directly, so an instance
 * shared across threads needs outside locking.
 */
public class SyndFeedItemInfo {

	/**
	 * Every text field defaults to the empty string rather than null, so callers and the JSON
	 * output see "" for anything never set.
	 */
	private String feed_entry_title = "";
	private String feed_entry_Topicselect_link = "";
	private String feed_entry_provider = "";
	private String feed_entry_content_nitf_head_docdata_doccopyright_holder = "";
	private String feed_entry_content_nitf_head_docdata_doccopyright_year = "";
	private String feed_entry_publication = "";
	private String feed_entry_TopicSelectsource_value = "";
	private String feed_entry_content_nitf_body_bodycontent_description = "";
	private String feed_entry_updated = "";
	private String feed_entry_published = "";
	private String feed_entry_content_nitf_head_docdata_dateissue = "";
	private String feed_entry_content_nitf_head_docdata_docid_regsrc = "";
	private String feed_entry_content_nitf_head_docdata_edmsg = "";
	private String feed_entry_content_nitf_head_docdata_docrights_owner = "";
	private String feed_entry_content_nitf_head_docdata_docrights_agent = "";
	private String feed_entry_content_nitf_head_docdata_docrights_type = "";
	private String feed_item_url = "";
	private String feed_item_content = "";
	
	private String feed_entry_content_nitf_body_bodyhead_distributor = "";
	private String feed_entry_content_nitf_body_bodyhead_dateline_location = "";
	private String feed_entry_language = "";
	
	private String feed_item_pdf_url = "";
	private String feed_item_category_id = "";
	private String feed_item_category_name = "";
	/**
	 * Model object kept next to the text fields; neither mapToJson nor jsonToMap reads or writes
	 * it, and its setter, unlike the string setters, accepts null.
	 */
	private FeedItem feedItem;
	
	/**
	 * Static logger registered under FeedsserviceRSSUtil's class, so the input logged by jsonToMap
	 * appears in that class's logging category.
	 */
	private static Log log = LogFactory.getLog(FeedsserviceRSSUtil.class);
	
	public String getFeed_item_category_id() {
		return feed_item_category_id;
	}

	/**
	 * Like every string setter here, a null argument is ignored and the previous value kept, so a
	 * field can be emptied only by passing "" explicitly.
	 */
	public void setFeed_item_category_id(String feedItemCategoryId) {
		if (feedItemCategoryId != null) {
			feed_item_category_id = feedItemCategoryId;
		}
	}

	public String getFeed_item_category_name() {
		return feed_item_category_name;
	}

	public void setFeed_item_category_name(String feedItemCategoryName) {
		if (feedItemCategoryName != null) {
			feed_item_category_name = feedItemCategoryName;
		}
	}

	public String getFeed_entry_language() {
		return feed_entry_language;
	}

	public void setFeed_entry_language(String feedEntryLanguage) {
		if (feedEntryLanguage != null) {
			feed_entry_language = feedEntryLanguage;
		}
	}

	public String getFeed_entry_content_nitf_body_bodyhead_distributor() {
		return feed_entry_content_nitf_body_bodyhead_distributor;
	}

	public void setFeed_entry_content_nitf_body_bodyhead_distributor(
			String feedEntryContentNitfBodyBodyheadDistributor) {
		if (feedEntryContentNitfBodyBodyheadDistributor != null) {
			feed_entry_content_nitf_body_bodyhead_distributor = feedEntryContentNitfBodyBodyheadDistributor;
		}
	}

	public String getFeed_entry_content_nitf_body_bodyhead_dateline_location() {
		return feed_entry_content_nitf_body_bodyhead_dateline_location;
	}

	public void setFeed_entry_content_nitf_body_bodyhead_dateline_location(
			String feedEntryContentNitfBodyBodyheadDatelineLocation) {
		if (feedEntryContentNitfBodyBodyheadDatelineLocation != null) {
			feed_entry_content_nitf_body_bodyhead_dateline_location = feedEntryContentNitfBodyBodyheadDatelineLocation;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_dateissue() {
		return feed_entry_content_nitf_head_docdata_dateissue;
	}

	public void setFeed_entry_content_nitf_head_docdata_dateissue(
			String feedEntryContentNitfHeadDocdataDateissue) {
		if (feedEntryContentNitfHeadDocdataDateissue != null) {
			feed_entry_content_nitf_head_docdata_dateissue = feedEntryContentNitfHeadDocdataDateissue;
		}
	}

	public String getFeed_entry_title() {
		return feed_entry_title;
	}

	/**
	 * Example: after setFeed_entry_title("X"), a call with null leaves "X" in place, while a call
	 * with "" clears it.
	 */
	public void setFeed_entry_title(String feedEntryTitle) {
		if (feedEntryTitle != null) {
			feed_entry_title = feedEntryTitle;
		}
	}

	public String getFeed_entry_Topicselect_link() {
		return feed_entry_Topicselect_link;
	}

	public void setFeed_entry_Topicselect_link(String feedEntryTopicselectLink) {
		if (feedEntryTopicselectLink != null) {
			feed_entry_Topicselect_link = feedEntryTopicselectLink;
		}
	}

	public String getFeed_entry_provider() {
		return feed_entry_provider;
	}

	public void setFeed_entry_provider(String feedEntryProvider) {
		if (feedEntryProvider != null) {
			feed_entry_provider = feedEntryProvider;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_doccopyright_holder() {
		return feed_entry_content_nitf_head_docdata_doccopyright_holder;
	}

	public void setFeed_entry_content_nitf_head_docdata_doccopyright_holder(
			String feedEntryContentNitfHeadDocdataDoccopyrightHolder) {
		if (feedEntryContentNitfHeadDocdataDoccopyrightHolder != null) {
			feed_entry_content_nitf_head_docdata_doccopyright_holder = feedEntryContentNitfHeadDocdataDoccopyrightHolder;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_doccopyright_year() {
		return feed_entry_content_nitf_head_docdata_doccopyright_year;
	}

	public void setFeed_entry_content_nitf_head_docdata_doccopyright_year(
			String feedEntryContentNitfHeadDocdataDoccopyrightYear) {
		if (feedEntryContentNitfHeadDocdataDoccopyrightYear != null) {
			feed_entry_content_nitf_head_docdata_doccopyright_year = feedEntryContentNitfHeadDocdataDoccopyrightYear;
		}
	}

	public String getFeed_entry_publication() {
		return feed_entry_publication;
	}

	public void setFeed_entry_publication(String feedEntryPublication) {
		if (feedEntryPublication != null) {
			feed_entry_publication = feedEntryPublication;
		}
	}

	public String getFeed_entry_TopicSelectsource_value() {
		return feed_entry_TopicSelectsource_value;
	}

	public void setFeed_entry_TopicSelectsource_value(
			String feedEntryTopicSelectsourceValue) {
		if (feedEntryTopicSelectsourceValue != null) {
			feed_entry_TopicSelectsource_value = feedEntryTopicSelectsourceValue;
		}
	}

	public String getFeed_entry_content_nitf_body_bodycontent_description() {
		return feed_entry_content_nitf_body_bodycontent_description;
	}

	public void setFeed_entry_content_nitf_body_bodycontent_description(
			String feedEntryContentNitfBodyBodycontentDescription) {
		if (feedEntryContentNitfBodyBodycontentDescription != null) {
			feed_entry_content_nitf_body_bodycontent_description = feedEntryContentNitfBodyBodycontentDescription;
		}
	}

	public String getFeed_entry_updated() {
		return feed_entry_updated;
	}

	public void setFeed_entry_updated(String feedEntryUpdated) {
		if (feedEntryUpdated != null) {
			feed_entry_updated = feedEntryUpdated;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_docid_regsrc() {
		return feed_entry_content_nitf_head_docdata_docid_regsrc;
	}

	public void setFeed_entry_content_nitf_head_docdata_docid_regsrc(
			String feedEntryContentNitfHeadDocdataDocidRegsrc) {
		if (feedEntryContentNitfHeadDocdataDocidRegsrc != null) {
			feed_entry_content_nitf_head_docdata_docid_regsrc = feedEntryContentNitfHeadDocdataDocidRegsrc;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_edmsg() {
		return feed_entry_content_nitf_head_docdata_edmsg;
	}

	public void setFeed_entry_content_nitf_head_docdata_edmsg(
			String feedEntryContentNitfHeadDocdataEdmsg) {
		if (feedEntryContentNitfHeadDocdataEdmsg != null) {
			feed_entry_content_nitf_head_docdata_edmsg = feedEntryContentNitfHeadDocdataEdmsg;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_docrights_owner() {
		return feed_entry_content_nitf_head_docdata_docrights_owner;
	}

	public void setFeed_entry_content_nitf_head_docdata_docrights_owner(
			String feedEntryContentNitfHeadDocdataDocrightsOwner) {
		if (feedEntryContentNitfHeadDocdataDocrightsOwner != null) {
			feed_entry_content_nitf_head_docdata_docrights_owner = feedEntryContentNitfHeadDocdataDocrightsOwner;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_docrights_agent() {
		return feed_entry_content_nitf_head_docdata_docrights_agent;
	}

	public void setFeed_entry_content_nitf_head_docdata_docrights_agent(
			String feedEntryContentNitfHeadDocdataDocrightsAgent) {
		if (feedEntryContentNitfHeadDocdataDocrightsAgent != null) {
			feed_entry_content_nitf_head_docdata_docrights_agent = feedEntryContentNitfHeadDocdataDocrightsAgent;
		}
	}

	public String getFeed_entry_content_nitf_head_docdata_docrights_type() {
		return feed_entry_content_nitf_head_docdata_docrights_type;
	}

	public void setFeed_entry_content_nitf_head_docdata_docrights_type(
			String feedEntryContentNitfHeadDocdataDocrightsType) {
		if (feedEntryContentNitfHeadDocdataDocrightsType != null) {
			feed_entry_content_nitf_head_docdata_docrights_type = feedEntryContentNitfHeadDocdataDocrightsType;
		}
	}

	public String getFeed_entry_published() {
		return feed_entry_published;
	}

	public void setFeed_entry_published(String feedEntryPublished) {
		if (feedEntryPublished != null) {
			feed_entry_published = feedEntryPublished;
		}
	}

	public String getFeed_item_url() {
		return feed_item_url;
	}

	public void setFeed_item_url(String feedItemUrl) {
		if (feedItemUrl != null) {
			feed_item_url = feedItemUrl;
		}
	}

	public String getFeed_item_content() {
		return feed_item_content;
	}

	/**
	 * feed_item_content is stored here and read back by jsonToMap, but mapToJson does not write
	 * it, so it does not survive a trip through mapToJson and jsonToMap.
	 */
	public void setFeed_item_content(String feedItemContent) {
		if (feedItemContent != null) {
			feed_item_content = feedItemContent;
		}
	}
	
	/**
	 * Builds the JSON text by copying fields into a map keyed by their exact field names, so the
	 * output can be fed straight back to jsonToMap. feed_item_content and feedItem are not among
	 * the keys.
	 */
	public String mapToJson(){
		String jsonString = "";
		// A fresh map per call, so each call reflects the current field values and no state is
		// shared between calls.
		Map<String, String> map = new HashMap<String, String>();
		map.put("feed_entry_title", feed_entry_title);
		map.put("feed_entry_Topicselect_link", feed_entry_Topicselect_link);
		map.put("feed_entry_provider", feed_entry_provider);
		map.put("feed_entry_content_nitf_head_docdata_doccopyright_holder", feed_entry_content_nitf_head_docdata_doccopyright_holder);
		map.put("feed_entry_content_nitf_head_docdata_doccopyright_year", feed_entry_content_nitf_head_docdata_doccopyright_year);
		map.put("feed_entry_publication", feed_entry_publication);
		map.put("feed_entry_TopicSelectsource_value", feed_entry_TopicSelectsource_value);
		map.put("feed_entry_content_nitf_body_bodycontent_description", feed_entry_content_nitf_body_bodycontent_description);
		map.put("feed_entry_published", feed_entry_published);
		map.put("feed_entry_updated", feed_entry_updated);
		map.put("feed_entry_content_nitf_head_docdata_dateissue", feed_entry_content_nitf_head_docdata_dateissue);
		map.put("feed_entry_content_nitf_head_docdata_docid_regsrc", feed_entry_content_nitf_head_docdata_docid_regsrc);		
		map.put("feed_entry_content_nitf_head_docdata_edmsg", feed_entry_content_nitf_head_docdata_edmsg);
		map.put("feed_entry_content_nitf_head_docdata_docrights_owner", feed_entry_content_nitf_head_docdata_docrights_owner);
		map.put("feed_entry_content_nitf_head_docdata_docrights_agent", feed_entry_content_nitf_head_docdata_docrights_agent);
		map.put("feed_entry_content_nitf_head_docdata_docrights_type", feed_entry_content_nitf_head_docdata_docrights_type);
		map.put("feed_item_url", feed_item_url);
		map.put("feed_entry_content_nitf_body_bodyhead_distributor", feed_entry_content_nitf_body_bodyhead_distributor);
		map.put("feed_entry_content_nitf_body_bodyhead_dateline_location", feed_entry_content_nitf_body_bodyhead_dateline_location);
		map.put("feed_entry_language", feed_entry_language);
		map.put("feed_item_pdf_url", feed_item_pdf_url);
		map.put("feed_item_category_id", feed_item_category_id);
		map.put("feed_item_category_name", feed_item_category_name);
		// json-lib turns each entry into a JSON string member; because no field can hold null, all
		// 23 keys are always present in the output.
		JSONObject json = JSONObject.fromObject(map);
		// Example: a freshly constructed instance produces an object with 23 members, each with
		// the value "".
		jsonString = json.toString();
		return jsonString;
	}
	
	/**
	 * Fills this instance from JSON text with the keys mapToJson writes, plus feed_item_content.
	 * Text that is not a JSON object makes JSONObject.fromObject throw before any field is
	 * touched. Fields are assigned one key at a time, so an exception partway through leaves the
	 * earlier fields already updated.
	 */
	public void jsonToMap(String json){
		// Logs the whole input at info level before the empty check, so null and "" are logged
		// too.
		log.info(":::json: " + json);
		// Both null and "" end the method with no change; whitespace-only text passes this check
		// and goes on to the parser.
		if(json!=null && !"".equals(json)){
			JSONObject jsonObject = JSONObject.fromObject(json);
			// json-lib's JSONObject implements Map, so this raw cast views the parsed members
			// directly. The String type argument is unchecked, and values are cast only when
			// assigned to a field.
			Map<String,String> map = (Map)jsonObject;
			// Each key follows the same pattern: a missing key leaves its field unchanged and a
			// present key replaces it. Example: input {"feed_entry_title":"A"} sets only the title
			// to "A" and keeps every other field as before. A member whose value is not a JSON
			// string, such as a number, fails the implicit String cast on assignment with a
			// ClassCastException.
			if(map.get("feed_entry_title") != null && map.get("feed_entry_title").toString() != null){
			    this.feed_entry_title = map.get("feed_entry_title");
			}
			if(map.get("feed_entry_Topicselect_link") != null && map.get("feed_entry_Topicselect_link").toString() != null){
			    this.feed_entry_Topicselect_link = map.get("feed_entry_Topicselect_link");
			}
			if(map.get("feed_entry_provider") != null && map.get("feed_entry_provider").toString() != null){
			    this.feed_entry_provider = map.get("feed_entry_provider");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_doccopyright_holder") != null && map.get("feed_entry_content_nitf_head_docdata_doccopyright_holder").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_doccopyright_holder = map.get("feed_entry_content_nitf_head_docdata_doccopyright_holder");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_doccopyright_year") != null && map.get("feed_entry_content_nitf_head_docdata_doccopyright_year").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_doccopyright_year = map.get("feed_entry_content_nitf_head_docdata_doccopyright_year");
			}
			if(map.get("feed_entry_publication") != null && map.get("feed_entry_publication").toString() != null){
			    this.feed_entry_publication = map.get("feed_entry_publication");
			}
			if(map.get("feed_entry_TopicSelectsource_value") != null && map.get("feed_entry_TopicSelectsource_value").toString() != null){
			    this.feed_entry_TopicSelectsource_value = map.get("feed_entry_TopicSelectsource_value");
			}
			if(map.get("feed_entry_content_nitf_body_bodycontent_description") != null && map.get("feed_entry_content_nitf_body_bodycontent_description").toString() != null){
			    this.feed_entry_content_nitf_body_bodycontent_description = map.get("feed_entry_content_nitf_body_bodycontent_description");
			}
			if(map.get("feed_entry_published") != null && map.get("feed_entry_published").toString() != null){
			    this.feed_entry_published = map.get("feed_entry_published");
			}
			if(map.get("feed_entry_updated") != null && map.get("feed_entry_updated").toString() != null){
			    this.feed_entry_updated = map.get("feed_entry_updated");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_dateissue") != null && map.get("feed_entry_content_nitf_head_docdata_dateissue").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_dateissue = map.get("feed_entry_content_nitf_head_docdata_dateissue");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_docid_regsrc") != null && map.get("feed_entry_content_nitf_head_docdata_docid_regsrc").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_docid_regsrc = map.get("feed_entry_content_nitf_head_docdata_docid_regsrc");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_edmsg") != null && map.get("feed_entry_content_nitf_head_docdata_edmsg").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_edmsg = map.get("feed_entry_content_nitf_head_docdata_edmsg");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_docrights_owner") != null && map.get("feed_entry_content_nitf_head_docdata_docrights_owner").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_docrights_owner = map.get("feed_entry_content_nitf_head_docdata_docrights_owner");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_docrights_agent") != null && map.get("feed_entry_content_nitf_head_docdata_docrights_agent").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_docrights_agent = map.get("feed_entry_content_nitf_head_docdata_docrights_agent");
			}
			if(map.get("feed_entry_content_nitf_head_docdata_docrights_type") != null && map.get("feed_entry_content_nitf_head_docdata_docrights_type").toString() != null){
			    this.feed_entry_content_nitf_head_docdata_docrights_type = map.get("feed_entry_content_nitf_head_docdata_docrights_type");
			}
			if(map.get("feed_item_url") != null && map.get("feed_item_url").toString() != null){
			    this.feed_item_url = map.get("feed_item_url");
			}
			// feed_item_content is never produced by mapToJson, so text coming from mapToJson
			// leaves this field unchanged.
			if(map.get("feed_item_content") != null && map.get("feed_item_content").toString() != null){
			    this.feed_item_content = map.get("feed_item_content");
			}
			if(map.get("feed_entry_content_nitf_body_bodyhead_distributor") != null && map.get("feed_entry_content_nitf_body_bodyhead_distributor").toString() != null){
			    this.feed_entry_content_nitf_body_bodyhead_distributor = map.get("feed_entry_content_nitf_body_bodyhead_distributor");
			}
			if(map.get("feed_entry_content_nitf_body_bodyhead_dateline_location") != null && map.get("feed_entry_content_nitf_body_bodyhead_dateline_location").toString() != null){
			    this.feed_entry_content_nitf_body_bodyhead_dateline_location = map.get("feed_entry_content_nitf_body_bodyhead_dateline_location");
			}
			if(map.get("feed_entry_language") != null && map.get("feed_entry_language").toString() != null){
			    this.feed_entry_language = map.get("feed_entry_language");
			}
			if(map.get("feed_item_pdf_url") != null && map.get("feed_item_pdf_url").toString() != null){
			    this.feed_item_pdf_url = map.get("feed_item_pdf_url");
			}
			if(map.get("feed_item_category_id") != null && map.get("feed_item_category_id").toString() != null){
			    this.feed_item_category_id = map.get("feed_item_category_id");
			}
			if(map.get("feed_item_category_name") != null && map.get("feed_item_category_name").toString() != null){
			    this.feed_item_category_name = map.get("feed_item_category_name");
			}
		}
	}
	
	/**
	 * Runs a round trip: it serializes a default instance and parses the result into a second one.
	 * Nothing is printed or compared, so the only visible effect is the log line from jsonToMap.
	 */
	public static void main (String[] args) throws ParseException{
		SyndFeedItemInfo yy = new SyndFeedItemInfo();
		yy.getFeed_entry_language();
		SyndFeedItemInfo zz = new SyndFeedItemInfo();
		zz.jsonToMap(yy.mapToJson());
	}

	public String getFeed_item_pdf_url() {
		return feed_item_pdf_url;
	}

	public void setFeed_item_pdf_url(String feedItemPdfUrl) {
		if (feedItemPdfUrl != null) {
			feed_item_pdf_url = feedItemPdfUrl;
		}
	}

	public FeedItem getFeedItem() {
		return feedItem;
	}

	public void setFeedItem(FeedItem feedItem) {
		this.feedItem = feedItem;
	}

}
