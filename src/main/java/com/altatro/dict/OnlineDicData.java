/*
 * Holds what is needed to show one online dictionary section: the request URL, display switches, a
 * script to run, and the word, library and session ids. getEudicOnlineDicData fills one from a
 * query, asking JniApi for the search URL through the native library handle.
 */
package com.altatro.dict;

import com.altatro.dict.util.JniApi;

public class OnlineDicData {
    public String url;
    public String exp;
    public String sectionName;
    public String baseHtml;
    public String javascript;
    public boolean hideSection;
    public boolean tapToLoad;
    public String uuid;
    public String word;

    public String referer;

    public int libId;

    public boolean appendHtml;

    public boolean fullPage;

    public String sectionId(){
      // Builds "ID" followed by the absolute library id, so libId -5 gives "ID5".
      return new StringBuilder("ID").append(Math.abs(libId)).toString();
    }

    public static OnlineDicData getEudicOnlineDicData(String queryWord,String uuid,int libId,boolean hideTitle,int page,int rpp,String history){
        OnlineDicData card=new OnlineDicData();
        card.uuid =uuid;
        card.word=queryWord;
        card.libId=libId;
        card.url= JniApi.getEudicOnlineSearchUrl(JniApi.ptr_DicLib(), queryWord, libId,"html",page,rpp,history);
        card.javascript ="init_sound('@divid');";
        card.hideSection=hideTitle;
        card.sectionName=" ";
        // Page 1 with history "init" leaves appendHtml false. Any later page or other history
        // value sets it, so results are added to the existing HTML. history must not be null.
        if(page>1||!history.equals("init")){
            card.appendHtml=true;
        }
        return card;
    }
}
