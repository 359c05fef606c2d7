/*
 * Decides whether an article title matches one of a fixed set of filter phrases. A static block
 * fills ARTICLE_MAP with lower-cased phrases, each mapped to its match type stored as a string.
 * isFind compares a trimmed, lower-cased title against each entry until one matches.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.helper.misc.StringHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FilterUtil {

  /*
   * article filter(title filter): lower-cased title mapped to its filter type
   */
  public static Map<String,String> ARTICLE_MAP = new HashMap<String,String>();
  static {
    init();
  }
  public static int FILTER_TYPE_START_WITH = 1;
  public static int FILTER_TYPE_END_WITH = 2;
  public static int FILTER_TYPE_CONTAIN = 3;
  
  public static void init(){
    ArticleFilter filter = null;
    filter = new ArticleFilter("[$$]",FILTER_TYPE_START_WITH);
    ARTICLE_MAP.put(filter.getTitle().toLowerCase(), filter.getFilterType()+"");
    filter = new ArticleFilter("sponsored by",FILTER_TYPE_START_WITH);
    ARTICLE_MAP.put(filter.getTitle().toLowerCase(), filter.getFilterType()+"");
    filter = new ArticleFilter("presented by",FILTER_TYPE_START_WITH);
    ARTICLE_MAP.put(filter.getTitle().toLowerCase(), filter.getFilterType()+"");
  }
  
  /**
   * Returns false for empty input. Otherwise each phrase is tested by its type: prefix for 1,
   * suffix for 2, substring for 3 and prefix for any other value. For example, "  Sponsored by X"
   * becomes "sponsored by x", which starts with "sponsored by", so the result is true. Map
   * iteration order does not change the result, because any match stops the loop.
   */
  public static boolean isFind(String title){
    
    if(StringHelper.isEmpty(title)){
      return false;
    }
    title = title.trim().toLowerCase();
    
    Iterator<String> filterIt = ARTICLE_MAP.keySet().iterator();
    String filterTitle  = null;
    int filterType = FILTER_TYPE_START_WITH;
    boolean isFind = false;
    while(filterIt.hasNext()){
      filterTitle = filterIt.next();
      filterType = Integer.valueOf(ARTICLE_MAP.get(filterTitle));
      switch(filterType){
      case 1:
        isFind = title.startsWith(filterTitle);
        break;
      case 2:
        isFind = title.endsWith(filterTitle);
        break;
      case 3:
        isFind = title.contains(filterTitle);
        break;
      default:
        isFind = title.startsWith(filterTitle);
      }
      if(isFind)break;
    }
    return isFind;
  }
  
  public static void main(String[] args){
    System.out.println(FilterUtil.isFind("[$$]hellow"));
    System.out.println(FilterUtil.isFind("sponsored by someone"));
    
    
  }
  
}
