/*
 * Gson data holder for one explanation entry, passed to ExplainListener.onExplainLoaded. Each
 * field is bound to a JSON key by @SerializedName, so Java names can differ from the wire names:
 * "linecn" maps to lineCn and "mp3url_slow" maps to mp3UrlSlow. The getters and setters only read
 * and write the fields, with no checks. Keys absent from the JSON leave the Java defaults: 0, null
 * or false.
 */
package dict.lookup.network;

import app.util.MarkerAnnotation;

import com.google.gson.annotations.SerializedName;

@MarkerAnnotation
public class ExplainItem {

    /**
     * Gson reads and writes these private fields directly, so only the key in each annotation has
     * to match the JSON. The accessors do not take part in that mapping.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("oldid")
    private int oldId;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("line")
    private String line;

    @SerializedName("linecn")
    private String lineCn;

    @SerializedName("explain")
    private String explain;

    @SerializedName("addDate")
    private String addDate;

    @SerializedName("fourmlink")
    private String fourmLink;

    @SerializedName("img")
    private String img;

    /**
     * There are three separate audio URLs, from the keys "mp3url", "mp3url_slow" and
     * "mp3url_explain". Each is null when its key is absent.
     */
    @SerializedName("mp3url")
    private String mp3Url;

    @SerializedName("mp3url_slow")
    private String mp3UrlSlow;

    @SerializedName("mp3url_explain")
    private String mp3UrlExplain;

    @SerializedName("has_dubbing")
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
     * The getter is named hasDubbing rather than isHasDubbing. This does not affect Gson, which
     * binds the field through its "has_dubbing" key.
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
