/*
 * Declares the builders of send tags. Each kind has a database-row form that returns JSON text and
 * a Message form that returns the tag object, plus one builder for text-message tags.
 */
package biz.elberio.tag.maker;

import biz.elberio.message.Message;
import biz.elberio.tag.AtaRCSTag;
import biz.elberio.tag.AtaTag;

import ib.frame.exception.IBException;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface AtaTagMaker {

	public String makeAtaTag( ResultSet rset, int dbIndex, String cfResponseTimeout) throws IBException, SQLException;
	
	public AtaTag makeAtaTag(Message message, int dbIndex, String cfResponseTimeout ) throws IBException, SQLException;
	
	public TextMessageTag makeTextMessageTag(Message message);
	
	public String makeAtaRCSTag( ResultSet rset, int dbIndex, String cfResponseTimeout) throws IBException, SQLException;
	
	public AtaRCSTag makeAtaRCSTag( Message message, int dbIndex, String cfResponseTimeout) throws IBException, SQLException;
}
