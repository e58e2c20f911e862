/*
 * Empty class with no fields or methods.
 */
package biz.elberio.tag.naver;

public class NaverTag {
	
}
