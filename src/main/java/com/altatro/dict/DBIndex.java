/*
 * Describes one lookup result: the word, its record and library ids, a record type, bit flags in
 * tag, and offsets into index and data buffers. It serves as a list row through ListViewItem and
 * as an Intent payload through Parcelable. A non-negative recordType marks a conjugation line
 * unless DictLookup.isEnglish is set, and that choice changes both getType and uniqueKey.
 * EMPTY_LIST_ITEM is a stand-alone row that lists can use when there is no entry.
 */
package com.altatro.dict;

import android.os.Parcel;
import android.os.Parcelable;

import app.dict.download.DictLookup;

import com.altatro.dict.ui.widget.ListViewItem;

public class DBIndex 	implements Parcelable,ListViewItem{
    public static final String IntentExtraName="idx";
    public String word;
    public int recordId=UNKNOWN_RECORDID;
    public int libID=UNKNOWN_DICID;
    /**
     * The default type is negative, so a new index is not treated as a conjugation line until
     * recordType is set to 0 or more.
     */
    public int recordType=Record_TYPE_DIC_ID;
    public int tag;
    public int scrollPosY;
    public boolean lazyLoad;
    public boolean skipHistory=false;
    public long IdxBufStartPos;
    public long IdxBufEndPos;
    public long DataStartPos;
    public long DataLength;
    public static final int UNKNOWN_DICID =-999;
    public static final int UNKNOWN_RECORDID =-1;
    public static final int RECORD_TYPE_FULLTEXT =-9993;
    public static final int RECORD_TYPE_ONLINE_DICT_ID =-9994;
    public static final int Record_TYPE_DIC_ID =-9999;
    public static final int Record_TYPE_ONLINEDIC_ID =-99999;
    public static final int Record_TYPE_PHRASE_ID =-9998;
    public static final int Record_TYPE_Translation =-9992;
    public static final int Record_TYPE_WIKI_ID =-9990;
    /**
     * Zero is the smallest value that isCg counts as a conjugation line.
     */
    public static final int Record_TYPE_CONJUGAISON_ID = 0;
    /**
     * This has the same value as UNKNOWN_DICID (-999), so the two cannot be told apart by value.
     */
    public static final int Record_TYPE_CUSTOMDIC_ID =-999;
    public String olnRecordId;
    public int olnCgformidx;
    public boolean isInStudyList;
    public String anchorPos;
    /**
     * Only the parcel constructor assigns this, so an index built in code reports -1 from
     * getHistorySearchCount.
     */
    private int historySearchCount = -1;
    public String expandState;
    public String compactExp;
    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public String getOrgWord() {
        return word;
    }

    @Override
    public String getTitle() {
        return word;
    }

    @Override
    public String getDictName() {
        return "";
    }

    @Override
    public int getRecordType() {
        return recordType;
    }

    @Override
    public int getHistorySearchCount() {
        return historySearchCount;
    }

    @Override
    public String getExp() {
        return getExp(true,true);
    }

    /**
     * This returns an empty string whatever the flags are, and the no-argument getExp passes both
     * flags as true.
     */
    public String getExp(boolean bBold,boolean bCompact) {
        return "";
    }

    /**
     * These are single-bit flags that can be OR-ed together into tag, for example 0x1 | 0x10 =
     * 0x11 for a history word that skips adding history.
     */
    public static final int DBIDX_TAG_WordInHistorylist            =0x1;
    public static final int DBIDX_TAG_WordSuggestion               =0x2;
    public static final int DBIDX_TAG_CgSuggestion					 =0x4;
    public static final int DBIDX_TAG_LocalNotFound	                 =0x8;
    public static final int DBIDX_TAG_SkipAddHistory               =0x10;
    public static final int DBIDX_TAG_ShowCurrentLibOnly           =0x20;
    public static final int DBIDX_TAG_FullText                     =0x80;
    public static final int DBIDX_TAG_Cg_Line						 =0x100;
    @Override
    public int getType() {
        // For a conjugation line the stored tag bits are hidden, and the row reports
        // DBIDX_TAG_Cg_Line instead.
        if(isCg()) {
            return DBIDX_TAG_Cg_Line;
        }
        else {
            return tag;
        }
    }
    public boolean isCg(){
        // In English mode no record counts as a conjugation line, whatever its recordType.
        if (DictLookup.isEnglish) {
            return false;
        }
        return this.recordType>= 0;
    }

    public String uniqueKey(){
        if(isCg()){
            // A word with recordType 3 gives the key word + "@cg3", so one word's conjugation
            // lines stay distinct from each other and from its plain entry, which is keyed by the
            // word alone.
            return word+"@cg"+Integer.toString(recordType);
        }
        else{
            return word;
        }
    }
    public DBIndex(String word, String compactExp) {
        this.word = word;
        this.compactExp = compactExp;

    }
    public DBIndex() {

    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, and booleans are written as
        // ints 1 or 0.
        dest.writeString(word);
        dest.writeInt(recordId);
        dest.writeInt(libID);
        dest.writeInt(recordType);
        dest.writeInt(tag);
        dest.writeInt(lazyLoad?1:0);
        dest.writeInt(skipHistory?1:0);
        dest.writeInt(scrollPosY);
        dest.writeString(olnRecordId);
        dest.writeInt(olnCgformidx);
        dest.writeInt(isInStudyList?1:0);
        dest.writeInt(historySearchCount);
        dest.writeString(expandState);
        dest.writeString(compactExp);
        dest.writeLong(IdxBufStartPos);
        dest.writeLong(IdxBufEndPos);
        dest.writeLong(DataStartPos);
        dest.writeLong(DataLength);
        dest.writeString(anchorPos);
    }

    public static final Parcelable.Creator<DBIndex> CREATOR = new Parcelable.Creator<DBIndex>() {
        @Override
        public DBIndex createFromParcel(Parcel source) {
            return new DBIndex(source);
        }

        @Override
        public DBIndex[] newArray(int size) {
            return new DBIndex[size];
        }
    };
    private DBIndex(Parcel source) {
        word=source.readString();
        recordId=source.readInt();
        libID=source.readInt();
        recordType=source.readInt();
        tag=source.readInt();
        // Only the exact value 1 reads back as true.
        lazyLoad=source.readInt()==1;
        skipHistory=source.readInt()==1;
        scrollPosY = source.readInt();
        olnRecordId=source.readString();
        olnCgformidx=source.readInt();
        isInStudyList=source.readInt()==1;
        historySearchCount=source.readInt();
        expandState=source.readString();
        compactExp=source.readString();
        IdxBufStartPos=source.readLong();
        IdxBufEndPos=source.readLong();
        DataStartPos=source.readLong();
        DataLength=source.readLong();
        anchorPos = source.readString();
    }

    /**
     * This placeholder returns empty strings and zero counts, except getDictName, which returns
     * null, unlike DBIndex's "".
     */
    public static final ListViewItem EMPTY_LIST_ITEM =new ListViewItem() {
        @Override
        public String getOrgWord() {
            return "";
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getDictName() {
            return null;
        }

        @Override
        public int getRecordType() {
            return 0;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public int getHistorySearchCount() {
            return 0;
        }

        @Override
        public boolean isSection() {
            return false;
        }

        @Override
        public String getExp() {
            return "";
        }
    };

}
