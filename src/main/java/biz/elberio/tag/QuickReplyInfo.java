package biz.elberio.tag;

/**
 * One quick reply under supplement's "quick_reply"; it has the same keys as a button.
 */
public class QuickReplyInfo extends KkoBtnInfo {
}
