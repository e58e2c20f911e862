package ib.pdu.emma;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.PduException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * One recipient of an MT request, sent as one composite field (number, order, country code,
 * replace words in order).
 */
public class IBPduRecipientInfo {

	private final Charset charset;
	private String recipientNum = null;
	private int recipientOrder = 0;
	private String countryCode = null;
	/**
	 * Order matters, because each word's position is its place in the replace list.
	 */
	private Vector<String> replaceWords = new Vector<String>();

	/**
	 * @param charset text charset; null or empty gives UTF-8
	 */
	public IBPduRecipientInfo(String charset) {
		this.charset = IBField.charsetOf(charset);
	}

	/**
	 * Used by decode so the recipient keeps the composite field's charset.
	 */
	private IBPduRecipientInfo(Charset charset) {
		this.charset = charset;
	}

	/**
	 * A single (tran) row: the number is the one set on ref (after any transform), order 0. The
	 * callers never pass dbEncYn true; it is not used.
	 */
	public void makePacket(ResultSet rs, IBRefObject ref, boolean dbEncYn, boolean isTran) throws SQLException {
		makePacket(rs, ref, dbEncYn, isTran, null);
	}

	/**
	 * A broadcast detail row reads its order from mt_seq; the country code comes from country_code
	 * when the row has that column.
	 */
	public void makePacket(ResultSet rs, IBRefObject ref, boolean dbEncYn, boolean isTran, List<String> changeWords) throws SQLException {
		recipientNum = ref.getRecipientNum();
		// Tran rows are single recipients with order 0. Detail rows need an mt_seq column, or
		// getInt throws SQLException; a NULL mt_seq gives 0.
		recipientOrder = isTran ? 0 : rs.getInt("mt_seq");
		countryCode = IBPdu.optString(rs, "country_code");
		// Words are appended, never cleared, so calling makePacket twice on one instance doubles
		// them. A null list adds nothing.
		if (changeWords != null) {
			for (String word : changeWords) {
				addReplaceWords(word);
			}
		}
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public void setRecipientOrder(int recipientOrder) {
		this.recipientOrder = recipientOrder;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/** A null word is kept as an empty one, so later words keep their position. */
	public void addReplaceWords(String word) {
		replaceWords.add(word == null ? "" : word);
	}

	/** Never null; empty when unset. */
	public IBField getRecipientNum() {
		return new IBField(IBPdu.TAG_RECIPIENT_NUM, recipientNum == null ? "" : recipientNum, charset);
	}

	/** Never null; empty when unset. */
	public IBField getCountryCode() {
		return new IBField(IBPdu.TAG_COUNTRY_CODE, countryCode == null ? "" : countryCode, charset);
	}

	public int getRecipientOrder() {
		return recipientOrder;
	}

	public Vector<String> getReplaceWords() {
		return replaceWords;
	}

	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fields go out as number, order, country code, then each word in list order. Decode
		// matches by tag, so only the words depend on order.
		IBField.putString(out, IBPdu.TAG_RECIPIENT_NUM, recipientNum, charset);
		IBField.putInt(out, IBPdu.TAG_RECIPIENT_ORDER, recipientOrder);
		IBField.putString(out, IBPdu.TAG_COUNTRY_CODE, countryCode, charset);
		for (String word : replaceWords) {
			IBField.putString(out, IBPdu.TAG_REPLACE_WORD, word, charset);
		}
		return out.toByteArray();
	}

	static IBPduRecipientInfo decode(IBField composite) throws PduException {
		// The nested fields are parsed from the composite's value in its charset.
		IBPduRecipientInfo info = new IBPduRecipientInfo(composite.charset);
		byte[] v = composite.getValue();
		for (IBField f : IBField.parse(v, 0, v.length, composite.charset)) {
			switch (f.getTag()) {
				case IBPdu.TAG_RECIPIENT_NUM:
					info.recipientNum = f.getString(false);
					break;
				case IBPdu.TAG_RECIPIENT_ORDER:
					info.recipientOrder = f.getInt();
					break;
				case IBPdu.TAG_COUNTRY_CODE:
					info.countryCode = f.getString(false);
					break;
				case IBPdu.TAG_REPLACE_WORD:
					info.replaceWords.add(f.getString(false));
					break;
				default:
					// Unknown nested tags are skipped.
					break;
			}
		}
		return info;
	}
}
