/*
 * Holds a single package-private msgtype string with no accessors, so only classes in this package
 * can see it.
 */
package biz.elberio.vo.common;

public class CommonVo {
    String msgtype;

}
