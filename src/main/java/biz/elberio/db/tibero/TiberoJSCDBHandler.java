package biz.elberio.db.tibero;

import biz.elberio.db.oracle.OracleJSCDBHandler;

/**
 * JSC DB handler for Tibero. Tibero runs the same begin/package.procedure/end blocks as Oracle and
 * the JSC calls read no cursor, so the Oracle handler serves as it is.
 */
public class TiberoJSCDBHandler extends OracleJSCDBHandler {

    /**
     * dbIndex goes to the Oracle handler unchanged; nothing here is specific to Tibero.
     */
    public TiberoJSCDBHandler(int dbIndex) {
        super(dbIndex);
    }
}
