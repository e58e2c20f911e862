package ib.frame.collection;

/**
 * Object handed to the MO callback; it carries no members yet.
 */
public class IBRefObjectMO {
}
