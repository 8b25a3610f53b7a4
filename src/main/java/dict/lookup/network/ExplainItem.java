package dict.lookup.network;

import app.util.MarkerAnnotation;

/**
 * Plain holder whose setters store values unchecked. Unset strings stay null, and the numbers and
 * hasDubbing stay zero or false.
 */
@MarkerAnnotation
public class ExplainItem {

    @c.d.a.z.c_2("id")
    private int id;

    /**
     * Kept alongside id, so an item carries both identifiers.
     */
    @c.d.a.z.c_2("oldid")
    private int oldId;

    @c.d.a.z.c_2("uuid")
    private String uuid;

    @c.d.a.z.c_2("line")
    private String line;

    @c.d.a.z.c_2("linecn")
    private String lineCn;

    @c.d.a.z.c_2("explain")
    private String explain;

    @c.d.a.z.c_2("addDate")
    private String addDate;

    @c.d.a.z.c_2("fourmlink")
    private String fourmLink;

    @c.d.a.z.c_2("img")
    private String img;

    /**
     * Three separate audio URLs: normal, slow and explanation. Any of them may be null when unset.
     */
    @c.d.a.z.c_2("mp3url")
    private String mp3Url;

    @c.d.a.z.c_2("mp3url_slow")
    private String mp3UrlSlow;

    @c.d.a.z.c_2("mp3url_explain")
    private String mp3UrlExplain;

    @c.d.a.z.c_2("has_dubbing")
    private boolean hasDubbing;

    public String getAddDate() {
        return addDate;
    }

    public String getExplain() {
        return explain;
    }

    public String getFourmLink() {
        return fourmLink;
    }

    public int getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getLine() {
        return line;
    }

    public String getLineCn() {
        return lineCn;
    }

    public String getMp3Url() {
        return mp3Url;
    }

    public String getMp3UrlExplain() {
        return mp3UrlExplain;
    }

    public String getMp3UrlSlow() {
        return mp3UrlSlow;
    }

    public int getOldId() {
        return oldId;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Unlike the other accessors, this one has no get or is prefix.
     */
    public boolean hasDubbing() {
        return hasDubbing;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public void setFourmLink(String fourmLink) {
        this.fourmLink = fourmLink;
    }

    public void setHasDubbing(boolean hasDubbing) {
        this.hasDubbing = hasDubbing;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public void setLineCn(String lineCn) {
        this.lineCn = lineCn;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public void setMp3UrlExplain(String mp3UrlExplain) {
        this.mp3UrlExplain = mp3UrlExplain;
    }

    public void setMp3UrlSlow(String mp3UrlSlow) {
        this.mp3UrlSlow = mp3UrlSlow;
    }

    public void setOldId(int oldId) {
        this.oldId = oldId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
