package biz.elberio.tag;

/**
 * One entry of the item's "list": the same title and description pair as ItemHighlight.
 */
public class ItemList extends ItemHighlight {
}
