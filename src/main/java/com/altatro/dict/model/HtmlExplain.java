package com.altatro.dict.model;

import com.altatro.dict.OnlineDicData;

import java.util.ArrayList;

/**
 * One explanation page: its HTML, the word, 1 once built (-1 when nothing explains the word), the
 * ids of its sections and the online sections still to be fetched for it.
 */
public class HtmlExplain {
    public String html;
    public String word;
    public int statusCode;
    public ArrayList<String> expSection = new ArrayList<>();
    public ArrayList<OnlineDicData> olnData = new ArrayList<>();
}
