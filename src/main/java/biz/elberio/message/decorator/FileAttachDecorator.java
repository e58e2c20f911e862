/*
 * Base for decorators that must supply their own attached files: getFilesForAttach is declared
 * abstract again, so subclasses cannot fall back on the wrapped message's list.
 */
package biz.elberio.message.decorator;

import biz.elberio.message.Message;
import biz.elberio.message.fileattach.FileForAttach;

import java.util.List;

public abstract class FileAttachDecorator extends DefaultDecoratorMessage {

	public FileAttachDecorator(Message message) {
		super(message);
	}

	@Override
	public abstract List<FileForAttach> getFilesForAttach();
	
}
