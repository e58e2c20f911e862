/*
 * Holds the fields of an RCS message tag and turns them into JSON through a shared Gson instance.
 * That instance writes only @Expose fields, under the spaced key names given by @SerializedName,
 * such as "Db Index". The constructor records the numeric index as a string, and the other fields
 * start null until a setter fills them. Gson leaves null fields out by default, so unset fields
 * never appear in the output.
 */
package biz.elberio.tag;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AtaRCSTag {
    protected static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Expose
    @SerializedName("Db Index")
    protected String dbIndex;

	@Expose
    @SerializedName("Brand Id") // 광고주 id
    protected String brandId;
    
	@Expose
    @SerializedName("Format Id") // rcs format id
    protected String formatId;
    
    @Expose
    @SerializedName("Header")
    protected String header;

    @Expose
    @SerializedName("Footer")
    protected String footer;
    
    @Expose
    @SerializedName("Copyallowed")
    protected String copyallowed;
    

	/**
	 * Example: new AtaRCSTag(7) stores "7", which toJson writes as {"Db Index":"7"} while nothing
	 * else is set.
	 */
	public AtaRCSTag(int userdbindex) {
		this.dbIndex = Integer.toString(userdbindex);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Gives the same output as toJson, so logging an instance prints its JSON.
        return gson.toJson(this);
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static AtaTag getAtaTagFromJson(String jsonstring) {
        return gson.fromJson(jsonstring, AtaTag.class);
    }

    /**
     * @return the dbIndex
     */
    public String getDbIndex() {
        return this.dbIndex;
    }

    /**
     * @param dbindex the dbIndex to set
     */
    public void setDbIndex(String dbindex) {
        this.dbIndex = dbindex;
    }

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getFormatId() {
		return formatId;
	}

	public void setFormatId(String formatId) {
		this.formatId = formatId;
	}


	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }

	public String getFooter() { return footer; }
	public void setFooter(String footer) { this.footer = footer; }

	public String getCopyallowed() { return copyallowed; }
	public void setCopyallowed(String allowed) { this.copyallowed = allowed; }
}
