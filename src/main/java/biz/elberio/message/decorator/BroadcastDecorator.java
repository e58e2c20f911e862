/*
 * Base for decorators that must supply their own recipient list: getRecipientInfos is declared
 * abstract again, so subclasses cannot inherit the forwarding version.
 */
package biz.elberio.message.decorator;

import biz.elberio.message.Message;
import biz.elberio.message.RecipientInfo;

import java.util.List;

public abstract class BroadcastDecorator extends DefaultDecoratorMessage {

	public BroadcastDecorator(Message message) {
		super(message);
	}

	@Override
	public abstract List<RecipientInfo> getRecipientInfos();
}
