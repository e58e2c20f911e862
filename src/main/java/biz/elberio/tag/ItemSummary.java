package biz.elberio.tag;

/**
 * The item's "summary": the same title and description pair as ItemHighlight.
 */
public class ItemSummary extends ItemHighlight {
}
