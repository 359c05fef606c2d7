package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.webkit.client.request.Option;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This utility is use for translation between json string and webkit cluster use option type "Option".
 *
 */
public class OptionUtil {
	private final static Log log = LogFactory.getLog(OptionUtil.class);
	
	public static Option JsonStr2OptionObj(String jsonStr) throws JSONException, SecurityException, IllegalArgumentException, IllegalAccessException{
		
		// a single object wrapped in an array is unwrapped
		if(jsonStr.startsWith("[") && jsonStr.endsWith("]")){
			jsonStr = jsonStr.substring(1,jsonStr.length()-1);
		}

		log.debug("Original Option String is "+jsonStr);
		JSONObject paraJSONObject = new JSONObject(jsonStr);
		Option option = new Option();
		option.setAllowJavaScriptDialog(0);
		Class cls = Option.class;
		
		Iterator<String> paraKeyIterator = paraJSONObject.keys();
		while(paraKeyIterator.hasNext()){
			String optionKey = paraKeyIterator.next();
			try {
				Field fld = cls.getField(optionKey);
				if(fld.getType() == String.class ){
					fld.set(option, paraJSONObject.get(optionKey));
				}else if(fld.getType() == int.class){
					fld.set(option, Integer.parseInt(paraJSONObject.get(optionKey) + ""));
				}else if(fld.getType() == float.class){
					fld.set(option, Float.parseFloat(paraJSONObject.get(optionKey) + ""));
				}
			} catch (NoSuchFieldException e) {
				log.error(optionKey+" - this option is not existing in webkit cluster.");
			} catch (SecurityException e) {
				log.error(optionKey+" - this option invokes Security Exception - " + e.getMessage());
				e.printStackTrace();
			}
		}
		log.debug(option.toString());
		return option;
	}

	/**
	 * To support get file name from a specific url, like "xxx/xxx/xx.png", result is "xx.png"
	 * @param fileUrlAddress
	 * @return
	 */
	public static String getFileNameFromURL(String fileUrlAddress) {
		if (fileUrlAddress == null || fileUrlAddress.trim().length() == 0)
			return "";
		return fileUrlAddress.substring(fileUrlAddress.lastIndexOf("/") + 1)
				.trim();
	}
}
